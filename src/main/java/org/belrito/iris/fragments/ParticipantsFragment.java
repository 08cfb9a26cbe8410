package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

/**
 * The live participant list of a room ("roomId"), titled "toolbartitle" when given. The dismiss
 * listener runs when the dialog closes.
 */
public class ParticipantsFragment extends DialogFragment {

    public static final String TAG = "ParticipantsFragment";

    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String title = args.getString("toolbartitle", getString(R.string.screen_participants));
        String roomId = args.getString("roomId");
        return Screens.text(inflater.getContext(), title + (roomId != null ? "\n" + roomId : ""));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
