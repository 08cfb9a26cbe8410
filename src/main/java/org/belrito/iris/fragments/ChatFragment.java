/*
 * Builds a chat composer from its arguments: a title with the member count, an input prefilled
 * with shared text, and a send button. send turns the typed text into a MessageBean addressed to
 * the conversation id, the first member, or a new random group id. It hands the message to
 * ApiClient.sendMessage, clears the input and asks HomeScreenActivity to open the message. The
 * members list read in onCreateView is captured by the click listener.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.contacts.Contact;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A new chat or an existing conversation. Arguments: getString(R.string.from_fab) (opened from
 * the floating button), "chat_type" (2 = chat, 4 = group), "members" (a Serializable list),
 * "shared_text" (prefills the input) and "conversation_id". Send delivers the text to the
 * conversation, or to the members (a chat to the first one, a group message to all), and opens
 * the conversation.
 */
public class ChatFragment extends Fragment {

    public static final String TAG = "ChatFragment";

    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A missing "chat_type" means 2, a one-to-one chat. Any other value gets the group title
        // here and the "groupalias" type when sending.
        int chatType = args.getInt("chat_type", 2);
        List<?> members = (List<?>) args.getSerializable("members");
        String title = getString(chatType == 2 ? R.string.chat : R.string.group_chat);
        if (members != null) {
            title = title + " (" + members.size() + ")";
        }
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), title));
        input = new EditText(inflater.getContext());
        input.setId(R.id.messageComposeEdtText);
        input.setHint(R.string.chat_hint);
        // The id set above lets the framework save and restore the typed text on recreation. So
        // the shared text goes in only on first creation and never overwrites what the user typed.
        if (savedInstanceState == null) {
            input.setText(args.getString("shared_text"));
        }
        root.addView(input);
        Button send = new Button(inflater.getContext());
        send.setId(R.id.sendMessage);
        send.setText(R.string.chat_send);
        send.setOnClickListener(v -> send(args, chatType, members));
        root.addView(send);
        return root;
    }

    private void send(Bundle args, int chatType, List<?> members) {
        String text = input.getText().toString();
        String conversationId = args.getString("conversation_id");
        // Sending stops silently when the text is blank, e.g. "   ", or when there is neither a
        // conversation id nor any member to address.
        if (text.trim().isEmpty() || (conversationId == null && (members == null || members.isEmpty()))) {
            return;
        }
        MessageBean message = new MessageBean();
        message.setType(chatType == 2 ? "chat" : "groupalias");
        if (conversationId != null) {
            message.setTo(conversationId);
        } else if (chatType == 2) {
            message.setTo(idOf(members.get(0)));
        } else {
            ArrayList<JID> jids = new ArrayList<>();
            for (Object member : members) {
                jids.add(new JID(idOf(member)));
            }
            message.setMembers(jids);
            // A new group has no id yet, so a random UUID becomes its address. Through the next
            // two lines it also becomes the window and contact id.
            message.setTo(UUID.randomUUID().toString());
        }
        // Window and contact id copy the recipient, whichever of the three branches set it.
        message.setWindowId(message.getTo());
        message.setContactId(message.getTo());
        message.setFrom(ApiClient.getInstance().getUserJid());
        message.setIsSender(true);
        message.setBody(text);
        message.setLang(AppHelper.getLanguage());
        // Each send gets a fresh random message id, so sending the same text twice gives two
        // distinct messages.
        message.setMsgId(UUID.randomUUID().toString());
        message.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(message);
        ApiClient.getInstance().sendMessage(request);
        input.setText("");
        ((HomeScreenActivity) getActivity()).openMessage(message);
    }

    /** A member is a contact (its id) or a plain id. */
    private static String idOf(Object member) {
        return member instanceof Contact && !TextUtils.isEmpty(((Contact) member).getId())
                ? ((Contact) member).getId() : String.valueOf(member);
    }
}
