package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.CommonActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.datamodel.db.GroupInfo;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ConversationFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.NotificationFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.manager.Session;
import org.belrito.iris.manager.VoicemailManager;
import org.belrito.iris.scf.ScfNotificationManager;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.UserAccess;

/**
 * Home screen that hosts the drawer and routes navigation requests either to the phone back stack
 * or to the tablet split view and common dialog.
 */
public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SearchView.OnQueryTextListener,
        CommonActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.ItemClickListener,
        ActivityListener {

    MenuItem menuItem;
    private Dialog dialog;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private DrawerAdapter menuAdapter;

    private String deepLinkTarget;
    private CheckedChangeListener checkedChangeListener;

    /**
     * Bound to the looper of the thread that constructs the activity.
     */
    private Handler handler = new Handler();

    /**
     * Builds the drawer list from a typed array of item resources. Items are filtered by tab-bar
     * mode, landing page and feature flags, and group headers are dropped when no member of their
     * group survives. A header item with id 0 goes at index 0. If anything throws, the items
     * collected so far come back, possibly without that header, and the array is still recycled.
     */
    private ArrayList<DrawerItem> loadSliderItems(Context context, int listId) {
        Resources res = context.getResources();
        TypedArray array = res.obtainTypedArray(listId);

        ArrayList<DrawerItem> list = new ArrayList<>();
        try {
            DrawerItem item = null;
            HashMap<Integer, ArrayList<DrawerItem>> menuItemList = new HashMap<>();
            for (int index = 0; index < array.length(); index++) {
                TypedValue typedValue = new TypedValue();
                array.getValue(index, typedValue);
                // loadSliderItem returns null when an entry can't be read. The next getId then
                // throws, and the catch below ends the whole loop with a partial list.
                item = loadSliderItem(context, typedValue.resourceId);

                if (AppHelper.isTabBarEnabled()) {
                    // With the tab bar on, only items whose id is above this
                    // landing-page-dependent threshold are kept, plus directory, dialpad and the
                    // second divider. Skipped items also bypass the grouping step, so they never
                    // count toward a group.
                    int menuValue = getLandingPage() == DeploymentModel.TargetType.WEB_VIEW ? R.integer.menu_divider_id_2 : getLandingPage() == DeploymentModel.TargetType.DIAL_PAD ?
                            R.integer.menu_dialpad_id : R.integer.menu_call_history_id;
                    if (item.getId() > res.getInteger(menuValue)
                            || item.getId() == res.getInteger(R.integer.menu_directory_id)
                            || item.getId() == res.getInteger(R.integer.menu_dialpad_id)
                            || item.getId() == res.getInteger(R.integer.menu_divider_id_2)) {
                        list.add(item);
                    } else {
                        continue;
                    }
                } else {
                    list.add(item);
                }

                // Feature filtering runs after the item was added, by removing it again. A removed
                // item is still seen by the grouping step below, which then records it as absent.
                if (item.getId() == getResources().getInteger(R.integer.menu_favorites_id) && !UserAccess.getInstance().isContactsEnabled()) {
                    list.remove(item);
                } else if (item.getId() == getResources().getInteger(R.integer.menu_groups_id) && !UserAccess.getInstance().isContactsEnabled()) {
                    list.remove(item);
                } else if (item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                    if (!AppHelper.isVoipEnabled()) {
                        Logger.debug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
                        list.remove(item);
                    } else {
                        ConfigDetailsBean detailsModel = AppHelper.getConfigDetails();
                        boolean isVoipOnly = false;
                        if (detailsModel != null) {
                            // The use-VoIP toggle survives only when config details exist,
                            // VoIP-only calling mode is unsupported, and VoIP calling is enabled.
                            // With null config details it is always removed.
                            if (!detailsModel.isOnlyVoIPCallingModeSupported() && detailsModel.isCallVoipEnabled()) {
                                isVoipOnly = true;
                            }
                        }

                        if (!isVoipOnly) {
                            Logger.debug("HomeScreenActivity", "VOIP is the only dialing options, So removed the use-voip UI");
                            list.remove(item);
                        }

                        // The checked state is set even when the item was just removed from the
                        // list.
                        boolean checkVOIPModeStatus = Preferences.getInstance().isVoipPreferred()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        Logger.debug("HomeScreenActivity", "Outgoing Call Option :" + checkVOIPModeStatus);
                        item.setChecked(checkVOIPModeStatus);
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_dialpad_id)) {
                    // The dialpad entry is hidden when the feature is off or the dialpad is the
                    // landing page. Otherwise it stays listed but is greyed out when the user
                    // preference disables it.
                    if (!isDialpadEnabled() || getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                        list.remove(item);
                    } else {
                        item.setEnabled(!Preferences.getInstance().isDialpadDisabled());
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_voicemail)) {
                    if (!AppHelper.isVoicemailEnabled()) {
                        list.remove(item);
                    } else {
                        // Voicemail stays listed but is enabled only while there is voicemail.
                        item.setEnabled(VoicemailManager.getInstance().hasVoicemail(this));
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_message_id)
                        || item.getId() == getResources().getInteger(R.integer.menu_divider_id_1)) {
                    // The message item and the first divider are removed together under the same
                    // condition.
                    if (!AppHelper.isMessagingEnabled() || getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
                        list.remove(item);
                    }
                } else if (item.getId() == res.getInteger(R.integer.menu_call_history_id)) {
                    if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS || !AppHelper.isCallHistoryEnabled()) {
                        list.remove(item);
                    }
                } else if (item.getId() == res.getInteger(R.integer.menu_help_id)) {
                    if (TextUtils.isEmpty(getString(R.string.helpURL))) {
                        list.remove(item);
                    }
                }
                // Group id 0 means ungrouped. A group's list is created even when its first member
                // was filtered out, so groups with no visible members still show up as empty
                // entries.
                if (item.getGroupId() != 0) {
                    ArrayList<DrawerItem> menu = menuItemList.get(item.getGroupId());
                    if (menu == null) {
                        menu = new ArrayList<>();
                        if (list.contains(item)) {
                            menu.add(item);
                        }
                        menuItemList.put(item.getGroupId(), menu);
                    } else {
                        if (list.contains(item)) {
                            menu.add(item);
                        }
                    }
                }
            }

            Set<Integer> menudKeySet = menuItemList.keySet();
            for (Integer key : menudKeySet) {
                ArrayList<DrawerItem> menu = menuItemList.get(key);
                if (menu == null || menu.size() == 0) {
                    // The group key doubles as the header's id. Removal matches against a
                    // DrawerItem built from that key with no title or icon.
                    list.remove(new DrawerItem(key, 0, 0));
                }
            }

            // Inserted after the group cleanup, and grouping only ever uses ids other than 0, so
            // this header is never removed.
            list.add(0, new DrawerItem(0, 0, 0));
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            array.recycle();
        }
        return list;
    }

    /**
     * Each drawer entry is its own typed array whose slot indices come from integer resources. The
     * hint and group slots are optional and read only when the array has more than three or four
     * entries. The group slot holds a reference to an integer resource, which is resolved to its
     * value. Returns null if reading fails.
     */
    private DrawerItem loadSliderItem(Context context, int itemId) {
        Resources res = context.getResources();
        TypedArray array = res.obtainTypedArray(itemId);
        DrawerItem item = null;
        try {
            int id = array.getInt(res.getInteger(R.integer.actionId), 0);
            int title = array.getResourceId(res.getInteger(R.integer.string), 0);
            int icon = array.getResourceId(res.getInteger(R.integer.drawable), 0);
            item = new DrawerItem(id, title, icon);

            if (array.length() > 3) {
                item.setHint(array.getResourceId(res.getInteger(R.integer.actionHint), 0));
            }

            if (array.length() > 4) {
                item.setGroupId(res.getInteger(array.getResourceId(res.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            array.recycle();
        }
        return item;
    }

    /**
     * On a tablet whose landing page is not messaging, this goes to the split view instead. With
     * no split view yet, or one holding the messaging fragment, the bundle is wrapped under
     * "details" with fragment id 2008. A bundle without a fragment id gets 2009 in place. A bundle
     * that already carries an id falls through to the MainFragment path below. On tablets the
     * bundle must not be null.
     */
    public void showHomeFragment(Bundle bundle, FragmentManager fragmentManager) {
        if (getResources().getBoolean(R.bool.isTablet) && getLandingPage() != DeploymentModel.TargetType.MESSAGING) {
            SplitViewFragment splitViewFragment = (SplitViewFragment)
                    getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (splitViewFragment == null || splitViewFragment.containsFragment(MessagingFragment.TAG)) {
                Bundle args = new Bundle();
                args.putBundle("details", bundle);
                args.putInt("fragmentId", 2008);
                showSplitView(args);
                return;
            } else if (bundle.getInt("fragmentId", -1) == -1) {
                bundle.putInt("fragmentId", 2009);
                showSplitView(bundle);
                return;
            }
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        MessagingFragment messagingFragment = (MessagingFragment) fragmentManager.findFragmentByTag(MessagingFragment.TAG);
        if (messagingFragment != null) {
            messagingFragment.setNeedsRefresh(true);
        }
        // Drops any earlier MainFragment and everything above it, so at most one MainFragment
        // entry stays on the stack.
        fragmentManager.popBackStack(MainFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(bundle);
        // The pops are queued before this transaction commits, so they run before the replace. The
        // phone back stack is left with the home entries plus the new MainFragment.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            popToHomeFragment();
        }
        transaction.replace(R.id.content_frame, fragment, MainFragment.TAG);
        transaction.addToBackStack(MainFragment.TAG);
        // May run after onSaveInstanceState, in which case this transaction is not kept if the
        // activity is restored.
        transaction.commitAllowingStateLoss();
        if (getResources().getBoolean(R.bool.isTablet)) {
            // showMessage sets remove_view only on tablets. There the open common dialog is closed
            // once the message is shown.
            if (bundle.getBoolean("remove_view", false)) {
                CommonDialogFragment commonDialogFragment = (CommonDialogFragment)
                        getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (commonDialogFragment != null) {
                    commonDialogFragment.dismiss();
                }
            }
        }
    }

    /**
     * Keeps only back-stack entries named for the landing-page fragment or for MessagingFragment
     * and pops the rest. A landing type outside the four listed cases leaves homeTag null, so then
     * only messaging entries survive. Every entry needs a name, since a null name throws here.
     */
    public void popToHomeFragment() {
        DeploymentModel.TargetType targetType = getLandingPage();
        String homeTag = null;
        switch (targetType) {
            case MESSAGING:
                homeTag = MessagingFragment.TAG;
                break;
            case WEB_VIEW:
                homeTag = WebViewFragment.TAG;
                break;
            case RECENT_CALLS:
                homeTag = CallsFragment.TAG;
                break;
            case DIAL_PAD:
                homeTag = DialPadFragment.TAG;
        }
        // popBackStack by name is asynchronous, so the count and the indices stay fixed while this
        // loop runs. Each inclusive pop removes the most recent entry with that name and
        // everything above it.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (!entry.getName().equalsIgnoreCase(homeTag) && !entry.getName().equalsIgnoreCase(MessagingFragment.TAG)) {
                getSupportFragmentManager().popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void openMessage(MessageBean messageBean) {
        showMessage(messageBean, false, 0);
    }

    public void openMessageWithMode(MessageBean messageBean, int launchMode) {
        showMessage(messageBean, false, launchMode);
    }

    /**
     * queryString carries the current deep-link target, which may be null. openMessage passes
     * launch mode 0.
     */
    public void showMessage(MessageBean message, boolean shouldJoin, int launchMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", message);
        bundle.putString("queryString", deepLinkTarget);
        bundle.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        bundle.putInt("launch_mode", launchMode);
        if (shouldJoin) {
            bundle.putString("actionString", "join");
        }
        showHomeFragment(bundle, null);
    }

    /**
     * Members are stored only when the list is non-empty. The list object must implement
     * Serializable, or the cast throws ClassCastException.
     */
    public void openChatWithShareText(boolean fromFab, List<?> members, int chatType, String shareText) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        if (fromFab) {
            bundle.putBoolean(getString(R.string.from_fab), fromFab);
        }
        bundle.putInt("chat_type", chatType);
        if (members != null && members.size() > 0) {
            bundle.putSerializable("members", (Serializable) members);
        }
        bundle.putString("shared_text", shareText);

        chatFragment.setArguments(bundle);
        getFragmentNavigator().showFragment(chatFragment, ChatFragment.TAG);
    }

    public void openConversation(boolean fromFab, int conversationType, String conversationId) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        if (fromFab) {
            bundle.putBoolean(getString(R.string.from_fab), fromFab);
        }
        bundle.putInt("chat_type", conversationType);
        bundle.putString("conversation_id", conversationId);

        chatFragment.setArguments(bundle);
        getFragmentNavigator().showFragment(chatFragment, ChatFragment.TAG);
    }

    public void openNewChatWindow(boolean isFabMenu, List<?> members, int chatType) {
        Logger.info("HomeScreenActivity", "Launching new chat window without share text");
        // toolbar must already be set up here, or this throws.
        toolbar.collapseActionView();
        openChatWithShareText(isFabMenu, members, chatType, null);
    }

    /**
     * Does nothing without a current user. Falls back to the user id when the IMP id is empty.
     */
    public void openUserProfile() {
        if (Session.getInstance().getCurrentUser() != null) {
            Logger.info("HomeScreenActivity", "Launching User Profile Screen");
            UserProfileFragment fragment = new UserProfileFragment();
            Bundle bundle = new Bundle();
            String contactId = Session.getInstance().getCurrentUser().getImpId();
            bundle.putString("contactId", TextUtils.isEmpty(contactId) ? Session.getInstance().getCurrentUser().getUserId()
                    : contactId);
            fragment.setArguments(bundle);
            getFragmentNavigator().showFragment(fragment, UserProfileFragment.TAG);
        }
    }

    private void showConversationFragment() {
        if (AppHelper.isConversationEnabled() && AppHelper.isImEnabled()) {
            ConversationFragment fragment = new ConversationFragment();
            getFragmentNavigator().showFragment(fragment, ConversationFragment.TAG);
        }
    }

    private void showNotificationFragment() {
        NotificationFragment fragment = new NotificationFragment();
        getFragmentNavigator().showFragment(fragment, NotificationFragment.TAG);
    }

    /**
     * getLoggedInUserId must not be null. Opening one's own contact goes to the user profile
     * instead. With contentView, the contact shows as common dialog 2010 unless the landing page
     * is recent calls, where it replaces the content frame. Otherwise a contact detail dialog is
     * used.
     */
    public void openContactDetails(Bundle bundle) {
        if (bundle != null) {
            if (ApiClient.getInstance().getLoggedInUserId().equalsIgnoreCase(bundle.getString("contactId"))) {
                openUserProfile();
            } else {
                bundle.putBoolean("nativeContact", false);
                if (bundle.getBoolean("contentView", false)) {
                    if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS) {
                        bundle.putInt("fragmentId", 2010);
                        showCommonDialog(bundle);
                    } else {
                        showContactProfileScreen(bundle, null);
                    }
                } else {
                    showContactDetailDialog(bundle);
                }
            }
        }
    }

    /**
     * Defers to a later pass of the handler's looper. The same bundle object is captured and
     * changed when the post runs.
     */
    public void openContactProfileLater(Bundle bundle) {
        handler.post(() -> openContactProfile(bundle));
    }

    /**
     * Mirrors openContactDetails for native contacts, using common dialog 2011 or
     * CallHistoryFragment. A null bundle does nothing.
     */
    private void openContactProfile(Bundle bundle) {
        Logger.info("HomeScreenActivity", "Launching Contact Profile Screen");
        if (bundle != null) {
            bundle.putBoolean("nativeContact", true);
            if (bundle.getBoolean("contentView", false)) {
                if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS) {
                    bundle.putInt("fragmentId", 2011);
                    showCommonDialog(bundle);
                } else {
                    showNativeContactDetails(bundle, null);
                }
            } else {
                showContactDetailDialog(bundle);
            }
        }
    }

    private void showContactDetailDialog(Bundle bundle) {
        Logger.info("HomeScreenActivity", "Launching Contact Profile Screen");
        ContactDetailDialogFragment fragment = new ContactDetailDialogFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, "ContactDetailDialogFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Popping both the profile and the call-history entries first keeps at most one of either on
     * this stack. Neither ends up stacked on the other.
     */
    public void showContactProfileScreen(Bundle bundle, FragmentManager contentFrameFragmentManager) {
        if (bundle != null) {
            if (contentFrameFragmentManager == null) {
                contentFrameFragmentManager = getSupportFragmentManager();
            }
            // popBackStack throws IllegalStateException once state has been saved. The pop is then
            // skipped, and the replace still commits with state loss allowed.
            try {
                contentFrameFragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                contentFrameFragmentManager.popBackStack(CallHistoryFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
            Logger.info("HomeScreenActivity", "Launching Contact Profile Screen");
            ContactProfileFragment fragment = new ContactProfileFragment();
            fragment.setArguments(bundle);
            FragmentTransaction transaction = contentFrameFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.content_frame, fragment, ContactProfileFragment.TAG);
            transaction.addToBackStack(ContactProfileFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the contact details screen for native contacts.
     */
    public void showNativeContactDetails(Bundle bundle, FragmentManager contentFrameFragmentManager) {
        if (contentFrameFragmentManager == null) {
            contentFrameFragmentManager = getSupportFragmentManager();
        }
        // Same two pops as showContactProfileScreen, in the opposite order; both are inclusive, so
        // the result is the same single entry.
        try {
            contentFrameFragmentManager.popBackStack(CallHistoryFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            contentFrameFragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
        }
        Logger.info("HomeScreenActivity", "Launching Contact Details Screen for Native contacts");
        CallHistoryFragment fragment = new CallHistoryFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = contentFrameFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, CallHistoryFragment.TAG);
        transaction.addToBackStack(CallHistoryFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * To Show common dialog
     */
    public void showCommonDialog(Bundle argument) {
        // An open dialog is never updated in place. It is dismissed and the call repeats, and the
        // repeat finds it not showing and adds a fresh fragment under the same tag.
        CommonDialogFragment fragment = (CommonDialogFragment)
                getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            Logger.info("HomeScreenActivity", "Launching MainDialogFragment");
            fragment = new CommonDialogFragment();
            fragment.setArguments(argument);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(fragment, "CommonDialogFragment");
            transaction.commitAllowingStateLoss();
        } else {
            if (fragment.getDialog() != null && fragment.getDialog().isShowing()) {
                fragment.getDialog().dismiss();
                showCommonDialog(argument);
            } else {
                fragment.updateArguments(argument);
            }
        }
    }

    public void dismissCommonDialog() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment)
                getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    /**
     * Null when no common dialog fragment is attached.
     */
    public FragmentManager getCommonDialogFragmentManager() {
        CommonDialogFragment fragment = (CommonDialogFragment)
                getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (fragment != null) {
            return fragment.getChildFragmentManager();
        } else {
            return null;
        }
    }

    /**
     * Null on phones, with a messaging landing page, or before the split view fragment exists.
     */
    private FragmentManager getSplitViewFragmentManager() {
        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment fragment = (SplitViewFragment)
                    getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (fragment != null) {
                return fragment.getChildFragmentManager();
            }
        }
        return null;
    }

    public void openGroupMemberFromGroup(FragmentManager contentFrameFragmentManager, GroupInfo groupInfo) {
        Logger.info("HomeScreenActivity", "Launching Group Member from group data");
        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setGroup(groupInfo);

        FragmentTransaction transaction;
        // Slide animations apply only when the activity's own manager is used. Passing a child
        // manager gives an unanimated change, unlike openGroupMemberList.
        if (contentFrameFragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            transaction = contentFrameFragmentManager.beginTransaction();
        }
        transaction.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
        transaction.addToBackStack(GroupMemberFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens the group member list.
     */
    public void openGroupMemberList(ArrayList<GroupMember> groupMemberList, FragmentManager contentFrameFragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Group Member from Member List");
        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setMembers(groupMemberList);

        FragmentTransaction transaction;
        if (contentFrameFragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = contentFrameFragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
        transaction.addToBackStack(GroupMemberFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void openHubScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Hub Screen");
        HubFragment fragment = new HubFragment();
        FragmentTransaction transaction = fragmentManager == null ? getSupportFragmentManager().beginTransaction()
                : fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, HubFragment.TAG);
        transaction.addToBackStack(HubFragment.TAG);
        transaction.commitAllowingStateLoss();
        makeContentNotAccessible();
    }

    public void openScfNotifications(FragmentManager fromFragment) {
        Logger.info("HomeScreenActivity", "Launching SCF Notification Screen");
        ScfNotificationManager.getInstance().showNotifications("", fromFragment);
    }

    public void openDialingService(FragmentManager contentFrameFragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
        FragmentTransaction transaction = contentFrameFragmentManager == null ? getSupportFragmentManager().beginTransaction()
                : contentFrameFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, dialingServiceFragment, DialingServiceFragment.TAG);
        transaction.addToBackStack(DialingServiceFragment.TAG);
        transaction.commitAllowingStateLoss();
    }
}
