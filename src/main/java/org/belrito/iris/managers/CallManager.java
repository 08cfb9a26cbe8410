package org.belrito.iris.managers;

import android.app.Activity;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.contacts.Contact;
import com.belrito.android.xsilibrary.model.CallTarget;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Places calls. Until a telephony engine is attached, each requested call is recorded and logged.
 * Call types: 1 voice, 2 video; 0x1000 marks a call started without the choice menu.
 */
public class CallManager {

    private static final String TAG = "CallManager";

    private static CallManager instance;

    private final List<PlacedCall> placedCalls = new ArrayList<>();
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
        record(pulled ? "pull" : "number", number, callType);
    }

    /** Name used by the dial pad and pull call for {@link #callNumber}. */
    public void makeCall(Activity activity, String number, int callType) {
        callNumber(activity, number, callType);
    }

    public void callRoom(Activity activity, GroupMember member, int callType) {
        record("room", member, callType);
    }

    public void callRoom(Activity activity, XsiContact contact, int callType) {
        record("room", contact, callType);
    }

    public void callContact(Activity activity, Contact contact, int callType) {
        record("contact", contact, callType);
    }

    public void callContact(Activity activity, GroupMember member, int callType) {
        record("contact", member, callType);
    }

    public void call(Activity activity, XsiContact contact, int callType) {
        record("contact", contact, callType);
    }

    public void startCall(Activity activity, CallTarget target, int callType) {
        record("target", target, callType);
    }

    /** The next call to this number is a pulled call. */
    public synchronized void setPulledNumber(String number) {
        this.pulledNumber = number;
    }

    /** Voice or video can be chosen (video needs VoIP). */
    public boolean hasDialingOptions() {
        return AppHelper.isVoipEnabled();
    }

    public boolean shouldShowCallOptions() {
        return hasDialingOptions();
    }

    public boolean canCall(CallTarget target) {
        return target != null && hasDialingOptions();
    }

    public boolean hasRoomDialingOptions(XsiContact contact) {
        return contact != null && hasDialingOptions();
    }

    /** The calls requested so far, oldest first. */
    public synchronized List<PlacedCall> getPlacedCalls() {
        return new ArrayList<>(placedCalls);
    }

    private void record(String kind, Object target, int callType) {
        PlacedCall call = new PlacedCall(kind, target, callType);
        synchronized (this) {
            placedCalls.add(call);
        }
        Logger.info(TAG, "Call requested: " + call);
    }

    /** One requested call. */
    public static class PlacedCall {
        public final String kind;
        public final Object target;
        public final int callType;

        PlacedCall(String kind, Object target, int callType) {
            this.kind = kind;
            this.target = target;
            this.callType = callType;
        }

        @Override
        public String toString() {
            String to = target instanceof CallTarget ? ((CallTarget) target).getNumber()
                    : target instanceof XsiContact ? ((XsiContact) target).getNumber()
                    : target instanceof Contact ? ((Contact) target).getPhoneNumber()
                    : String.valueOf(target);
            return kind + " " + to + " type " + callType;
        }
    }
}
