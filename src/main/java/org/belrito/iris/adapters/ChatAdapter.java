/*
 * Binds chat items to one of two row layouts, chosen by whether the item is a MessageBean sent by
 * this user. Binding sets the body with search matches highlighted, an author line where the
 * layout has one, and a failure mark where the layout has one. One click listener receives taps on
 * the row, the profile picture and the failure mark, the last two carrying the message as their
 * tag. selectedPosition is shared by binding and the long-press handler; addItems and clearItems
 * change the caller's list without notifying, so the caller must notify.
 */
package org.belrito.iris.adapters;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listitems.ChatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The messages of one chat window: incoming rows with the author's picture, outgoing rows with a
 * retry mark when sending failed. Matches of the search text are highlighted. A long press selects
 * a message; taps on a row go to the listener, which clears the selection.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

    private static final int TYPE_INCOMING = 0;
    private static final int TYPE_OUTGOING = 1;

    private final FragmentActivity activity;
    private final ArrayList<ChatItem> items;
    private final String queryString;
    private final View.OnClickListener listener;
    /**
     * NO_POSITION means no message is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public ChatAdapter(FragmentActivity activity, ArrayList<ChatItem> items, String queryString,
                       View.OnClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.queryString = queryString;
        this.listener = listener;
    }

    public void clearItems() {
        items.clear();
        // Resetting the selection keeps an old index from highlighting a row of the new list.
        selectedPosition = RecyclerView.NO_POSITION;
    }

    public void addItems(List<ChatItem> newItems) {
        items.addAll(newItems);
    }

    public void clearSelection() {
        int old = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;
        // The bounds check skips a notify for a position that no longer exists after the list
        // shrank.
        if (old != RecyclerView.NO_POSITION && old < items.size()) {
            notifyItemChanged(old);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = items.get(position);
        // Items that are not MessageBean and received messages both use the incoming layout.
        return item instanceof MessageBean && ((MessageBean) item).isSender() ? TYPE_OUTGOING : TYPE_INCOMING;
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_OUTGOING ? R.layout.chat_item_outgoing : R.layout.chat_item_incoming;
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        ChatItem item = items.get(position);
        // A non-message item binds with an empty body, no author, a null tag and no failure mark.
        MessageBean message = item instanceof MessageBean ? (MessageBean) item : null;

        holder.body.setText(highlight(message != null ? message.getBody() : null));
        holder.itemView.setOnClickListener(listener);
        holder.itemView.setOnLongClickListener(v -> {
            int old = selectedPosition;
            // The position is read at press time because the position given to onBindViewHolder
            // can be stale after inserts or removals.
            selectedPosition = holder.getAdapterPosition();
            // The old row is redrawn without the highlight and the new one with it; long-pressing
            // the selected row again just redraws it.
            if (old != RecyclerView.NO_POSITION) {
                notifyItemChanged(old);
            }
            notifyItemChanged(selectedPosition);
            return true;
        });
        // The background is set on every bind because a recycled view keeps the previous row's
        // colour.
        holder.itemView.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(activity, R.color.CellSelectedBackground) : Color.TRANSPARENT);

        // findViewById returns null for views a layout lacks, so each optional part is checked
        // before use.
        if (holder.author != null) {
            String author = message != null ? authorOf(message) : null;
            holder.author.setText(author);
            holder.author.setVisibility(TextUtils.isEmpty(author) ? View.GONE : View.VISIBLE);
        }
        if (holder.profile != null) {
            holder.profile.setTag(message);
            holder.profile.setOnClickListener(listener);
        }
        if (holder.sendError != null) {
            boolean failed = message != null && message.isFailed();
            holder.sendError.setVisibility(failed ? View.VISIBLE : View.GONE);
            holder.sendError.setTag(message);
            holder.sendError.setOnClickListener(listener);
        }
    }

    /** In group chats the participant nickname names the author; elsewhere the title names the party. */
    private static String authorOf(MessageBean message) {
        if (!TextUtils.isEmpty(message.getParticipant())) {
            return message.getParticipant();
        }
        // A group-chat message without a participant falls back to the sender address; type
        // "groupchat" with an empty participant returns getFrom().
        if (message.getType() != null && message.getType().startsWith("groupchat")) {
            return message.getFrom();
        }
        // Other messages get no author, which hides the author line.
        return null;
    }

    private CharSequence highlight(String text) {
        if (text == null) {
            return "";
        }
        // With no query the text is returned plain; this check also keeps an empty query, whose
        // length 0 would never advance the loop below, out of it.
        if (TextUtils.isEmpty(queryString)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // Both sides are lower-cased with Locale.ROOT so matching ignores case and does not depend
        // on the device language.
        String lower = text.toLowerCase(Locale.ROOT);
        String query = queryString.toLowerCase(Locale.ROOT);
        int color = ContextCompat.getColor(activity, R.color.selector_color);
        // Each search restarts after the previous match, so matches never overlap: text "aaaa"
        // with query "aa" gets spans at 0 and 2 only.
        for (int i = lower.indexOf(query); i >= 0; i = lower.indexOf(query, i + query.length())) {
            spannable.setSpan(new BackgroundColorSpan(color), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    static class MessageHolder extends RecyclerView.ViewHolder {

        final TextView body;
        final TextView author;
        final View profile;
        final View sendError;

        MessageHolder(View view) {
            super(view);
            body = view.findViewById(R.id.chat_item_body);
            author = view.findViewById(R.id.chat_item_author);
            profile = view.findViewById(R.id.chatProfile);
            sendError = view.findViewById(R.id.msgSendErrorImg);
        }
    }
}
