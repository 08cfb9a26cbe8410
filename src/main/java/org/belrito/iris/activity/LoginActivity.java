/*
 * Takes a user name and password, signs in off the main thread, and on success stores the session
 * and hands over to the home screen. The click handler set in onCreate calls signIn, which checks
 * both fields, runs the blocking sign-in call on the io scheduler and delivers either the token or
 * the error on the main thread. onSignedIn then saves the session, picks the launch_bwks extra
 * from the stored phone number and closes this screen.
 */
package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.LoginToken;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.PreferenceUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The login screen: signs in at the sign-in service with user name and password, stores the
 * session and opens the home screen with the launch_login and launch_bwks extras.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private EditText userNameView;
    private EditText passwordView;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameView = findViewById(R.id.login_user_name);
        passwordView = findViewById(R.id.login_password);
        errorView = findViewById(R.id.login_error);
        findViewById(R.id.login_sign_in).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // Only the user name is trimmed; spaces in a password are kept exactly as typed.
        String userName = userNameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // An empty field stops here with a message and no network call.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            errorView.setText(R.string.login_fields_required);
            return;
        }
        // Clears the message of an earlier attempt before the new one starts.
        errorView.setText("");
        Single.fromCallable(() -> {
            LoginToken token = ApiClient.getInstance().signIn(userName, password);
            // A null token becomes an exception, so refusal and network failure both end in the
            // same error branch below.
            if (token == null) {
                throw new IllegalStateException("Sign-in refused");
            }
            return token;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> onSignedIn(userName, token), error -> {
                    // Runs on the main thread because of observeOn, which is why the error view
                    // can be set here directly.
                    Logger.error(TAG, "Sign-in failed", error);
                    errorView.setText(R.string.login_failed);
                });
    }

    private void onSignedIn(String userName, LoginToken token) {
        ((IrisApp) getApplication()).getAppModel().saveSession(userName, token.getToken(), userName);
        // a known own number goes to the call settings at once; without one it is configured or asked for
        String launchBwks = TextUtils.isEmpty(PreferenceUtil.getPhoneNumber(null)) ? "auto_config_bwks_number" : "number_added";
        startActivity(new Intent(this, HomeScreenActivity.class).putExtra("launch_login", true)
                .putExtra("launch_bwks", launchBwks));
        // Finishing removes the login screen from the back stack, so Back on the home screen does
        // not return to it.
        finish();
    }
}
