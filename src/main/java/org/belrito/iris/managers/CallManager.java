package org.belrito.iris.managers;

import android.app.Activity;
import android.text.TextUtils;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.CallScreenListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.contacts.Contact;
import com.belrito.android.xsilibrary.model.CallTarget;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.RoomEntry;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Places calls through the device's calling engine and keeps the call state (banner, call screen)
 * in step with it. Call types: 1 voice, 2 video; 0x1000 marks a call started without the choice menu.
 */
public class CallManager {

    private static final String TAG = "CallManager";

    private static CallManager instance;

    private String pulledNumber;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public void callNumber(Activity activity, String number, int callType) {
        boolean pulled;
        synchronized (this) {
            pulled = number != null && number.equals(pulledNumber);
            pulledNumber = null;
        }
        Logger.info(TAG, (pulled ? "Pulling call " : "Calling ") + number);
        place(activity, number, "", callType);
    }

    /** Calls the member's conference bridge (room entry of type 3), else the member's number. */
    public void callRoom(Activity activity, GroupMember member, int callType) {
        String address = null;
        if (member.getRoomEntries() != null) {
            for (RoomEntry entry : member.getRoomEntries()) {
                if (entry.getType() == 3) {
                    address = Session.getBridge(entry.getAddress());
                    break;
                }
            }
        }
        place(activity, address != null ? address : AppHelper.getRoomNumber(member),
                String.format(activity.getString(R.string.others_room), AppHelper.getDisplayName(member)), callType);
    }

    public void callRoom(Activity activity, XsiContact contact, int callType) {
        place(activity, contact.getNumber(), contact.getDisplayName(), callType);
    }

    public void callContact(Activity activity, Contact contact, int callType) {
        place(activity, !TextUtils.isEmpty(contact.getPhoneNumber()) ? contact.getPhoneNumber() : contact.getMobile(), "", callType);
    }

    public void callContact(Activity activity, GroupMember member, int callType) {
        place(activity, AppHelper.getContactNumber(member), "", callType);
    }

    public void call(Activity activity, XsiContact contact, int callType) {
        place(activity, contact.getNumber(), "", callType);
    }

    public void startCall(Activity activity, CallTarget target, int callType) {
        place(activity, target != null ? target.getNumber() : null, activity.getString(R.string.my_room), callType);
    }

    /** The next call to this number is a pulled call. */
    public synchronized void setPulledNumber(String number) {
        this.pulledNumber = number;
    }

    /** Voice or video can be chosen (video needs VoIP). */
    public boolean hasDialingOptions() {
        return AppHelper.isVoipEnabled();
    }

    public boolean canCall(CallTarget target) {
        return target != null && hasDialingOptions();
    }

    public boolean hasRoomDialingOptions(XsiContact contact) {
        return contact != null && hasDialingOptions();
    }

    /**
     * Hands the call to the engine. While it is active the call state is set and the home screen
     * shows the red banner with the address; when it ends the state is cleared.
     */
    private void place(Activity activity, String address, String roomTitle, int callType) {
        if (TextUtils.isEmpty(address)) {
            Logger.warn(TAG, "No number to call");
            return;
        }
        PreferenceUtil.putString(Preferences.KEY_ROOM_CALL_TITLE, roomTitle != null ? roomTitle : "");
        CallScreenListener screen = activity instanceof CallScreenListener ? (CallScreenListener) activity : null;
        CallEngine.getInstance().place(address, callType, screen, call -> {
            PreferenceUtil.putBoolean(Preferences.KEY_CALL_ACTIVE, call.getState() == Call.STATE_ACTIVE);
            if (activity instanceof HomeScreenActivity) {
                activity.runOnUiThread(() -> {
                    ((HomeScreenActivity) activity).updateCallProgressVisibility();
                    ((HomeScreenActivity) activity).setCallProgressText(call.getAddress());
                });
            }
        });
    }
}
