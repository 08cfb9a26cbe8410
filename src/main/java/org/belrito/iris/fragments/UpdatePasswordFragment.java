/*
 * Builds the change-password form in code: a title, a masked field, a save button and a status
 * line below it. A tap checks the text, sends it to ApiClient.updatePassword off the main thread,
 * and then either closes the dialog or shows a failure message.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.http.ApiClient;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The change-password dialog: the new password is sent to the server.
 */
public class UpdatePasswordFragment extends DialogFragment {

    public static final String TAG = "UpdatePasswordFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.menu_change_password)));
        EditText password = new EditText(inflater.getContext());
        password.setId(R.id.update_password_field);
        // Combining the text class with the password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password);
        TextView status = Screens.text(inflater.getContext(), "");
        Button submit = new Button(inflater.getContext());
        submit.setId(R.id.update_password_submit);
        submit.setText(R.string.save);
        // The field is read when the button is tapped, so the text typed by then is what gets
        // sent.
        submit.setOnClickListener(v -> submit(password.getText().toString(), status));
        root.addView(submit);
        root.addView(status);
        return root;
    }

    private void submit(String password, TextView status) {
        // A null or empty password stops here with a message and sends no request.
        if (TextUtils.isEmpty(password)) {
            status.setText(R.string.update_password_required);
            return;
        }
        // updatePassword blocks on HTTP, so it runs on the io scheduler, and the result comes back
        // on the main thread because it touches views.
        Single.fromCallable(() -> ApiClient.getInstance().updatePassword(password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> {
                    if (changed) {
                        // The state-loss variant is used because the answer can arrive after the
                        // fragment's state has been saved.
                        dismissAllowingStateLoss();
                    } else {
                        status.setText(R.string.update_password_failed);
                    }
                }, error -> {
                    // An IOException or any other error shows the same message as a refusal from
                    // the server.
                    Logger.error(TAG, "Password update failed", error);
                    status.setText(R.string.update_password_failed);
                });
    }
}
