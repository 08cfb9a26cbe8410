/*
 * Builds a list screen in code from the notification center's items in reverse order and returns
 * the code of the tapped item to the caller as its result.
 */
package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.access4.connect.android.R;

import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.managers.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the system notifications, newest first. Tapping one returns its code as the int extra
 * "id".
 */
public class SystemNotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.core_notifications_title);

        // The list is copied before reversing, so the notification center's own list keeps its
        // order.
        List<NotificationItem> items = new ArrayList<>(NotificationCenter.getInstance().getNotifications());
        java.util.Collections.reverse(items);
        List<String> texts = new ArrayList<>();
        for (NotificationItem item : items) {
            texts.add(item.getMessage());
        }

        // The empty-text view and the list share a FrameLayout; the list shows the empty view only
        // while texts has no entries.
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.core_no_notifications);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // items and texts share positions, so the row position indexes the reversed list
            // directly; with three notifications, position 0 is the last one in the center's list.
            setResult(RESULT_OK, new Intent().putExtra("id", items.get(position).getCode()));
            finish();
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(empty);
        root.addView(list);
        setContentView(root);
    }
}
