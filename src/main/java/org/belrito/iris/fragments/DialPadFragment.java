/*
 * Shows a phone-type number field and a call button. dial trims the text and, if anything is left,
 * asks CallManager to call it with the fixed value 1. onViewCreated prefills the number from
 * "NUMBER_TO_DIAL" and can dial at once. getInputLength and reset let the host inspect and clear
 * the field. "fragmentId", "type" and "sip_type" are not read here.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.managers.CallManager;

/**
 * The dial pad: a number field and a call button. Arguments: "NUMBER_TO_DIAL" (prefilled),
 * "AUTO_DIAL" (call it at once), and the caller's "fragmentId", "type", "sip_type".
 */
public class DialPadFragment extends Fragment {

    public static final String TAG = "DialPadFragment";

    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(inflater.getContext());
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(input);
        Button call = new Button(inflater.getContext());
        call.setText(R.string.call);
        call.setOnClickListener(v -> dial());
        root.addView(call);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Prefill and auto-dial run only on first creation, so recreating an auto-dial pad does
        // not place the call again. Without "NUMBER_TO_DIAL", "AUTO_DIAL" has no effect.
        if (savedInstanceState == null && args != null && args.getString("NUMBER_TO_DIAL") != null) {
            input.setText(args.getString("NUMBER_TO_DIAL"));
            if (args.getBoolean("AUTO_DIAL", false)) {
                dial();
            }
        }
    }

    private void dial() {
        // Whitespace-only input trims to empty, so " " places no call.
        String number = input.getText().toString().trim();
        if (!TextUtils.isEmpty(number)) {
            CallManager.getInstance().callNumber(getActivity(), number, 1);
        }
    }

    /** Number of characters typed; an empty dial pad is closed on back. */
    public int getInputLength() {
        // Before the view exists this returns 0, the same as an empty field.
        return input != null ? input.getText().length() : 0;
    }

    /** Clears the typed number. */
    public void reset() {
        if (input != null) {
            input.setText("");
        }
    }
}
