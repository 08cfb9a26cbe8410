package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * One row of the side menu. Items are equal when their ids are equal, so a freshly built item
 * finds the one already in the menu.
 */
public class DrawerItem {

    private final int id;
    private final int title;
    private final int icon;
    private int hint;
    private int groupId;
    private int statusText;
    private boolean checked;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean available = true;
    private LinkBean.Link link;

    public DrawerItem(int id, int title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getStatusText() {
        return statusText;
    }

    /** A string resource shown under the title; 0 clears it. */
    public void setStatusText(int statusText) {
        this.statusText = statusText;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isAvailable() {
        return available;
    }

    /** Network availability of the row's feature; an unavailable row is shown dimmed. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DrawerItem && ((DrawerItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
