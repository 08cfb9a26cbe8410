/*
 * A dialog showing a room's participants. The view starts with just the title. Once a background
 * call returns the participant names, they are shown one per line under the title. The call runs
 * on the io scheduler and its result is delivered on the main thread. The subscription is disposed
 * when the view is destroyed. A dismiss listener set by the caller runs after the dialog's own
 * dismissal handling.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

import org.belrito.iris.http.ApiClient;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The participant list of a room ("roomId"), titled "toolbartitle" when given. The dismiss
 * listener runs when the dialog closes.
 */
public class ParticipantsFragment extends DialogFragment {

    public static final String TAG = "ParticipantsFragment";

    private DialogInterface.OnDismissListener onDismissListener;
    private Disposable disposable;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Without a toolbartitle argument, the participants label is used as the title.
        String title = args.getString("toolbartitle", getString(R.string.screen_participants));
        String roomId = args.getString("roomId");
        TextView view = Screens.text(inflater.getContext(), title);
        // the room's members, from the server
        disposable = Single.fromCallable(() -> ApiClient.getInstance().getParticipants(roomId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(members -> view.setText(title + "\n" + TextUtils.join("\n", members)),
                        e -> view.setText(title));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing keeps a pending result from writing into a view that no longer exists.
        disposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The framework's own dismiss handling runs first, then the caller's listener, if one was
        // set.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
