package org.belrito.iris.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.crop.ImagePicker;

/**
 * Base of the app's screens: toolbar navigation and menu hooks, and access to the host.
 */
public abstract class BaseFragment extends Fragment {

    /** Whether a screen's toolbar menu items are shown. */
    public enum MenuState {
        SHOWN,
        HIDDEN
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Called when the UC service turns on or off. */
    public void onServiceStateChanged(boolean serviceOn) {
    }

    /** Ids of the menu items that this screen shows as toolbar icons. */
    public int[] getMenuActionIds() {
        return new int[0];
    }

    /**
     * Sets the toolbar navigation of this screen. Called on every resume; isRoot is true for a
     * screen with nothing to go back to.
     */
    protected void setupNavigation(boolean isRoot, int resId, View.OnClickListener listener) {
    }

    /** Shows or hides the items of a toolbar-owned menu and routes their clicks to listener. */
    protected void setupToolbarMenu(Toolbar toolbar, MenuState menuState, Toolbar.OnMenuItemClickListener listener) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(menuState == MenuState.SHOWN);
        }
        toolbar.setOnMenuItemClickListener(listener);
    }

    /** Handles a menu item of this screen; true when it was consumed. */
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isRoot = getParentFragment() == null && getParentFragmentManager().getBackStackEntryCount() == 0;
        setupNavigation(isRoot, 0, null);
    }

    /**
     * Marks the action items (getMenuActionIds) to show as toolbar icons. Icons, titles and
     * visibility stay as the screen set them.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int id : getMenuActionIds()) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    /** A photo picked through ImagePicker goes to onImagePicked. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String image = ImagePicker.getImageUri(requestCode, resultCode, data);
        if (image != null) {
            onImagePicked(image);
        }
    }

    /** Called with the URI of a photo picked through ImagePicker. */
    protected void onImagePicked(String uri) {
    }

    /** The hosting activity's context; null while detached. */
    public Context getHostContext() {
        return getActivity();
    }

    /** Runs r on the main thread: at once when already there, otherwise posted. */
    public void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** The host activity, or null while detached. */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
