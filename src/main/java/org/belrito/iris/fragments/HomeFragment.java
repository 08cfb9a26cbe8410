package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.managers.Session;
import org.belrito.iris.ui.RefreshableFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Home screen: the signed-in user's name. It is the app's refreshable "home" fragment, so it is
 * added under {@link RefreshableFragment#TAG} (its TAG).
 */
public class HomeFragment extends RefreshableFragment {

    private TextView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Screens.text(inflater.getContext(), "");
        refreshView();
        return view;
    }

    @Override
    public void refreshView() {
        if (view == null) {
            return;
        }
        UserProfileData profile = Session.getInstance().getUserProfile();
        String name = profile == null ? "" : (profile.getFirstName() + " " + profile.getLastName()).trim();
        view.setText(getString(R.string.screen_home) + "\n" + name);
    }

    /** Fetches the user profile from the server again, then redraws. */
    @Override
    public void refreshData() {
        Session.getInstance().fetchUserProfile(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(holder -> refreshView(), e -> Logger.error(TAG, "Profile not refreshed", e));
    }
}
