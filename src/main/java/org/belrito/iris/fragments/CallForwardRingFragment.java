/*
 * Edits the number of rings before forwarding for the type in "call_fwd_id", read and written
 * under the key "rings_" plus that id. The field is prefilled from CallSettingsManager; saving
 * writes the trimmed text on an IO thread, and a failure is only logged with no feedback on
 * screen.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.managers.CallSettingsManager;

import java.io.IOException;

import io.reactivex.schedulers.Schedulers;

/**
 * The number of rings before the call is forwarded, for the forward type given in "call_fwd_id";
 * stored at the server.
 */
public class CallForwardRingFragment extends Fragment {

    public static final String TAG = "CallForwardRingFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or the key, the id is -1 and the key becomes "rings_-1".
        int callForwardId = getArguments() != null ? getArguments().getInt("call_fwd_id", -1) : -1;
        // Built once and shared by the prefill and the save, so both use the same setting.
        String key = "rings_" + callForwardId;
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.screen_call_forward_ring)));
        EditText rings = new EditText(inflater.getContext());
        rings.setId(R.id.call_fwd_rings);
        rings.setText(CallSettingsManager.getInstance().getSetting(key));
        root.addView(rings);
        Button save = new Button(inflater.getContext());
        save.setText(R.string.calls_save);
        save.setOnClickListener(v -> {
            // Read on the main thread before scheduling, since views belong to that thread. Not
            // checked to be a number; an empty field sends "".
            String value = rings.getText().toString().trim();
            // Not awaited or cancelled; the write may finish after the screen has closed.
            Schedulers.io().scheduleDirect(() -> {
                try {
                    CallSettingsManager.getInstance().update(key, value);
                } catch (IOException e) {
                    Logger.error(TAG, "Saving " + key + " failed", e);
                }
            });
        });
        root.addView(save);
        return root;
    }
}
