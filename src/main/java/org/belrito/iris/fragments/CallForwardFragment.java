/*
 * Builds the forward screen from the "call_fwd_id" argument: the forward number is read and
 * written under the key "forward_" plus that id, do-not-disturb under "dnd". Both the save button
 * and the switch go through store, which writes to CallSettingsManager on an IO thread. Only a
 * successful DND write is broadcast; a failed write of either is just logged and the screen is not
 * reverted.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.managers.CallSettingsManager;
import org.belrito.iris.util.PreferenceUtil;

import java.io.IOException;

import io.reactivex.schedulers.Schedulers;

/**
 * Call-forward settings for the forward type given in "call_fwd_id" (201 = always): the forward
 * number and do-not-disturb, both stored at the server. A DND change is broadcast
 * ({@code R.string.call_fwd_donotdisturb}, extra "donotdisturb_value").
 */
public class CallForwardFragment extends Fragment {

    public static final String TAG = "CallForwardFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or the key, the id is -1 and the key becomes "forward_-1".
        int callForwardId = getArguments() != null ? getArguments().getInt("call_fwd_id", -1) : -1;
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.menu_call_forward)));
        EditText number = new EditText(inflater.getContext());
        number.setId(R.id.call_fwd_number);
        // For id 201 the field shows the cached value of "forward_201".
        number.setText(CallSettingsManager.getInstance().getSetting("forward_" + callForwardId));
        root.addView(number);
        Button save = new Button(inflater.getContext());
        save.setText(R.string.calls_save);
        save.setOnClickListener(v -> store("forward_" + callForwardId, number.getText().toString().trim()));
        root.addView(save);
        Switch dnd = new Switch(inflater.getContext());
        dnd.setId(R.id.call_fwd_dnd);
        dnd.setText(R.string.managers_presence_dnd);
        // Initial state comes from the local "donotdisturb" preference, and is set before the
        // listener so opening the screen writes nothing.
        dnd.setChecked(PreferenceUtil.getBoolean("donotdisturb", false));
        // Each toggle writes "true" or "false" under "dnd".
        dnd.setOnCheckedChangeListener((button, checked) -> store("dnd", String.valueOf(checked)));
        root.addView(dnd);
        return root;
    }

    private void store(String key, String value) {
        // The broadcast manager and intent are obtained here on the main thread, because the
        // background task may run after the fragment is detached, when requireContext and
        // getString would fail.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(requireContext());
        Intent dndChanged = new Intent(getString(R.string.call_fwd_donotdisturb));
        // Fire-and-forget: nothing cancels or awaits the write when the screen closes.
        Schedulers.io().scheduleDirect(() -> {
            try {
                CallSettingsManager.getInstance().update(key, value);
                // Only DND changes are broadcast; forward-number saves send nothing.
                if ("dnd".equals(key)) {
                    // The text is parsed back to a boolean: "true" gives true, anything else
                    // false.
                    broadcasts.sendBroadcast(dndChanged.putExtra("donotdisturb_value", Boolean.parseBoolean(value)));
                }
            } catch (IOException e) {
                Logger.error(TAG, "Saving " + key + " failed", e);
            }
        });
    }
}
