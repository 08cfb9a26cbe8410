// Stand-in for the maker's common library (not served by any registry): whether device contacts can be used.
package com.belrito.android.common.contacts;

import com.belrito.android.common.permissions.PermissionHelper;

public class ContactsSupport {

    /** Device contacts are supported when the app may read them. */
    public static boolean isSupported() {
        return PermissionHelper.hasContactsPermission();
    }
}
