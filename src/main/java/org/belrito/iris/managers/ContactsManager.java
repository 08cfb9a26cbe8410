/*
 * Reads the device's phone rows from the contacts provider on a background thread, groups them
 * into one Contact per contact id, and swaps in the whole list under the instance lock. Look-ups
 * and copies read that list under the same lock, so they see either the old list or the new one,
 * never one half built. Without READ_CONTACTS nothing loads and the previous list stays.
 */
package org.belrito.iris.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.contacts.Contact;


import org.belrito.iris.app.IrisApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's contacts (name and phone numbers), read from the contacts provider.
 */
public class ContactsManager {

    private static final String TAG = "ContactsManager";

    private static ContactsManager instance;

    /**
     * Replaced as a whole by each load rather than changed in place; empty until the first load
     * finishes.
     */
    private List<Contact> contacts = new ArrayList<>();

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    /** Reloads the device contacts on a worker thread (needs READ_CONTACTS). */
    public void loadContacts() {
        loadContacts(null);
    }

    /** Reloads the device contacts on a worker thread; then runs {@code done} (may be null) on the main thread. */
    public void loadContacts(Runnable done) {
        Context context = IrisApp.getInstance();
        // Without the permission neither the worker nor done runs, so a caller waiting on done
        // gets no callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "No contacts permission");
            return;
        }
        new Thread(() -> {
            List<Contact> loaded = query(context);
            // The swap locks the manager so it cannot overlap findContact or getContacts reading
            // the old list.
            synchronized (ContactsManager.this) {
                contacts = loaded;
            }
            Logger.d(TAG, "Loaded contacts: " + loaded.size());
            if (done != null) {
                // The worker thread has no looper, so done is posted to a main-looper Handler to
                // run on the main thread.
                new Handler(Looper.getMainLooper()).post(done);
            }
        }, TAG).start();
    }

    /** The device contacts loaded last. */
    public synchronized List<Contact> getContacts() {
        // A copy, so callers can iterate or change it without holding the lock.
        return new ArrayList<>(contacts);
    }

    /** The contact whose id, phone number, mobile or e-mail is the given value, or null. */
    public synchronized Contact findContact(String value) {
        if (value == null) {
            return null;
        }
        for (Contact c : contacts) {
            // The id must match exactly, the e-mail ignoring case, and numbers are compared
            // loosely by PhoneNumberUtils, so differently formatted forms of one number can match;
            // the first match in load order wins.
            if (value.equals(c.getId()) || value.equalsIgnoreCase(c.getEmail())
                    || samePhone(value, c.getPhoneNumber()) || samePhone(value, c.getMobile())) {
                return c;
            }
        }
        return null;
    }

    private static boolean samePhone(String a, String b) {
        // A contact without that number never matches; a is non-null, as findContact checks before
        // calling.
        return b != null && PhoneNumberUtils.compare(a, b);
    }

    private static List<Contact> query(Context context) {
        Map<String, Contact> byId = new LinkedHashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        // try-with-resources closes the cursor; a null cursor is handled by the loop condition and
        // yields an empty list.
        try (Cursor c = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            // The provider gives one row per phone number, so a contact with several numbers
            // arrives as several rows sharing one id.
            while (c != null && c.moveToNext()) {
                String id = c.getString(0);
                Contact contact = byId.get(id);
                if (contact == null) {
                    contact = new Contact();
                    contact.setId(id);
                    String name = c.getString(1);
                    if (name != null) {
                        // Splits at the last space: "Ana Maria Lopez" gives first name "Ana Maria"
                        // and last name "Lopez"; a name with no space, or only a leading one,
                        // becomes the first name with an empty last name.
                        int space = name.lastIndexOf(' ');
                        contact.setFirstName(space > 0 ? name.substring(0, space) : name);
                        contact.setLastName(space > 0 ? name.substring(space + 1) : "");
                    }
                    byId.put(id, contact);
                }
                String number = c.getString(2);
                // The first mobile number becomes the mobile; the first number of any other type
                // becomes the phone number, and a second mobile also lands there if it is still
                // empty. Further numbers are dropped.
                if (c.getInt(3) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && contact.getMobile() == null) {
                    contact.setMobile(number);
                } else if (contact.getPhoneNumber() == null) {
                    contact.setPhoneNumber(number);
                }
            }
        } catch (RuntimeException e) {
            // A provider failure is logged and the contacts read before it are still returned.
            Logger.error(TAG, "Contacts query failed", e);
        }
        // LinkedHashMap keeps the order in which contact ids first appeared.
        return new ArrayList<>(byId.values());
    }
}
