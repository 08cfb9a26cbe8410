package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.NotificationCenter;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;

public class HomeScreenActivity
extends BaseActivity
implements MenuItem.OnMenuItemClickListener,
View.OnClickListener, View.OnLongClickListener,
SearchView.OnQueryTextListener,
ActivityCallbacks,
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
DrawerAdapter.ItemClickListener,
ActivityListener  {

  private Dialog dialog;
  MenuItem menuItem;
  private DrawerLayout drawerLayout;
  private DrawerAdapter drawerAdapter;
  private MenuCheckedChangeListener checkedChangeListener;
  private SlidingLayer slidingLayer;
  private RecyclerView menuRecyclerView;
  private ImageView notificationCancelView;
  private TextView callRoomView;
  private TextView joinRoomView;
  private TextView noItemSelectedView;
  private TextView notificationText;
  private TextView notificationCountText;
  private Toolbar contentToolbar;
  private Toolbar menuToolbar;
  private RelativeLayout networkErrorBar;
  private RelativeLayout roomsLayoutRoot;
  private View sliderView;
  private View.OnClickListener navigationClickListener;
  private ViewGroup callProgressBar;
  private ArrayList<DrawerItem> menuItems;
  private Drawable menuIcon;
  private boolean activityFlag;
  private Handler handler = new Handler();
  private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
  private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
  private BroadcastReceiver broadcastReceiver;
  
  public void updateSliderMenu() {
    AppLogger.debug("HomeScreenActivity", "update slider menu");
    
    // The list is cleared in place rather than replaced because the adapter built below keeps this
    // same list instance; a new list would leave the adapter showing stale items.
    if (menuItems == null)
    	menuItems = new ArrayList<>();
    else
      menuItems.clear();
    
    menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));

    filterMenuItems();
    updateVoicemailMenu();
    updatePullCallMenu();
  
    // The adapter and its listeners are created once; later calls only repost a refresh on the
    // slider view.
    if(drawerAdapter == null) {
      drawerAdapter = new DrawerAdapter(this, menuItems, this);
      drawerAdapter.setOnItemClickListener((View.OnClickListener)this);
      
      if (!AppHelper.isLongClickDisabled())
        drawerAdapter.setOnItemLongClickListener((View.OnLongClickListener) this);
      checkedChangeListener = new MenuCheckedChangeListener();
      drawerAdapter.setOnCheckedChangeListener(checkedChangeListener);
    }
    else
      sliderView.post(this::refreshMenuDelayed);
  }

  private void refreshMenuDelayed() {
    refreshMenuOnUi();
  }

  public void postMenuUpdate() {
    // Runs on the handler's thread, so callers on other threads can request a refresh.
    handler.post(this::updateMenuAndFragments);
  }

  private void updateMenuAndFragments() {
    if (isDialpadEnabled() && drawerAdapter != null) {
      // When the dial pad is the landing page its menu item is not changed; otherwise it is
      // swapped for a copy whose visibility follows the hide-dial-pad preference.
      if (getLandingPage() != DeploymentModel.TargetType.DIAL_PAD) {
        DrawerItem dialPadItem = loadSliderItem(this, R.array.menu_dialpad);
        ArrayList<DrawerItem> localMenuItems = menuItems;

        if (localMenuItems != null && localMenuItems.contains(dialPadItem)) {
          dialPadItem.setVisible(!Preferences.getInstance().isDialpadHidden());
          localMenuItems.set(localMenuItems.indexOf(dialPadItem), dialPadItem);
          refreshMenuOnUi();
        }
      }

      if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
        CallsFragment callsFragment = (CallsFragment) getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG);

        if (callsFragment != null)
          callsFragment.refresh();
      }

      // Close the dial pad when nothing has been entered in it.
      Fragment dialPadFragment = null;

      if (getResources().getBoolean(R.bool.isTablet)) {
        FragmentManager localFragmentManager = getCommonDialogFragmentManager();

        if (localFragmentManager != null)
          dialPadFragment =  localFragmentManager.findFragmentByTag(DialPadFragment.TAG);
      } else
        dialPadFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

      // Only an empty dial pad is closed, so a number the user has started typing is never
      // discarded by a menu refresh.
      if (dialPadFragment != null && dialPadFragment instanceof DialPadFragment && ((DialPadFragment) dialPadFragment).getInputLength() == 0) {

        if (getResources().getBoolean(R.bool.isTablet))
          dismissCommonDialog();
        else {
          try {
            // popBackStack throws IllegalStateException once the activity state has been saved;
            // the empty dial pad is then left open instead of crashing the posted update.
            getSupportFragmentManager().popBackStack(DialPadFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
          } catch (IllegalStateException e) {
          }
        }
      }
    }
  }

  public boolean isDialpadEnabled() {
    ConfigDetailsBean configBean = getConfigDetails();

    if (configBean != null)
      return configBean.isDialpadDisplayEnabled();

    // With no config details the dial pad is treated as enabled.
    return true;
  }

  private void removeMenuItem(int menuID, boolean doRefresh) {
    DrawerItem item = loadSliderItem(this, menuID);
    ArrayList<DrawerItem> localMenuItems = menuItems;

    // Items match by equals, so a freshly loaded item finds the one already in the menu; only the
    // first match is removed.
    if (localMenuItems != null && localMenuItems.contains(item)) {
      localMenuItems.remove(item);
      refreshMenuOnUi();
    }
  }

  private void insertMenuItemBefore(int newMenuID, int referenceMenuID) {
    DrawerItem newItem = loadSliderItem(this, newMenuID);
    ArrayList<DrawerItem> localMenuItems = menuItems;

    // menuItems must already be loaded; a null list throws here. An item already in the menu is
    // not added twice.
    if (!localMenuItems.contains(newItem)) {

      // The VoIP item always starts unchecked when it is inserted.
      if (newMenuID == R.array.menu_usevoip)
        newItem.setChecked(false);

      DrawerItem ref = loadSliderItem(this, referenceMenuID);
      int pos = localMenuItems.indexOf(ref);

      // If the reference item is absent, nothing is inserted, though the menu is still refreshed.
      if (pos != -1)
        localMenuItems.add(pos, newItem);

      refreshMenuOnUi();
    }
  }

  public void refreshCurrentFragment() {
    ContactsFragment contactsFragment = (ContactsFragment) getSupportFragmentManager().findFragmentByTag(ContactsFragment.TAG);

    if (contactsFragment != null)
      contactsFragment.refreshContacts();
  }
  
  @Override
  public void getUiControls(View root) {
    drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
    menuToolbar = (Toolbar)findViewById(R.id.menu_tool_bar);
    contentToolbar = (Toolbar)findViewById(R.id.content_tool_bar);
    networkErrorBar = (RelativeLayout) findViewById(R.id.network_error_bar);
    sliderView = findViewById(R.id.slider);
    menuRecyclerView = (RecyclerView)findViewById(R.id.RecyclerView);
    callProgressBar = (ViewGroup) findViewById(R.id.call_progress_bar);

    menuIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
    AppHelper.tintDrawable(menuIcon, R.color.PrimaryText);
    
    menuToolbar.setBackgroundColor(ColorUtils.resolveColor(this, R.color.PrimaryBackground));
    menuToolbar.setNavigationIcon(menuIcon);
    contentToolbar.setBackgroundColor(ColorUtils.resolveColor(this, R.color.PrimaryBackground));
    // The content toolbar must be set as the action bar before getSupportActionBar is used, or
    // that call returns null.
    setSupportActionBar(contentToolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    callRoomView = (TextView)findViewById(R.id.callRoomId);
    callRoomView.setOnClickListener(this);
    callRoomView.setTextColor(ColorUtils.resolveColor(this, R.color.TertiaryBackground));
    joinRoomView = (TextView)findViewById(R.id.joinRoomId);
    joinRoomView.setOnClickListener(this);
    joinRoomView.setTextColor(ColorUtils.resolveColor(this, R.color.TertiaryBackground));
    roomsLayoutRoot = (RelativeLayout) findViewById(R.id.rooms_layout_root);
    noItemSelectedView = (TextView)findViewById(R.id.no_item_selected);
    noItemSelectedView.setTextColor(ColorUtils.resolveColor(this, R.color.DimmedText));
    noItemSelectedView.setBackgroundColor(ColorUtils.resolveColor(this, R.color.ContentBackground));
  }
  
  private void setupLayout(View root) {
    
    // A null root means there is no restored layout, so the landing page chosen by deployment is
    // shown first.
    if (root == null) {
      if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW)
        showPrimaryWebFragment(false);
      else if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
        showCallsFragment(null, null);
      }
      else if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
        showDialPad(null, null);
      }
      else {
        showHome();
      }
    }

    prepareLayout();
    
    if (getResources().getBoolean(R.bool.isTablet)) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      ViewGroup.LayoutParams params = sliderView.getLayoutParams();

      // Slider width as a share of screen width, e.g. 1200 px on a large tablet gives 400; 480 px
      // gives 288, 720 px gives 360 and 1080 px gives 464.
      if (AppHelper.isLargeTablet())
        params.width = displayMetrics.widthPixels / 3;
      else {
        if (displayMetrics.widthPixels < 600)
          params.width = (int) (displayMetrics.widthPixels * 0.6);
        else if (displayMetrics.widthPixels <= 800)
          params.width = (int) (displayMetrics.widthPixels * 0.5);
        else
          params.width = (int) (displayMetrics.widthPixels * 0.43);
      }

      sliderView.setLayoutParams(params);
    }

      initDrawerAndMenu();
    }

    private void initDrawerAndMenu() {
      menuRecyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      // The notification listener is added one second after setup rather than immediately.
      handler.postDelayed(this::registerNotificationListener, 1000);

      menuRecyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
      callProgressBar.setOnClickListener(this);


      postSetup();

      if (!AppHelper.isSyncDisabled())
        syncWithServer();

      drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {

          try {
            if (drawerAdapter != null) {
              // 360000 ms is a six-minute refresh delay while the drawer is open.
              Preferences.getInstance().setRefreshDelay(360000L);
              hideKeyboard();

              if (NotificationCenter.getInstance().getCount() > 0) {
                drawerAdapter.getNotificationHolder().setVisibility(View.VISIBLE);

                // The newest notification is the last in the list; the count check above keeps the
                // list from being read when it is empty.
                NotificationItem mostRecent = (NotificationItem) NotificationCenter.getInstance().getNotifications().get(NotificationCenter.getInstance().getNotifications().size() - 1);
                drawerAdapter.getNotificationHolder().bind(getApplicationContext(), mostRecent);
              } else
                drawerAdapter.getNotificationHolder().setVisibility(View.GONE);

              fetchPresence(10000L, false);

              if (!AppHelper.isSyncDisabled())
                syncWithServer();
              cancelUpdateCheck();

              updateRoomButtons();
              refreshMenuOnUi();
            }

          } catch (Exception e) {
            AppLogger.error("HomeScreenActivity", e.getMessage(), e);
          }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
          if (isContentFrameEmpty() && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);

            if (fragment != null)
              ((WebViewFragment) fragment).onMenuClosed();
          }

          // Scrolling back to the top means the menu opens at its first item next time.
          if (menuRecyclerView.getLayoutManager() != null)
            menuRecyclerView.getLayoutManager().scrollToPosition(0);

        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
      });

      updateNavigationIcon(true, null, -1);

      if (navigationClickListener == null)
        navigationClickListener = view -> HomeScreenActivity.this.toggleDrawer(view);

      menuToolbar.setNavigationOnClickListener(navigationClickListener);

      setOverflowButtonColor();
      initSlidingLayer();
    }

    private void registerNotificationListener() {
      NotificationCenter.getInstance().addListener(this);
    }

    private void toggleDrawer(View view) {
      if (drawerLayout.isDrawerOpen(GravityCompat.START))
        drawerLayout.closeDrawer(GravityCompat.START);
      else
        drawerLayout.openDrawer(GravityCompat.START);

    }

    private boolean isHiddenNotificationCode(int code) {
      // These codes are always hidden.
      if (code == 1005 ||
              code == 1006 ||
              code == 1007 ||
              code == 1009 ||
              code == 1013 ||
              code == 1014 ||
              code == 1015 ||
              code == 1034)
        return true;

      // Code 1025 is hidden only while notifications are suppressed in preferences.
      if (code == 1025 && Preferences.getInstance().isNotificationSuppressed())
        return true;

      ConfigDetailsBean detailsBean = getConfigDetails();

      if (detailsBean != null) {
        LinkBean bean = detailsBean.getLinkBean();

        // Code 1018 is hidden only when the config has a link bean whose type is not "direct";
        // without config details no further code is hidden.
        return code == 1018 && bean != null && !bean.getType().equals("direct");
      }

      return false;
    }


    private void syncWithServer() {
      ApiClient.getInstance().sync();
    }

    public void resetServerCallback() {
      // Clears the sync callback so the API client stops reporting to the previous receiver.
      ApiClient.getInstance().setCallback((retrofit2.Callback)null);
    }

    private void initSlidingLayer() {

      slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
      slidingLayer.setStickTo(-5);

      RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
      rlParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
      rlParams.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
      rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      slidingLayer.setLayoutParams(rlParams);

      notificationCancelView = (ImageView) findViewById(R.id.cancel);

      Drawable d = notificationCancelView.getDrawable();
      // mutate() gives this view its own drawable state, so the tint does not spread to other
      // users of the same image.
      if (d != null)
        AppHelper.tintDrawable(d.mutate(), R.color.TertiaryContentText);

      notificationCancelView.setOnClickListener(this);
      findViewById(R.id.notificationPanel).setOnClickListener(this);
      notificationText = (TextView) findViewById(R.id.notification);
      notificationCountText = (TextView) findViewById(R.id.notificationCount);
      TextView more = (TextView) findViewById(R.id.more);
      more.setOnClickListener(this);
      more.getPaint().setUnderlineText(true);
    }

    /**
     * Uses views found in initSlidingLayer, so it must not run before that setup.
     */
    public void showNotification(NotificationItem notification) {
      notificationText.setText(notification.getMessage());

      if (NotificationCenter.getInstance().getCount() > 0) {
        notificationCountText.setVisibility(View.VISIBLE);
        notificationCountText.setText(String.format(getString(R.string.notification_count), NotificationCenter.getInstance().getCount()));
      } else
        notificationCountText.setVisibility(View.GONE);

      // Only codes 1012 and 1018 can be dismissed with the cancel button.
      if (notification.getCode() == 1012 || notification.getCode() == 1018)
        notificationCancelView.setVisibility(View.VISIBLE);
      else
        notificationCancelView.setVisibility(View.GONE);

      HomeScreenActivity.this.forwardNotification(notification);
      HomeScreenActivity.this.updateBadges();
    }

    private int countFragments() {
      int noOfFragments = 0;

      // The fragment list can hold null entries, so only non-null fragments are counted.
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment != null)
          noOfFragments++;
      }

      return noOfFragments;
    }

    private boolean isAtRootScreen() {
      boolean result = false;
      DeploymentModel.TargetType landingPage = getLandingPage();
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

      int backstackCount = getSupportFragmentManager().getBackStackEntryCount();
      int fragmentCount = countFragments();

      // Any one of these means the user is on the first screen: one back-stack entry, one live
      // fragment, or an empty content frame.
      if (backstackCount == 1 ||
              fragmentCount == 1 ||
              isContentFrameEmpty())
        return true;

      // Past that point the landing page decides: messaging counts MainFragment as root, recent
      // calls counts the contact profile and call history screens as root, and every other case is
      // not root.
      if (fragment != null) {
        if (landingPage == DeploymentModel.TargetType.MESSAGING && fragment instanceof MainFragment)
          return true;
        else if (landingPage == DeploymentModel.TargetType.RECENT_CALLS && (fragment instanceof ContactProfileFragment ||
                fragment instanceof CallHistoryFragment)) {
          return true;
        }
      } else
        return false;

      return result;
    }

    private void updateBadges() {

      // Off the root screen the navigation icon is left as it is and no badge is drawn.
      if (!isAtRootScreen())
        return;

      // The icon is chosen in priority order: pending notifications, new voicemail, unread
      // messages on a web-view landing page, any voicemail, then the plain menu icon.
      Drawable d = null;

      if (NotificationCenter.getInstance().getCount() > 0) {
        AppLogger.info("HomeScreenActivity", "Updating the Hamburger Icon");
        d = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_notification);

        if (d != null) {
          // Layer indices 3, 1 and 0 are positions inside the drawer_with_notification layer list;
          // reordering that drawable changes which layer gets which tint.
          AppHelper.tintDrawable(((LayerDrawable) d).getDrawable(3), R.color.AppNotification);
          AppHelper.tintDrawable(((LayerDrawable) d).getDrawable(1), R.color.PrimaryBackground);
          AppHelper.tintDrawable(((LayerDrawable) d).getDrawable(0), R.color.PrimaryText);
        }
      } else if (Preferences.getInstance().getNewVoicemailCount() > 0) {
        AppLogger.info("HomeScreenActivity", "Updating the VM Hamburger Icon");
        d = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);

        if (d != null)
          AppHelper.tintDrawable(((LayerDrawable) d).getDrawable(0), R.color.PrimaryText);
      } else if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && AppHelper.isMessagingEnabled()
              && MessageStore.getInstance().getUnreadCount() > 0) {
        AppLogger.info("HomeScreenActivity", "Updating the Messages Hamburger Icon");
        d = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);

        if (d != null)
          AppHelper.tintDrawable(((LayerDrawable) d).getDrawable(0), R.color.PrimaryText);
      } else if (Preferences.getInstance().getVoicemailCount() > 0) {
        AppLogger.info("HomeScreenActivity", "Updating the VM Hamburger Icon");
        d = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);

        if (d != null)
          AppHelper.tintDrawable(((LayerDrawable) d).getDrawable(0), R.color.PrimaryText);
      } else if (menuIcon == null) {
        menuIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
        AppHelper.tintDrawable(menuIcon, R.color.PrimaryText);
      }

      menuToolbar.setNavigationIcon(d == null ? menuIcon : d);
      menuToolbar.setNavigationContentDescription(R.string.side_menu_icon);
    }

    public void forwardNotification(NotificationItem item) {

      // drawerAdapter is created in updateSliderMenu and must exist before notifications are
      // forwarded.
      if (drawerAdapter.getNotificationHolder() != null)
        drawerAdapter.getNotificationHolder().bind(this, item);
    }

    /**
     * Safe to call from any thread; the layer is only opened or closed on the UI thread.
     */
    public void requestSlidingLayerToggle() {

      (HomeScreenActivity.this).runOnUiThread(() -> HomeScreenActivity.this.toggleSlidingLayer());
    }

    private void toggleSlidingLayer() {
      if (slidingLayer.isOpened())
        slidingLayer.closeLayer(true);
      else
        slidingLayer.openLayer(true);
    }

    @Override
    public void applyContactSortSettings() {

      // Stored name order and sort choices apply only when the custom sort flag is set; each
      // defaults to first name when unset.
      if (PreferenceUtil.getBoolean("contactDisplaySortSettings", false)) {
        AppHelper.displayFirstNameFirst = PreferenceUtil.getBoolean("displayFirstNameFirst", true);
        AppHelper.sortByFirstName = PreferenceUtil.getBoolean("sortByFirstName", true);
      } else
        AppHelper.resetContactSortSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The hardware menu key is consumed so it opens no options menu.
      if (keyCode == KeyEvent.KEYCODE_MENU)
        return true;

      return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.main_menu, menu);
      initSearchMenu(menu);

      return true;
    }

  }
