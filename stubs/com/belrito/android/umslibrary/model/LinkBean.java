// Stand-in for the maker's UMS library (not served by any registry): the configured web links.
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;
import java.util.List;

public class LinkBean {

    private String type;
    private boolean enabled;
    private List<Link> links = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public int getLinkSize() {
        return links != null ? links.size() : 0;
    }

    /** One web link: a URL template with %(Tag) placeholders and where it opens. */
    public static class Link {

        private String url;
        private String target;
        private String ref;
        private boolean enabled = true;
        private boolean encode;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEncode() {
            return encode;
        }

        public void setEncode(boolean encode) {
            this.encode = encode;
        }
    }
}
