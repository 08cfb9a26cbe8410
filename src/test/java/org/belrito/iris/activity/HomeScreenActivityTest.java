/*
 * Drives HomeScreenActivity under Robolectric. start launches it as the launcher would and polls
 * until the drawer list has rows, and the other activity tests reuse it. drawerTitles opens the
 * drawer, lays the list out at a fixed size and gathers the visible texts. The single test signs
 * in at the backend and checks for the action bar and two drawer titles.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    /** Starts the launcher activity and waits until the drawer holds its rows. */
    static HomeScreenActivity start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, launch);
        HomeScreenActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each time so
        // that queued loading work runs; if the list stays empty, the activity is still returned
        // and the caller's asserts fail.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static List<String> drawerTitles(HomeScreenActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // RecyclerView creates child views only during layout, so an exact 800 by 4000 px measure
        // and layout is needed to bind enough rows to read their texts.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collectTexts(list.getChildAt(i), titles);
        }
        return titles;
    }

    private static void collectTexts(View view, List<String> out) {
        // Only visible TextViews with non-empty text are kept, and a TextView is never searched
        // for children.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherShowsToolbarAndDrawerRows() throws Exception {
        BackendStandIn backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = start();
        // The backend is stopped before the asserts, so the checks rest only on what the activity
        // loaded during start.
        backend.stop();
        assertNotNull(activity.getSupportActionBar());
        List<String> titles = drawerTitles(activity);
        System.out.println("Home screen: toolbar set as action bar, drawer rows " + titles);
        assertTrue(titles.toString(), titles.contains("Directory"));
        assertTrue(titles.toString(), titles.contains("Sign out"));
    }
}
