/*
 * Binds the side-menu list, choosing a header, divider or row layout from each DrawerItem's id and
 * fields. HeaderItem and NotificationHolder keep values set before the header is bound and push
 * them into the header views when binding attaches them, so callers can update them at any time.
 * Header views forward to one View.OnClickListener read at click time, rows forward their adapter
 * position to ItemClickListener, and the VoIP row's switch reports to the checked-change listener
 * assigned at bind time. The setters only store values; a change shows after the affected row is
 * rebound.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.bumptech.glide.Glide;

import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.http.ApiClient;

import java.util.ArrayList;

/**
 * The side menu. Position 0 is the header (id 0: user name, avatar, presence, newest
 * notification and shortcuts); items without title and icon are dividers; the other items are
 * rows with title and icon, and the VoIP row has a switch. The adapter shows the list it was given,
 * so changes to that list show after a notify.
 */
public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Receives taps on the menu rows. */
    public interface ItemClickListener {
        void onDrawerItemClick(int position);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_ITEM = 2;

    private final Context context;
    private final ArrayList<DrawerItem> items;
    private final ItemClickListener itemClickListener;
    /**
     * Read from resources once; only the row with this menu id gets the switch.
     */
    private final int voipId;
    private final NotificationHolder notificationHolder = new NotificationHolder();
    private final HeaderItem headerItem = new HeaderItem();
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Read when the header is bound, so a change shows once the header row is rebound.
     */
    private boolean pullCallDisabled;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items, ItemClickListener itemClickListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.voipId = context.getResources().getInteger(R.integer.menu_use_voip);
    }

    /** Listener of the header's views (profile, presence, notifications, shortcuts). */
    public void setOnItemClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    /** Listener of long presses on the call-room shortcut. */
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /** Listener of the VoIP switch; the switch carries its row position as tag R.id.preference_slideswitch. */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public NotificationHolder getNotificationHolder() {
        return notificationHolder;
    }

    public HeaderItem getHeaderItem() {
        return headerItem;
    }

    /** The item with the menu id, or null. */
    public DrawerItem findItemById(int id) {
        // Linear scan; with duplicate ids the first match wins.
        for (DrawerItem item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /** The position of the item with the menu id, or -1. */
    public int getPosition(int id) {
        // Same scan as findItemById, returning the index instead of the item.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Greys out the pull-call shortcut while there is no call to pull. */
    public void setPullCallDisabled(boolean disabled) {
        pullCallDisabled = disabled;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        DrawerItem item = items.get(position);
        // Id 0 makes a header wherever the item sits in the list.
        if (item.getId() == 0) {
            return TYPE_HEADER;
        }
        // A divider needs all three empty; a link alone still makes a normal row.
        if (item.getTitle() == 0 && item.getIcon() == 0 && item.getLink() == null) {
            return TYPE_DIVIDER;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.drawer_header, parent, false));
        }
        if (viewType == TYPE_DIVIDER) {
            // Dividers bind nothing, so an anonymous subclass of the abstract ViewHolder is
            // enough.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.drawer_divider, parent, false)) {
            };
        }
        return new ItemHolder(inflater.inflate(R.layout.drawer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Divider holders match neither branch and are left as inflated.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind();
        } else if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind(items.get(position), position);
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(View view) {
            super(view);
            // Every id here must exist in the header layout, since a missing view would make
            // findViewById return null and setOnClickListener throw.
            int[] clickIds = {R.id.slider_header, R.id.presence_container, R.id.sliderNotificationPanel,
                    R.id.shortcut_call_room_layout, R.id.shortcut_pull_call_layout, R.id.shortcut_more_layout};
            for (int id : clickIds) {
                view.findViewById(id).setOnClickListener(v -> {
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                });
            }
            // Returns false when no listener is set, so the press is not consumed and no click is
            // suppressed.
            view.findViewById(R.id.shortcut_call_room_layout).setOnLongClickListener(
                    v -> onLongClickListener != null && onLongClickListener.onLongClick(v));
        }

        void bind() {
            // Attaching on every bind writes the stored name, avatar and notification into
            // whichever views now show the header.
            headerItem.attach(itemView.findViewById(R.id.drawer_name),
                    itemView.findViewById(R.id.drawer_avatar));
            notificationHolder.attach(itemView.findViewById(R.id.sliderNotificationPanel),
                    itemView.findViewById(R.id.drawer_notification_text));
            View pullCall = itemView.findViewById(R.id.shortcut_pull_call_layout);
            pullCall.setEnabled(!pullCallDisabled);
            // A value of 0.4 dims the shortcut while it is disabled; 1 restores it.
            pullCall.setAlpha(pullCallDisabled ? 0.4f : 1f);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView title;
        final TextView status;
        final CompoundButton toggle;

        ItemHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.drawer_item_icon);
            title = view.findViewById(R.id.drawer_item_title);
            status = view.findViewById(R.id.drawer_item_status);
            toggle = view.findViewById(R.id.slideswitch);
            view.setOnClickListener(v -> {
                // A tap while the row is being removed gives NO_POSITION and is ignored.
                if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onDrawerItemClick(getAdapterPosition());
                }
            });
        }

        void bind(DrawerItem item, int position) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Hidden items collapse to zero height and GONE, so they keep their positions and ids
            // in the list without taking space.
            params.height = item.isVisible() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            itemView.setLayoutParams(params);
            itemView.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);

            if (item.getIcon() != 0) {
                icon.setImageResource(item.getIcon());
                icon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so the title sits in the same place in rows
                // with and without an icon.
                icon.setVisibility(View.INVISIBLE);
            }

            if (item.getTitle() != 0) {
                title.setText(item.getTitle());
            } else if (item.getLink() != null) {
                // A link row shows its ref text, falling back to the URL when the ref is empty.
                String ref = item.getLink().getRef();
                title.setText(!TextUtils.isEmpty(ref) ? ref : item.getLink().getUrl());
            } else {
                title.setText("");
            }

            // The status text wins over the hint: status 0 with a hint set shows the hint, and
            // both 0 hides the line.
            int statusText = item.getStatusText() != 0 ? item.getStatusText() : item.getHint();
            if (statusText != 0) {
                status.setText(statusText);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }

            // Cleared before setChecked so restoring a recycled switch's state does not call the
            // listener of the row it showed before.
            toggle.setOnCheckedChangeListener(null);
            if (item.getId() == voipId) {
                toggle.setVisibility(View.VISIBLE);
                toggle.setChecked(item.isChecked());
                // The position tag lets one listener tell which row's switch changed.
                toggle.setTag(R.id.preference_slideswitch, position);
                toggle.setOnCheckedChangeListener(onCheckedChangeListener);
            } else {
                toggle.setVisibility(View.GONE);
            }

            // Disabled or unavailable items are only dimmed; their click listener stays active.
            itemView.setAlpha(item.isEnabled() && item.isAvailable() ? 1f : 0.4f);
        }
    }

    /** The header's newest-notification panel; its state holds until the header is shown. */
    public static class NotificationHolder {

        private View panel;
        private TextView text;
        /**
         * Until set, the panel is hidden and its text empty.
         */
        private int visibility = View.GONE;
        private CharSequence message = "";

        void attach(View panel, TextView text) {
            this.panel = panel;
            this.text = text;
            apply();
        }

        public void setVisibility(int visibility) {
            this.visibility = visibility;
            apply();
        }

        /**
         * A null item or a null message blanks the text and leaves the visibility as it was.
         */
        public void bind(Context context, NotificationItem item) {
            message = item != null && item.getMessage() != null ? item.getMessage() : "";
            apply();
        }

        private void apply() {
            // Before the first attach there is no panel, so setters only store their values and
            // attach applies them later.
            if (panel != null) {
                panel.setVisibility(visibility);
                text.setText(message);
            }
        }
    }

    /** The header's user name and avatar; its state holds until the header is shown. */
    public static class HeaderItem {

        private TextView nameView;
        private ImageView avatarView;
        private String name = "";
        /**
         * Stays null until loadAvatar, so no image request is made before then.
         */
        private String avatarUrl;

        void attach(TextView nameView, ImageView avatarView) {
            this.nameView = nameView;
            this.avatarView = avatarView;
            apply();
        }

        public void setName(String name) {
            this.name = name;
            apply();
        }

        /** Loads the signed-in user's avatar from the server. */
        public void loadAvatar(Context context) {
            // Uri.encode percent-escapes characters of the user id such as @ or /, so the id fits
            // in the query string.
            avatarUrl = ApiClient.getBaseUrl() + "avatar?user=" + Uri.encode(ApiClient.getInstance().getUserJid());
            apply();
        }

        private void apply() {
            // Before attach there are no views; the values wait for the next attach.
            if (nameView == null) {
                return;
            }
            nameView.setText(name);
            if (avatarUrl != null) {
                // The application context keeps the request from being tied to the activity; the
                // placeholder shows while the image loads.
                Glide.with(avatarView.getContext().getApplicationContext())
                        .load(avatarUrl)
                        .placeholder(R.drawable.core_avatar)
                        .into(avatarView);
            }
        }
    }
}
