/*
 * A dialog that asks for the user's own phone number: a phone-type text field prefilled with the
 * stored number, and a save button. Saving stores the number in preferences, passes it to the call
 * settings, reloads the background settings and completes the login set-up, then dismisses the
 * dialog. saveOwnNumber is package-visible and static, so other code in this package can run the
 * same steps with any activity.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.managers.BackgroundTaskManager;
import org.belrito.iris.managers.LoginSetup;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Asks for the user's own phone number and hands it to the call settings.
 */
public class PhoneNumberFragment extends DialogFragment {

    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.screen_phone_number)));
        input = new EditText(inflater.getContext());
        // Fixed ids let updateView find the field again in the root view.
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(input);
        Button save = new Button(inflater.getContext());
        save.setId(android.R.id.button1);
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            String number = input.getText().toString().trim();
            // Because the text is trimmed first, a blank entry, even one made only of spaces, does
            // nothing and leaves the dialog open.
            if (!TextUtils.isEmpty(number)) {
                saveOwnNumber(getActivity(), number);
                // The state-loss-tolerant dismissal still works if the click arrives after the
                // fragment's state was saved.
                dismissAllowingStateLoss();
            }
        });
        root.addView(save);
        // This must run after the field is added to root, since updateView looks the field up by
        // its id.
        updateView(root);
        return root;
    }

    /** Stores the own phone number, hands it to the call settings and completes the login set-up. */
    static void saveOwnNumber(Activity activity, String number) {
        PreferenceUtil.putString("phone_number", number);
        CallSettings.getInstance().setOwnPhoneNumber(number);
        BackgroundTaskManager.getInstance().reloadSettings();
        LoginSetup.complete(activity);
    }

    /** Shows the stored phone number in the given view of this fragment. */
    public void updateView(View view) {
        ((EditText) view.findViewById(android.R.id.edit)).setText(PreferenceUtil.getPhoneNumber(null));
    }
}
