/*
 * Checks the web landing page that a signed-in start shows in the menu frame. It covers tag
 * substitution in the page URL, reload when new config arrives, return navigation, app-link
 * routing and the stored landing-type number. Sign-in happens before each test, and each test then
 * starts the home screen activity itself and polls the WebView's last loaded URL. landingView
 * finds that WebView as a direct child of the WebViewFragment's root view and returns null until
 * both exist, so polls can call it before the page is ready.
 */
package org.belrito.iris.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebLandingTest {

    private BackendStandIn backend;

    @Before
    public void signIn() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("carol@iris.test", "carol-secret");
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Returns null when the menu frame holds another fragment or its view isn't created yet, so it
     * can be polled from the first moment.
     */
    static WebView landingView(HomeScreenActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        return f instanceof WebViewFragment && f.getView() != null ? find((ViewGroup) f.getView()) : null;
    }

    /**
     * Searches direct children only, so a WebView nested deeper is not found and null is returned.
     */
    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
        }
        return null;
    }

    @Test
    public void configAfterLoginShowsTheWebLandingPageWithItsTagsFilled() throws Exception {
        HomeScreenActivity activity = WebTestSupport.start();
        // The expected URL, with the user and language tags already substituted.
        String expected = "https://portal.iris.test/home?user=carol&lang=en";
        // Polls the shadow's last loaded URL until it equals the expected one.
        assertTrue(WebTestSupport.await(() -> expected.equals(WebTestSupport.lastUrl(landingView(activity)))));
        assertEquals(DeploymentModel.TargetType.WEB_VIEW, activity.getLandingPage());
        // The filled-in URL is also kept in preferences.
        assertEquals(expected, PreferenceUtil.getString("landing_page_url_params", null));
    }

    @Test
    public void downloadedConfigWithAnotherLinkReloadsTheLandingPage() throws Exception {
        HomeScreenActivity activity = WebTestSupport.start();
        // Waits only until some page has loaded, so that the next load can be told apart as a
        // reload.
        assertTrue(WebTestSupport.await(() -> WebTestSupport.lastUrl(landingView(activity)) != null));
        // The new link holds the %(JID) tag, which the reload is expected to fill with the user's
        // JID.
        LinkBean.Link link = new LinkBean.Link();
        link.setUrl("https://portal.iris.test/next?jid=%(JID)");
        // Changes the loaded config in place, then calls onConfigDownloaded as a download would.
        AppHelper.getConfigDetails().getDeploymentModel().setLandingPageLink(link);

        activity.onConfigDownloaded();
        assertTrue(WebTestSupport.await(() -> "https://portal.iris.test/next?jid=carol@iris.test"
                .equals(WebTestSupport.lastUrl(landingView(activity)))));

        // back at the landing page from another screen: the stack is emptied, the web view kept
        activity.navigateTo(-1, 1007, null, null);
        // Waits until the opened screen is in the content frame before returning from it.
        WebTestSupport.await(() -> !activity.isContentFrameEmpty());
        activity.returnToLandingPage();
        assertTrue(WebTestSupport.await(() -> landingView(activity) != null));
        // After the return, one back-stack entry remains and the content frame is empty.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.isContentFrameEmpty());
    }

    @Test
    public void appLinksOpenTheirScreenFromTheLandingPageAndAsLaunchIntent() throws Exception {
        HomeScreenActivity activity = WebTestSupport.start();
        assertTrue(WebTestSupport.await(() -> landingView(activity) != null));
        WebView view = landingView(activity);
        // An ordinary https link stays in the web view (false), while the iris scheme is
        // intercepted (true) and routed to a screen.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://portal.iris.test/next"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "iris://directory"));
        assertTrue(WebTestSupport.await(() -> content(activity) instanceof DirectoryFragment));

        // A second activity is launched with a VIEW intent for an app link, to show that the same
        // routing applies at launch.
        HomeScreenActivity linked = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("iris://favorites"))).setup().get();
        assertTrue(WebTestSupport.await(() -> content(linked) instanceof FavoritesFragment));
    }

    private static Fragment content(HomeScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void landingTypeComesFromTheStoredOrdinal() throws Exception {
        HomeScreenActivity activity = WebTestSupport.start();
        WebTestSupport.await(() -> landingView(activity) != null);
        // Stored ordinal 3 gives DIAL_PAD, while 9 and -1 both give MESSAGING.
        PreferenceUtil.putInt("landing_page", 3);
        assertEquals(DeploymentModel.TargetType.DIAL_PAD, activity.getLandingPage());
        PreferenceUtil.putInt("landing_page", 9);
        assertEquals(DeploymentModel.TargetType.MESSAGING, activity.getLandingPage());
        PreferenceUtil.putInt("landing_page", -1);
        assertEquals(DeploymentModel.TargetType.MESSAGING, activity.getLandingPage());
    }
}
