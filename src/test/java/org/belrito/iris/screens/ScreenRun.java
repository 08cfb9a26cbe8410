package org.belrito.iris.screens;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher activity and reads what its fragment managers hold. */
final class ScreenRun {

    private ScreenRun() {
    }

    static ActivityController<HomeScreenActivity> controller;

    static HomeScreenActivity start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(HomeScreenActivity.class, launch);
        HomeScreenActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            idle();
        }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static int position(HomeScreenActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        return ((DrawerAdapter) list.getAdapter()).getPosition(id);
    }

    static Fragment content(FragmentManager fm) {
        fm.executePendingTransactions();
        return fm.findFragmentById(R.id.content_frame);
    }

    static String topEntry(FragmentManager fm) {
        int count = fm.getBackStackEntryCount();
        return count == 0 ? null : fm.getBackStackEntryAt(count - 1).getName();
    }
}
