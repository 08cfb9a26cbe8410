package org.belrito.iris.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The landing web page: a WebView showing the configured landing link, with a spinner while a
 * page loads.
 */
public class WebViewFragment extends Fragment {

    public static final String TAG = "WebViewFragment";

    /** handleAction code: the app came back to the foreground after a refresh. */
    private static final int ACTION_REFRESHED = 100;
    /** handleAction code: the landing page became the only screen. */
    private static final int ACTION_SHOWN = 101;

    private WebView webView;
    private ProgressBar progress;
    private LinkBean.Link link;
    private boolean autoReload;
    private boolean loaded;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoading(true);
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the app's own links open their screen
                Uri uri = Uri.parse(url);
                return "iris".equals(uri.getScheme()) && ((HomeScreenActivity) getActivity()).handleDeepLink(uri, view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(false);
                setLoaded(true);
                setProgressVisibility(View.GONE);
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(inflater.getContext());
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
        webView = null;
        progress = null;
    }

    /** The landing page this fragment starts with. */
    public void setLandingPage(LinkBean.Link link) {
        this.link = link;
    }

    /** Whether the page reloads each time it becomes the only screen (set while no config is loaded). */
    public void setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
    }

    /** Sets the link that the next reload() shows. */
    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    /** Replaces the link of the page already shown, without loading it again. */
    public void updateLink(LinkBean.Link link) {
        this.link = link;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setProgressVisibility(int visibility) {
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }

    /** Loads the current link: the activity fills in its %(Tag)s and hands it back through loadUrl. */
    public void reload() {
        if (webView != null && link != null && link.getUrl() != null) {
            loaded = false;
            ((HomeScreenActivity) getActivity()).fetchContactDetails(link, false, false);
        }
    }

    /** Loads url (the link's URL with its parameters filled in). */
    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /** The URL of the link shown. */
    public String getCurrentUrl() {
        return link != null ? link.getUrl() : null;
    }

    /** The loaded page's title; empty until a page has loaded. */
    public String getTitle() {
        return webView != null ? webView.getTitle() : null;
    }

    /** True while the web view has no earlier page to go back to. */
    public boolean isAtLandingPage() {
        return webView == null || !webView.canGoBack();
    }

    /** 100: back in the foreground after a refresh; 101: shown as the only screen. */
    public void handleAction(int action) {
        Logger.d(TAG, "handleAction " + action);
        if (action == ACTION_REFRESHED || (action == ACTION_SHOWN && (autoReload || !loaded))) {
            reload();
        }
    }

    /** The drawer closed over the page: the page takes the focus back. */
    public void onMenuClosed() {
        if (webView != null) {
            webView.requestFocus();
        }
    }

    /** Presence changed: the page shows it, so it is loaded again. */
    public void refreshPresence() {
        if (webView != null && loaded && !loading) {
            webView.reload();
        }
    }
}
