package org.belrito.iris.managers;

import android.widget.TextView;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiUser;

import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.AppHelper;

/**
 * The signed-in user's presence state and room buttons, and presence text for a contact.
 * States: 0 none (signed out), 1 available, 2 in a meeting (show value "meeting"; only joining the
 * room is offered).
 */
public class PresenceManager {

    public static final int STATE_NONE = 0;
    public static final int STATE_AVAILABLE = 1;
    public static final int STATE_IN_MEETING = 2;

    public static final String SHOW_PENDING = "pending";
    public static final String SHOW_OFFLINE = "offline";

    private static PresenceManager instance;

    /** The signed-in user's "show" value as the server last reported it. */
    private String showValue;

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    /** 0 signed out, 2 in a meeting, else 1. */
    public synchronized int getPresenceState(XsiUser user) {
        if (user == null) {
            return STATE_NONE;
        }
        return "meeting".equalsIgnoreCase(showValue) ? STATE_IN_MEETING : STATE_AVAILABLE;
    }

    public synchronized void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    public boolean isCallAllowed() {
        return Preferences.isCallingEnabled();
    }

    public boolean isRoomVisible(XsiUser user) {
        return user != null && AppHelper.isRoomsEnabled();
    }

    /** The user's own room is known. */
    public boolean isRoomSelectable(XsiUser user) {
        UserProfileData profile = Session.getInstance().getUserProfile();
        return user != null && profile != null
                && getRoomId(profile.getUserId(), profile.getImpId()) != null;
    }

    /** See {@link RoomInfoManager#getRoomId(String, String)}. */
    public String getRoomId(String id1, String id2) {
        return RoomInfoManager.getInstance().getRoomId(id1, id2);
    }

    /**
     * Shows the presence as text; a presence the server reported ({@code reported} true) is drawn
     * fully opaque, a pending or offline placeholder dimmed.
     */
    public void showPresence(TextView view, PresenceBean presence, boolean reported) {
        String show = presence == null ? null : presence.getShowValue();
        view.setText(labelOf(show));
        view.setAlpha(reported ? 1f : 0.6f);
    }

    public static String toShowValue(PresenceBean.PresenceState state) {
        return state == PresenceBean.PresenceState.PRESENCE_PENDING ? SHOW_PENDING : SHOW_OFFLINE;
    }

    private static int labelOf(String show) {
        if (show == null) {
            return R.string.managers_presence_offline;
        }
        switch (show.toLowerCase()) {
            case "available":
            case "chat":
            case "online":
                return R.string.managers_presence_available;
            case "away":
            case "xa":
                return R.string.managers_presence_away;
            case "busy":
            case "meeting":
                return R.string.managers_presence_busy;
            case "dnd":
                return R.string.managers_presence_dnd;
            case SHOW_PENDING:
                return R.string.managers_presence_pending;
            default:
                return R.string.managers_presence_offline;
        }
    }
}
