/*
 * Checks that dynamic branding fetched after login changes resolved colours, localized strings,
 * the XSI endpoint and a stored preference. It also checks that the branding helper prefers a
 * cached logo file over its resource. Each test starts its own backend and signs in before
 * building the activity. It then waits until the session's XSI user carries the backend's xsi
 * address, which marks branding as applied. The second test then edits the loaded branding data in
 * place and reapplies it.
 */
package org.belrito.iris.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

    /**
     * Started inside each test, so every test must assign it before the after method stops it.
     */
    private BackendStandIn backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void brandingAfterLoginSetsColoursTextsXsiAddressAndPrefersTheCachedLogo() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = WebTestSupport.start();
        Context context = activity;
        // the XSI address is set last, once the start's own branding is applied
        assertTrue(WebTestSupport.await(() -> Session.getInstance().getXsiUser() != null
                && (backend.getBaseUrl() + "xsi").equals(Session.getInstance().getXsiUser().getXspUrl())));
        // The colour comes from the backend's branding and is compared as ARGB with full alpha.
        assertEquals(0xFF1E88E5, ColorUtils.resolveColor(context, R.color.PrimaryButton));
        // derived from PrimaryButton
        assertEquals(0xFF1E88E5, ColorUtils.resolveColor(context, R.color.MenuIcon));
        assertEquals("Iris Anywhere", ColorUtils.getLocalizedString(context, R.string.broadworks_anywhere));
        // The endpoint helper reports the same address that the session's XSI user holds.
        assertEquals(backend.getBaseUrl() + "xsi", ColorUtils.getEndpointUrl());
        // The default passed here is true, so the check passes only if branding actually stored
        // false.
        assertFalse(PreferenceUtil.getBoolean("secureInputText", true));

        // a cached logo file is preferred to a download
        Bitmap cached = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // Written into the branding cache's image directory under the name logo-top, the file
        // loadLogo is expected to look up for the logo_top resource.
        try (FileOutputStream out = new FileOutputStream(new File(ColorUtils.cacheDir + ColorUtils.imageDir, "logo-top"))) {
            cached.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(context);
        ColorUtils.loadLogo(context, view, R.drawable.logo_top);
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        // A width of 8 matches the cached bitmap, which shows the image came from the file rather
        // than from a download or the resource.
        assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void brandingColourSetToOpaqueWhiteOverridesTheDefault() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = WebTestSupport.start();
        assertTrue(WebTestSupport.await(() -> Session.getInstance().getXsiUser() != null
                && (backend.getBaseUrl() + "xsi").equals(Session.getInstance().getXsiUser().getXspUrl())));
        // Appends a PrimaryButton entry of opaque white to the loaded colour list and reapplies
        // it, showing that white is honoured rather than treated as unset.
        ColorUtils.getBranding().getBranding().getColors().add(new DynamicBrandingResponse.Color("PrimaryButton", "#FFFFFF"));
        ColorUtils.applyBranding(activity);
        assertEquals(0xFFFFFFFF, ColorUtils.resolveColor(activity, R.color.PrimaryButton));
    }
}
