package org.belrito.iris.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrito.android.xsilibrary.model.XsiContact;

import java.util.HashMap;
import java.util.Map;

/**
 * The contact of a chat's other party, one LiveData per contact id. It delivers null while the
 * contact is not resolved.
 */
public class ContactViewModel extends ViewModel {

    private final Map<String, MutableLiveData<XsiContact>> contacts = new HashMap<>();

    public LiveData<XsiContact> getContact(String contactId) {
        MutableLiveData<XsiContact> data = contacts.get(contactId);
        if (data == null) {
            data = new MutableLiveData<>(null);
            contacts.put(contactId, data);
        }
        return data;
    }
}
