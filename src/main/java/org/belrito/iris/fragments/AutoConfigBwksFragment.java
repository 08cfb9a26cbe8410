package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Headless step that auto-configures the BroadWorks number ("onLogin": started at login): the
 * device's number becomes the own phone number; without one the phone number screen asks for it.
 * It is added without a container and removes itself once done.
 */
public class AutoConfigBwksFragment extends Fragment {

    private static final String TAG = "AutoConfigBwkSFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean onLogin = getArguments() != null && getArguments().getBoolean("onLogin", false);
        String number = PreferenceUtil.getString("device_number", PreferenceUtil.getPhoneNumber(null));
        Logger.d(TAG, "Auto config BroadWorks, onLogin: " + onLogin + ", number known: " + !TextUtils.isEmpty(number));
        if (TextUtils.isEmpty(number)) {
            getParentFragmentManager().beginTransaction().add(new PhoneNumberFragment(), "PhoneNumberFragment")
                    .commitAllowingStateLoss();
        } else {
            PhoneNumberFragment.saveOwnNumber(getActivity(), number);
        }
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
