package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * Call-forward settings for the forward type given in "call_fwd_id" (201 = always).
 */
public class CallForwardRingFragment extends Fragment {

    public static final String TAG = "CallForwardRingFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int callForwardId = getArguments() != null ? getArguments().getInt("call_fwd_id", -1) : -1;
        return Screens.text(inflater.getContext(), getString(R.string.screen_call_forward_ring) + (callForwardId != -1 ? " (" + callForwardId + ")" : ""));
    }
}
