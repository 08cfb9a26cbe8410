package org.belrito.iris.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.DeploymentModel;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    static WebView landingView(HomeScreenActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        return f instanceof WebViewFragment && f.getView() != null ? find((ViewGroup) f.getView()) : null;
    }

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
        String expected = "https://portal.iris.test/home?user=carol&lang=en";
        assertTrue(WebTestSupport.await(() -> expected.equals(WebTestSupport.lastUrl(landingView(activity)))));
        assertEquals(DeploymentModel.TargetType.WEB_VIEW, activity.getLandingPage());
        assertEquals(expected, PreferenceUtil.getString("landing_page_url_params", null));
    }
}
