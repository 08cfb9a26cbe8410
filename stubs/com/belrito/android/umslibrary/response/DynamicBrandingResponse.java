// Stand-in for the maker's UMS library (not served by any registry): the server's branding (colours, texts, logo, XSI address).
package com.belrito.android.umslibrary.response;

import java.util.ArrayList;
import java.util.List;

public class DynamicBrandingResponse {

    private Branding branding;
    private String xsiEndpointUrl;
    private String xsiActionsPath;

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public void setXsiEndpointUrl(String xsiEndpointUrl) {
        this.xsiEndpointUrl = xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    /** The branding section: colour overrides, texts by language, the logo location and one switch. */
    public static class Branding {

        private List<Color> colors = new ArrayList<>();
        private List<Text> text = new ArrayList<>();
        private Image images;
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public void setColors(List<Color> colors) {
            this.colors = colors;
        }

        public List<Text> getText() {
            return text;
        }

        public void setText(List<Text> text) {
            this.text = text;
        }

        public Image getImages() {
            return images;
        }

        public void setImages(Image images) {
            this.images = images;
        }

        /** The branding's value, or {@code defaultValue} when the branding does not set it. */
        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null
                    ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }

        public void setUsernameAndPasswordPasteEditActionEnabled(Boolean enabled) {
            this.usernameAndPasswordPasteEditActionEnabled = enabled;
        }
    }

    /** A colour override: a colour resource name and its "#RRGGBB" / "#AARRGGBB" value. */
    public static class Color {

        private String name;
        private String hex;

        public Color(String name, String hex) {
            this.name = name;
            this.hex = hex;
        }

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    /** A text override: a text name, a language code and the text in that language. */
    public static class Text {

        private String name;
        private String language;
        private String string;

        public Text(String name, String language, String string) {
            this.name = name;
            this.language = language;
            this.string = string;
        }

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    /** The logo location: a base URL the image names are joined onto. */
    public static class Image {

        private String src;

        public Image(String src) {
            this.src = src;
        }

        /** The base URL, always ending with "/". */
        public String getSrc() {
            return src == null || src.endsWith("/") ? src : src + "/";
        }
    }
}
