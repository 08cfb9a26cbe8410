package org.belrito.iris.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * The visual voicemail screen.
 */
public class VoicemailFragment extends Fragment {

    public static final String TAG = "VoicemailFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(R.string.menu_voicemail);
        return view;
    }
}
