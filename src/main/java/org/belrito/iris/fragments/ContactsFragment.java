package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * The settings screen (drawer item 1015, also opened for call-control settings). With
 * "KEY_BUNDLE_LAUNCH_CALL_FROM" it also lists the call-from setting.
 */
public class ContactsFragment extends Fragment implements MenuAwareFragment {

    public static final String TAG = "ContactsFragment";

    private TextView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Screens.text(inflater.getContext(), "");
        refreshContacts();
        return view;
    }

    /** Rebinds the screen, e.g. after the device contacts screen returns. */
    public void refreshContacts() {
        if (view == null) {
            return;
        }
        String text = getString(R.string.menu_settings);
        if (getArguments() != null && getArguments().getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
            text = text + "\n" + getString(R.string.screen_call_from);
        }
        view.setText(text);
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        setMenuVisibility(enabled);
    }
}
