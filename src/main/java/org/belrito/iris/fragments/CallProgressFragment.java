/*
 * Shows the call-progress label, the active call's address from the call engine, and a hang-up
 * button that asks Preferences to cancel the call. The address is read once, in onCreateView, so
 * it does not change while this view stays up.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;

import org.belrito.iris.settings.Preferences;

/**
 * The in-call screen: the address of the active call and a hang-up button. It handles Back itself.
 */
public class CallProgressFragment extends Fragment {

    public static final String TAG = "CallProgressFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no active call this is null, and the label appears alone with no address line.
        Call call = CallEngine.getInstance().getActiveCall();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.screen_call_progress)
                + (call != null ? "\n" + call.getAddress() : "")));
        Button hangUp = new Button(inflater.getContext());
        hangUp.setText(R.string.calls_hang_up);
        hangUp.setOnClickListener(v -> Preferences.getInstance().cancelCall());
        root.addView(hangUp);
        return root;
    }

    /** Back leaves the call screen; the call itself goes on. */
    public void onBackRequested() {
        // This pops the top entry of the parent fragment manager's back stack, which is whatever
        // screen sits above the one underneath.
        getParentFragmentManager().popBackStack();
    }
}
