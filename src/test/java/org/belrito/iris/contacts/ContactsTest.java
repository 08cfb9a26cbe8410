/*
 * Drives the home screen activity through its contact screens under Robolectric: directory,
 * search, favorites, groups, sort settings, device contacts, profile screens and the chat profile
 * menu. setUp starts a backend and signs in, then resets the sort preferences and grants
 * READ_CONTACTS. It registers DeviceContacts under the contacts authority before building the
 * activity, so the activity's first contact load sees the one seeded row. The helpers poll with
 * waitFor, which idles the main looper between sleeps, and read the list in the content frame as
 * the String.valueOf of each adapter item. Tests then assert on those strings, on dialog text and
 * on back stack depth.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.managers.CallSettingsManager;
import org.belrito.iris.managers.ContactsManager;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendStandIn;

/** Directory, favorites, groups, device contacts and profiles, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The device's contacts provider: rows of (contact id, display name, number, type). */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Static and shared by every test: setUp clears and reseeds it, tests add or remove rows,
         * and LoginTest seeds it too. It is read at query time, so a change shows on the app's
         * next load. Each row needs one value per projection column, in the order id, display
         * name, number, type, or MatrixCursor.addRow rejects it.
         */
        public static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored, so every query returns all rows in
            // list order and any ordering on screen comes from the app.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are no-ops returning null or 0, so nothing the app inserts, updates or deletes
         * changes ROWS.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BackendStandIn backend;
    /**
     * Built fresh for each test in setUp and launched with the launcher intent.
     */
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        // Custom sort is turned off here, and the sort test turns it on later. The reset call,
        // repeated in tearDown, brings the app's sort settings back to the same state for each
        // test.
        PreferenceUtil.putBoolean("contactDisplaySortSettings", false);
        AppHelper.resetContactSortSettings();
        // Granted before the provider is registered and the activity is built, so the activity may
        // read device contacts as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts.ROWS.clear();
        DeviceContacts.ROWS.add(new Object[]{"8", "Zoe Young", "555-0108", ContactsContract.CommonDataKinds.Phone.TYPE_HOME});
        // Registering under ContactsContract.AUTHORITY routes resolver queries for contacts URIs
        // to DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The profile arrives asynchronously from the backend; tests may start only once the
        // session holds it.
        waitFor(() -> Session.getInstance().getUserProfile() != null);
    }

    @After
    public void tearDown() {
        AppHelper.resetContactSortSettings();
        backend.stop();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper after
     * each sleep so callbacks posted by background work run. The final assert evaluates the
     * condition once more, so a condition that becomes true on the last pass still succeeds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    /**
     * Whatever fragment currently sits in content_frame; null before anything has been placed
     * there.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Accepts a ListView or a ViewGroup with a ListView as a direct child; deeper levels are not
     * searched. Returns null when no direct child is a list.
     */
    private static ListView listOf(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) {
                return (ListView) group.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Labels come from each adapter item's String.valueOf, so the expected strings depend on the
     * items' toString. A list with no adapter yields an empty list.
     */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        ListView list = listOf(view);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** Waits until the content frame's list shows the rows given. */
    private void expectRows(String... expected) throws Exception {
        // content() is looked up again on every poll because navigation can replace the fragment
        // while waiting. The comparison is element by element, so the order of the rows is
        // asserted too.
        waitFor(() -> content() != null && content().getView() != null
                && rows(content().getView()).equals(Arrays.asList(expected)));
    }

    /**
     * Clicks with a null view and with the position as the id, then idles so the transaction or
     * dialog the click posts exists before the caller checks.
     */
    private static void tap(View view, int position) {
        ListView list = listOf(view);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog fragment's root view is cast to TextView. Tests match its lines joined by \n.
     */
    private String detailDialogText() throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment") != null);
        return ((TextView) activity.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment").getView())
                .getText().toString();
    }

    @Test
    public void drawerDirectoryListsAllAndATapShowsTheContact() throws Exception {
        activity.navigateTo(0, 1007, null, null);
        // With custom sort off, the four directory entries are expected in this order, first name
        // first.
        expectRows("Alice Archer", "Bob Baker", "Carol Clark", "Dave Adams");
        tap(content().getView(), 3);
        // The condition nests a wait: detailDialogText first waits for the dialog, then the outer
        // wait polls its text. Position 3 is the fourth row, so the dialog must show that
        // contact's name, second line and address.
        waitFor(() -> detailDialogText().contains("Dave Adams\nFinance\ndave@iris.test"));
    }

    @Test
    public void searchViewFeedsTheDirectoryAndAnEmptyQueryShowsAll() throws Exception {
        activity.showDirectoryScreen(null);
        expectRows("Alice Archer", "Bob Baker", "Carol Clark", "Dave Adams");
        // Both the change and the submit callbacks filter the list. The match is case-insensitive:
        // "ba" finds only the name containing "Baker", and "CAROL" finds the name starting with
        // "Carol".
        activity.onQueryTextChange("ba");
        expectRows("Bob Baker");
        activity.onQueryTextSubmit("CAROL");
        expectRows("Carol Clark");
        // An empty query restores the full list rather than showing nothing.
        activity.onQueryTextChange("");
        expectRows("Alice Archer", "Bob Baker", "Carol Clark", "Dave Adams");

        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        View query = toolbar.getMenu().findItem(R.id.action_search).getActionView()
                .findViewById(androidx.appcompat.R.id.search_src_text);
        // Calls the search field's focus listener directly with hasFocus true; the list in the
        // content frame must then be selected.
        query.getOnFocusChangeListener().onFocusChange(query, true);
        assertTrue(listOf(content().getView()).isSelected());
    }

    @Test
    public void favoritesAreTheUsersOwn() throws Exception {
        activity.navigateTo(0, 1005, null, null);
        // Only the signed-in user's two favorites are expected, not the whole directory.
        expectRows("Bob Baker", "Carol Clark");
    }

    @Test
    public void groupsOpenTheirMembersFromTheServerOrAGivenList() throws Exception {
        activity.navigateTo(0, 1006, null, null);
        expectRows("Sales team");
        // Tapping the only group replaces the content with GroupMemberFragment, whose members then
        // load asynchronously.
        tap(content().getView(), 0);
        assertTrue(content() instanceof GroupMemberFragment);
        expectRows("Carol Clark", "Dave Adams");

        GroupMember guest = new GroupMember();
        guest.setJid("erin@iris.test");
        guest.setFirstName("Erin");
        // A list given directly is shown without asking the server; a member with only a first
        // name shows as that name alone.
        activity.openGroupMemberList(new ArrayList<>(Arrays.asList(guest)), null);
        shadowOf(Looper.getMainLooper()).idle();
        expectRows("Erin");
    }

    @Test
    public void sortSettingsOrderAndNameTheListsOnlyWhenCustomSortIsOn() throws Exception {
        // These two preferences take no effect while contactDisplaySortSettings is false, as setUp
        // left it, so the first list keeps its plain order.
        PreferenceUtil.putBoolean("displayFirstNameFirst", false);
        PreferenceUtil.putBoolean("sortByFirstName", false);
        activity.applyContactSortSettings();
        activity.navigateTo(0, 1007, null, null);
        expectRows("Alice Archer", "Bob Baker", "Carol Clark", "Dave Adams");

        PreferenceUtil.putBoolean("contactDisplaySortSettings", true);
        activity.applyContactSortSettings();
        activity.showDirectoryScreen(null);
        // With custom sort on, names read "Last, First" and are ordered by last name, which puts
        // "Adams" before "Archer".
        expectRows("Adams, Dave", "Archer, Alice", "Baker, Bob", "Clark, Carol");
    }

    @Test
    public void contactsObserverReloadsDeviceContactsAndCompletesCallSettingsOnce() throws Exception {
        // A copy of the observers on Contacts.CONTENT_URI; the activity must have registered
        // exactly one.
        List<ContentObserver> observers = new ArrayList<>(shadowOf(activity.getContentResolver())
                .getContentObservers(ContactsContract.Contacts.CONTENT_URI));
        assertEquals(1, observers.size());
        DeviceContacts.ROWS.add(new Object[]{"7", "Erin Evans", "555-0107", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        // dispatchChange calls the observer directly rather than through the resolver. The reload
        // must then find the new row by its number and split its display name so that the last
        // name is "Evans".
        observers.get(0).dispatchChange(false, Uri.parse("content://com.android.contacts"));
        waitFor(() -> ContactsManager.getInstance().findContact("555-0107") != null);
        assertEquals("Evans", ContactsManager.getInstance().findContact("555-0107").getLastName());

        // the start's call settings completion routed the launch intent once: later ones route nothing
        MessageBean message = new MessageBean();
        // A saved message for msgId "c1": routing it would add MainFragment, which gives the check
        // below something to observe.
        message.setMsgId("c1");
        message.setFrom("bob@iris.test");
        message.setTo("alice@iris.test");
        message.setType("chat");
        IrisApp.getInstance().getDatabase().saveMessage(message);
        // Both fields are private and read by reflection. The wait passes once the activity's
        // contactsObserver is no longer in the CallSettingsManager's observer list.
        Object observer = ReflectionHelpers.getField(activity, "contactsObserver");
        List<?> registered = ReflectionHelpers.getField(ReflectionHelpers.getField(CallSettingsManager.getInstance(), "observers"), "observers");
        waitFor(() -> !registered.contains(observer));
        activity.setIntent(new Intent().putExtra("msgId", "c1"));
        CallSettingsManager manager = CallSettingsManager.getInstance();
        manager.send(manager.createRequest(CallSettingsManager.REQUEST_RELOAD));
        // The expected result is an absence, which no condition can wait for, so a fixed sleep and
        // an idle give any routing time to happen first.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("MainFragment"));
    }

    @Test
    public void settingsListDeviceContactsRefreshOnResult1020AndOpenNativeDetails() throws Exception {
        // Only the seeded device row is shown at first.
        activity.navigateTo(0, 1015, null, null);
        expectRows("Zoe Young");
        DeviceContacts.ROWS.add(new Object[]{"7", "Erin Evans", "555-0107", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        Intent edit = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(edit, 1020);
        // A result for request code 1020 reloads the list. The provider returns the seeded row
        // first and the new one second, yet the list shows "Erin Evans" before "Zoe Young", so the
        // ordering is the app's own.
        shadowOf(activity).receiveResult(edit, HomeScreenActivity.RESULT_OK, null);
        expectRows("Erin Evans", "Zoe Young");
        // Index 1 is the row added above, since the seeded row sits at index 0.
        // refreshCurrentFragment then must drop it from the list.
        DeviceContacts.ROWS.remove(1);
        activity.refreshCurrentFragment();
        expectRows("Zoe Young");

        tap(content().getView(), 0);
        assertTrue(detailDialogText().contains("Zoe Young\n555-0108"));
    }

    @Test
    public void contactDetailsGoToOwnProfileDialogOrCommonDialogAndProfileScreensKeepOneEntry() throws Exception {
        Bundle own = new Bundle();
        // Differs from the signed-in address only in letter case, yet must open the user's own
        // UserProfileFragment in the content frame.
        own.putString("contactId", "ALICE@iris.test");
        activity.openContactDetails(own);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof UserProfileFragment);
        assertTrue(((TextView) content().getView()).getText().toString().contains("Alice Archer\nalice@iris.test"));

        Bundle bob = new Bundle();
        bob.putString("contactId", "bob@iris.test");
        // With contentView set, another user's profile opens in the common dialog's fragment
        // manager. That manager may be null until the dialog exists, hence the null check.
        bob.putBoolean("contentView", true);
        activity.openContactDetails(bob);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.getCommonDialogFragmentManager() != null
                && activity.getCommonDialogFragmentManager().findFragmentByTag(ContactProfileFragment.TAG) != null);
        Fragment profile = activity.getCommonDialogFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        waitFor(() -> ((TextView) profile.getView()).getText().toString().contains("Bob Baker\nSupport"));

        Bundle zoe = new Bundle();
        zoe.putString("contactId", "8");
        zoe.putBoolean("contentView", true);
        // The id "8" matches the device contact's id column. The call writes fragmentId 2011 and
        // nativeContact true into the bundle passed in, which the asserts read back.
        activity.openContactProfileLater(zoe);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2011, zoe.getInt("fragmentId"));
        assertTrue(zoe.getBoolean("nativeContact"));
        activity.dismissCommonDialog();
        shadowOf(Looper.getMainLooper()).idle();

        // Shows the profile and the native details screens twice each, alternately. Each one
        // replaces the previous entry, so the stack ends just one entry deeper, and the native
        // details end up as CallHistoryFragment.
        int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
        activity.showContactProfileScreen(bob, null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.showNativeContactDetails(zoe, null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.showContactProfileScreen(bob, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof ContactProfileFragment);
        assertEquals(depth + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.showNativeContactDetails(zoe, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof CallHistoryFragment);
        assertEquals(depth + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void chatProfileMenuShowsTheOtherParty() throws Exception {
        MessageBean message = new MessageBean();
        message.setMsgId("c2");
        message.setFrom("bob@iris.test");
        message.setTo("alice@iris.test");
        message.setType("chat");
        // Opening the message adds MainFragment, whose child fragment manager holds the chat
        // window under the tag "ChatFragment2".
        activity.openMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        Fragment window = chat.getChildFragmentManager().findFragmentByTag("ChatFragment2");
        window.onOptionsItemSelected(new RoboMenuItem(R.id.view_profile));
        shadowOf(Looper.getMainLooper()).idle();
        // The view_profile item shows the sender's details, the other party, not the signed-in
        // user's.
        waitFor(() -> detailDialogText().contains("Bob Baker\nSupport\nbob@iris.test"));
    }
}
