package org.belrito.iris.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger;

/**
 * Headless step that auto-configures the BroadWorks client ("onLogin": started at login). It is
 * added without a container and removes itself once done.
 */
public class AutoConfigBwksFragment extends Fragment {

    private static final String TAG = "AutoConfigBwkSFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean onLogin = getArguments() != null && getArguments().getBoolean("onLogin", false);
        Logger.d(TAG, "Auto config BroadWorks, onLogin: " + onLogin);
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
