package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.listeners.WebLinkListener;

/**
 * A configured web link shown in a dialog, with two frames: "main" and "csw" (the link's target
 * decides which one a URL goes to). Once shown it asks the activity for the link's URL with its
 * tokens filled in, which comes back through loadMainUrl / loadCswUrl.
 */
public class WebLinkFragment extends DialogFragment {

    public static final String TAG = "WebLinkFragment";

    private LinkBean.Link link;
    private WebLinkListener listener;
    private WebView mainFrame;
    private WebView cswFrame;
    private String pendingMainUrl;
    private String pendingCswUrl;

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public void setListener(WebLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mainFrame = webView(root, R.id.screen_web_main);
        cswFrame = webView(root, R.id.screen_web_csw);
        cswFrame.setVisibility(View.GONE);
        if (pendingMainUrl != null) {
            loadMainUrl(pendingMainUrl);
        } else if (pendingCswUrl != null) {
            loadCswUrl(pendingCswUrl);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && link != null) {
            // The activity fills in the link's tokens and hands the URL back through
            // loadMainUrl / loadCswUrl.
            ((HomeScreenActivity) getActivity()).fetchContactDetails(link, true, true);
        }
    }

    private static WebView webView(FrameLayout root, int id) {
        WebView view = new WebView(root.getContext());
        view.setId(id);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient());
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Screens.fillScreen(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainFrame.destroy();
        cswFrame.destroy();
        mainFrame = null;
        cswFrame = null;
    }

    /** Shows url in the main frame (links with target "main"). */
    public void loadMainUrl(String url) {
        if (mainFrame == null) {
            pendingMainUrl = url;
            return;
        }
        pendingMainUrl = null;
        cswFrame.setVisibility(View.GONE);
        mainFrame.setVisibility(View.VISIBLE);
        mainFrame.loadUrl(url);
    }

    /** Shows url in the csw frame (links with target "csw"). */
    public void loadCswUrl(String url) {
        if (cswFrame == null) {
            pendingCswUrl = url;
            return;
        }
        pendingCswUrl = null;
        mainFrame.setVisibility(View.GONE);
        cswFrame.setVisibility(View.VISIBLE);
        cswFrame.loadUrl(url);
    }
}
