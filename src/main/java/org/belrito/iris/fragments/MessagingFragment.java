package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The messages list: one row per conversation (window id) with its latest stored message,
 * filtered by the search query, reloaded on every change of the store. Tapping a row opens the
 * conversation.
 */
public class MessagingFragment extends Fragment implements SearchableFragment {

    public static final String TAG = "MessagingFragment";

    private final List<MessageBean> conversations = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private String searchQuery;
    private boolean needsRefresh;
    private final ContentObserver storeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The "no conversations" row has no message behind it.
            if (position < conversations.size()) {
                ((HomeScreenActivity) getActivity()).openMessage(conversations.get(position));
            }
        });
        refresh();
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rows follow the store: every stored, read or deleted message reloads them.
        MessageStore.getInstance().registerObserver(TAG, storeObserver);
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        MessageStore.getInstance().unregisterObserver(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            refresh();
        }
    }

    /** Reloads the rows from the message store. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        Map<String, MessageBean> latest = new LinkedHashMap<>();
        for (MessageBean message : MessageStore.getInstance().getMessages()) {
            // Later messages of a window replace earlier ones, so each row shows the latest.
            latest.put(message.getWindowId(), message);
        }
        conversations.clear();
        List<String> rows = new ArrayList<>();
        for (MessageBean message : latest.values()) {
            String row = rowText(message);
            if (TextUtils.isEmpty(searchQuery) || row.toLowerCase(Locale.ROOT).contains(searchQuery.toLowerCase(Locale.ROOT))) {
                conversations.add(message);
                rows.add(row);
            }
        }
        adapter.clear();
        if (rows.isEmpty()) {
            rows.add(getString(R.string.screen_no_conversations));
        }
        adapter.addAll(rows);
    }

    private static String rowText(MessageBean message) {
        String party = message.isSender() ? message.getTo() : message.getFrom();
        int unread = MessageStore.getInstance().getUnreadCount(message.getWindowId());
        return (party != null ? party : "") + (unread > 0 ? " (" + unread + ")" : "") + "\n"
                + (message.getBody() != null ? message.getBody() : "");
    }

    /** While false (toolbar search expanded) the list does not react to taps. */
    public void setSearchActive(boolean active) {
        if (listView != null) {
            listView.setEnabled(active);
        }
    }

    /** Search mode keeps the filtered rows; leaving it shows all conversations again. */
    public void setSearchMode(boolean searchMode) {
        if (!searchMode && searchQuery != null) {
            setSearchQuery(null);
        }
    }

    /** Filters the rows by party and text. */
    public void setSearchQuery(String query) {
        searchQuery = query;
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        setSearchActive(enabled);
    }

    /** Drops the rows (sign-out). */
    public void cleanUp() {
        conversations.clear();
        searchQuery = null;
        if (adapter != null) {
            adapter.clear();
        }
    }

    /** Marks the list to reload the next time it is shown. */
    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /** Called after the store's read status of windowId changed; the row's unread count follows. */
    public void updateReadStatus(String windowId, int status) {
        refresh();
    }

    /** Clears the selected row (tablets, when the conversation beside the list closes). */
    public void refreshSelection(boolean clear) {
        if (listView != null && clear) {
            listView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    /** Drops the row of a deleted conversation. */
    public void removeConversation(String windowId) {
        for (int i = 0; i < conversations.size(); i++) {
            if (TextUtils.equals(conversations.get(i).getWindowId(), windowId)) {
                conversations.remove(i);
                adapter.remove(adapter.getItem(i));
                if (conversations.isEmpty()) {
                    adapter.add(getString(R.string.screen_no_conversations));
                }
                break;
            }
        }
    }
}
