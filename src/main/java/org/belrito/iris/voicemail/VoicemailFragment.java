/*
 * Builds one padded TextView in code, with no layout file, showing the voicemail title and then
 * each message from VoicemailManager on its own line.
 */
package org.belrito.iris.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.managers.VoicemailManager;

/**
 * The visual voicemail screen: the voicemail messages (caller, " *" when new).
 */
public class VoicemailFragment extends Fragment {

    public static final String TAG = "VoicemailFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        // The text is built only when the view is created, so later messages appear only after the
        // view is recreated.
        view.setText(getString(R.string.menu_voicemail) + "\n"
                + TextUtils.join("\n", VoicemailManager.getInstance().getMessages()));
        return view;
    }
}
