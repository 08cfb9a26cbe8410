/*
 * Builds a vertical list of tappable rows from the link configuration that AppHelper holds when
 * the view is created, and sends each tap through open() to the hosting activity. The list is read
 * once, so rows change only when the view is created again.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppHelper;

/**
 * List of the configured support links. A tap opens the link as the drawer opens a direct link:
 * targets "main" and "csw" in the web-link dialog, any other through fetchContactDetails.
 */
public class SupportLinksFragment extends Fragment {

    public static final String TAG = "SupportLinksFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // With no configuration or no link list, the layout comes back with no rows.
        ConfigDetailsBean config = AppHelper.getConfigDetails();
        LinkBean linkBean = config != null ? config.getLinkBean() : null;
        if (linkBean != null && linkBean.getLinks() != null) {
            for (LinkBean.Link link : linkBean.getLinks()) {
                // Links that are switched off or have no URL get no row.
                if (link.isEnabled() && link.getUrl() != null) {
                    // The row shows the link's ref and falls back to its URL.
                    TextView row = Screens.text(inflater.getContext(), link.getRef() != null ? link.getRef() : link.getUrl());
                    row.setOnClickListener(v -> open(link));
                    list.addView(row);
                }
            }
        }
        return list;
    }

    private void open(LinkBean.Link link) {
        // The host activity must be a HomeScreenActivity, or this cast throws.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // The target is compared without case, so "MAIN" also opens the web-link dialog; a null
        // target matches neither and goes to fetchContactDetails.
        if ("main".equalsIgnoreCase(link.getTarget()) || "csw".equalsIgnoreCase(link.getTarget())) {
            activity.showWebLinkFragment(link);
        } else {
            activity.fetchContactDetails(link, true, true);
        }
    }
}
