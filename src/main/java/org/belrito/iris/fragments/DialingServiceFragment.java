/*
 * Offers two radio choices whose view ids are the call option values themselves, 1 and 3, so the
 * checked id is the option to store. On a change it saves that id through AppHelper and sends an
 * outgoing-option request built by CallSettingsManager.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.managers.CallSettingsManager;
import org.belrito.iris.util.AppHelper;

/**
 * Dialing-service settings screen: how outgoing calls are placed (1 = mobile network, 3 = VoIP),
 * stored at the server as the outgoing call option.
 */
public class DialingServiceFragment extends Fragment {

    public static final String TAG = "DialingServiceFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.screen_dialing_service)));
        RadioGroup options = new RadioGroup(inflater.getContext());
        options.addView(option(inflater, 1, R.string.dialing_service_mobile));
        options.addView(option(inflater, 3, R.string.dialing_service_voip));
        // Any stored option other than 3 shows as 1, e.g. a stored 2 checks the mobile button.
        options.check(CallSettings.getInstance().getOutgoingCallOption() == 3 ? 3 : 1);
        // The listener is attached after the initial check, so showing the stored value does not
        // send a request.
        options.setOnCheckedChangeListener((group, checkedId) -> {
            AppHelper.setOutgoingCallOption(checkedId);
            CallSettingsManager manager = CallSettingsManager.getInstance();
            manager.send(manager.createRequest(CallSettingsManager.REQUEST_OUTGOING_OPTION));
        });
        root.addView(options);
        return root;
    }

    private static RadioButton option(LayoutInflater inflater, int callOption, int title) {
        RadioButton button = new RadioButton(inflater.getContext());
        // The id doubles as the option value, so the two ids must stay distinct; RadioGroup
        // reports the checked button only by its id.
        button.setId(callOption);
        button.setText(title);
        return button;
    }
}
