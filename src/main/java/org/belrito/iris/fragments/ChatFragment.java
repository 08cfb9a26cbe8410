package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import java.util.List;

/**
 * A new chat or an existing conversation. Arguments: getString(R.string.from_fab) (opened from
 * the floating button), "chat_type" (2 = chat, 4 = group), "members" (a Serializable list),
 * "shared_text" (prefills the input) and "conversation_id".
 */
public class ChatFragment extends Fragment {

    public static final String TAG = "ChatFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int chatType = args.getInt("chat_type", 2);
        List<?> members = (List<?>) args.getSerializable("members");
        String title = getString(chatType == 2 ? R.string.chat : R.string.group_chat);
        if (members != null) {
            title = title + " (" + members.size() + ")";
        }
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), title));
        EditText input = new EditText(inflater.getContext());
        input.setHint(R.string.chat_hint);
        if (savedInstanceState == null) {
            input.setText(args.getString("shared_text"));
        }
        root.addView(input);
        return root;
    }
}
