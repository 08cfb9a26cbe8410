/*
 * Base class for the screen tests. Before each test it starts the backend and signs alice in, and
 * start() launches the launcher activity and waits for the drawer rows. The helpers wait on the
 * main looper, turn drawer ids into adapter positions, and read the content fragment and the top
 * back-stack name. controller is kept so that subclasses can drive lifecycle and configuration
 * changes on it.
 */
package org.belrito.iris.screens;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/** Signs alice in at the server stand-in, starts the launcher activity and reads its fragment managers. */
abstract class ScreenTest {

    BackendStandIn backend;
    ActivityController<HomeScreenActivity> controller;

    @Before
    public void signIn() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    @After
    public void stop() {
        backend.stop();
    }

    HomeScreenActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        HomeScreenActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Waits for the adapter to exist and to hold at least one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms plus a looper idle, about 5 s. It returns even if the
        // condition never holds, so a caller that depends on it asserts afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int row(HomeScreenActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        return ((DrawerAdapter) list.getAdapter()).getPosition(id);
    }

    static Fragment content(FragmentManager fm) {
        // Runs queued transactions first, so the lookup sees fragments that were committed but not
        // yet executed.
        fm.executePendingTransactions();
        return fm.findFragmentById(R.id.content_frame);
    }

    static String top(FragmentManager fm) {
        int count = fm.getBackStackEntryCount();
        // Reads the name of the last entry: with 3 entries it reads index 2, and with none it
        // returns null.
        return count == 0 ? null : fm.getBackStackEntryAt(count - 1).getName();
    }
}
