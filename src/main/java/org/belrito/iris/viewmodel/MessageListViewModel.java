package org.belrito.iris.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.belrito.iris.listitems.ChatItem;
import org.belrito.iris.managers.MessageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of one conversation window. Each call reloads the list from {@link MessageStore}
 * and sets it on the same LiveData for that window id. Call on the main thread.
 */
public class MessageListViewModel extends ViewModel {

    private final Map<String, MutableLiveData<List<ChatItem>>> messages = new HashMap<>();

    public LiveData<List<ChatItem>> getMessages(String windowId) {
        MutableLiveData<List<ChatItem>> data = messages.get(windowId);
        if (data == null) {
            data = new MutableLiveData<>();
            messages.put(windowId, data);
        }
        data.setValue(new ArrayList<ChatItem>(MessageStore.getInstance().getMessages(windowId)));
        return data;
    }
}
