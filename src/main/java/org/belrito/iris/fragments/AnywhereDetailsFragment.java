/*
 * Shows the location held in the static field, which AnywhereFragment sets just before opening
 * this screen; the field must be set before the view is created, or reading it throws. The
 * checkbox writes its state to the server through BroadWorksSettings.load, identifying the
 * location by its phone number.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One Anywhere location (the one last opened from the list): its number and description, and
 * whether calls ring there, switched at the server.
 */
public class AnywhereDetailsFragment extends Fragment {

    public static final String TAG = "AnywhereDetailsFragment";

    /** The location the Anywhere list opened. */
    static JsonObject location;

    /**
     * Label of a location: phoneNumber, then a space and the description when present. For
     * phoneNumber "100" and description "Desk" it gives "100 Desk"; without a description, "100".
     * A missing phoneNumber throws.
     */
    static String describe(JsonObject location) {
        return location.get("phoneNumber").getAsString()
                + (location.has("description") ? " " + location.get("description").getAsString() : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), describe(location)));
        CheckBox active = new CheckBox(inflater.getContext());
        active.setText(R.string.settings_location_active);
        // Expects an "active" boolean in the location object. Checked before the listener is
        // attached, so opening the screen does not send an update.
        active.setChecked(location.get("active").getAsBoolean());
        active.setOnCheckedChangeListener((button, checked) -> {
            Map<String, String> change = new HashMap<>();
            change.put("phoneNumber", location.get("phoneNumber").getAsString());
            change.put("active", String.valueOf(checked));
            // The reply is not used, so the checkbox keeps the user's choice even if the request
            // fails, and the static location object is not updated.
            BroadWorksSettings.load(this, change, settings -> { });
        });
        root.addView(active);
        return root;
    }
}
