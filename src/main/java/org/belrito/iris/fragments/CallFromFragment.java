/*
 * Shows a radio list of numbers to place calls from, filled by show from the settings that
 * BroadWorksSettings.load delivers. Each display copies the current "callFrom" value into
 * preferences under "call_from_number". A click on a choice passes that number to the same load
 * call as a one-entry "callFrom" map. show then rebuilds the list from the settings handed back.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.belrito.iris.util.PreferenceUtil;

import java.util.Collections;

/**
 * Call-from settings screen: the number calls are placed from, this device ("") or one of the
 * user's Anywhere locations, as stored at the server.
 */
public class CallFromFragment extends Fragment {

    public static final String TAG = "CallFromFragment";

    private RadioGroup choices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        choices = new RadioGroup(inflater.getContext());
        BroadWorksSettings.load(this, null, this::show);
        return choices;
    }

    private void show(JsonObject settings) {
        // Each reply rebuilds the group from scratch, so the old buttons are removed first.
        // Without this, every load would append another full set.
        choices.removeAllViews();
        String callFrom = settings.get("callFrom").getAsString();
        // calls are placed from another number while one is chosen
        PreferenceUtil.putString("call_from_number", callFrom);
        // The device row uses the empty string as its number, so it is checked exactly when
        // "callFrom" is empty.
        add(getString(R.string.settings_this_device), "", callFrom);
        for (JsonElement location : settings.getAsJsonArray("locations")) {
            String number = location.getAsJsonObject().get("phoneNumber").getAsString();
            add(number, number, callFrom);
        }
    }

    private void add(String label, String number, String callFrom) {
        RadioButton button = new RadioButton(choices.getContext());
        button.setText(label);
        choices.addView(button);
        // When "callFrom" equals neither "" nor any location's "phoneNumber", no button is
        // checked.
        button.setChecked(number.equals(callFrom));
        button.setOnClickListener(v -> BroadWorksSettings.load(this,
                Collections.singletonMap("callFrom", number), this::show));
    }
}
