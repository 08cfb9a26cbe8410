package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.datamodel.db.MessageBean;
import com.belrito.android.logging.Logger;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppHelper;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The conversation screen: the activity's toolbar with title and subtitle, two tabs (conversation, shared
 * content) and the chat window (ChatFragment2) as a child. Arguments are the activity's bundle:
 * "message" (MessageBean), "queryString", "actionString", "fragmentId", "remove_view",
 * "launch_mode".
 */
public class MainFragment extends Fragment {

    public static final String TAG = "MainFragment";

    private static final String CHAT_TAG = "ChatFragment2";

    private TextView conversationTab;
    private TextView sharedContentTab;
    private int selectedTab;
    /** The conversation's own toolbar in the split view, else null. */
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getParentFragment() instanceof SplitViewFragment) {
            // The split view covers the activity's toolbar, so the conversation brings its own;
            // its back arrow goes back as the split view's back does.
            toolbar = (Toolbar) inflater.inflate(R.layout.chat_toolbar, root, false);
            toolbar.setNavigationIcon(R.drawable.action_top_nav_arrow);
            toolbar.setNavigationOnClickListener(v -> ((SplitViewFragment) getParentFragment()).getDialog().onBackPressed());
            root.addView(toolbar);
        }

        LinearLayout tabs = new LinearLayout(context);
        conversationTab = Screens.text(context, getString(R.string.screen_conversation));
        conversationTab.setOnClickListener(v -> selectTab(0));
        sharedContentTab = Screens.text(context, getString(R.string.screen_shared_content));
        sharedContentTab.setOnClickListener(v -> selectTab(1));
        tabs.addView(conversationTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(sharedContentTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(tabs);

        root.addView(Screens.frame(context, R.id.screen_chat_frame), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView sharedContent = Screens.text(context, getString(R.string.screen_shared_content));
        sharedContent.setId(R.id.screen_shared_content);
        root.addView(sharedContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag(CHAT_TAG) == null) {
            Bundle args = new Bundle();
            args.putSerializable("messageBean", getCurrentMessage());
            args.putBundle("chatwindowBundle", new Bundle(getArguments()));
            ChatFragment2 chat = new ChatFragment2();
            chat.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.screen_chat_frame, chat, CHAT_TAG)
                    .commitNowAllowingStateLoss();
            fetchPresence(getCurrentMessage());
        }
        selectTab(selectedTab);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The chat window took the toolbar's menu clicks; they go back to the activity's options menu.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(item -> getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        }
    }

    /**
     * The toolbar the chat window puts its title, subtitle and menu into: the activity's content
     * toolbar (in the split view the conversation's own), which holds toolbar_title and toolbar_subtitle.
     */
    public Toolbar getToolbar() {
        if (toolbar != null) {
            return toolbar;
        }
        return getActivity() != null ? getActivity().findViewById(R.id.content_tool_bar) : null;
    }

    /** 0 = conversation, 1 = shared content. */
    public int getSelectedTab() {
        return selectedTab;
    }

    public void selectTab(int tab) {
        selectedTab = tab;
        View root = getView();
        Screens.show(root, R.id.screen_chat_frame, tab == 0);
        Screens.show(root, R.id.screen_shared_content, tab == 1);
        if (tab == 1 && root != null) {
            ((TextView) root.findViewById(R.id.screen_shared_content)).setText(sharedContent());
        }
        if (conversationTab != null) {
            conversationTab.setSelected(tab == 0);
            sharedContentTab.setSelected(tab == 1);
        }
    }

    /** What was shared in this conversation: the label, then each photo or link sent in it, one a line. */
    private String sharedContent() {
        StringBuilder shared = new StringBuilder(getString(R.string.screen_shared_content));
        for (MessageBean m : MessageStore.getInstance().getMessages(getCurrentMessage().getWindowId())) {
            if (m.getBody() != null && m.getBody().matches("(content|file|data|https?):\\S+")) {
                shared.append('\n').append(m.getBody());
            }
        }
        return shared.toString();
    }

    /** A 1:1 chat shows the other party's presence from the server in its subtitle. */
    private void fetchPresence(MessageBean m) {
        if (m == null || !"chat".equalsIgnoreCase(m.getType())) {
            return;
        }
        ApiClient.getInstance().getPresence(AppHelper.isOutgoing(m) ? m.getTo() : m.getFrom(), new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                ChatFragment2 chat = getChat();
                if (chat != null && response.body() != null) {
                    chat.updatePresence(new PresenceBean(response.body().getState()));
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                Logger.error("MainFragment", "Chat presence not fetched", t);
            }
        });
    }

    /** Refreshes the chat header after the other party's contact data changed. */
    public void onContactUpdated(MessageBean messageBean) {
        ChatFragment2 chat = getChat();
        if (chat != null) {
            chat.showParticipants(messageBean);
        }
    }

    /** The message this conversation was opened with, or null. */
    public MessageBean getCurrentMessage() {
        return getArguments() != null ? (MessageBean) getArguments().getSerializable("message") : null;
    }

    /** Joins the shown room (used when a join request is for the open window). */
    public void joinGroup() {
        ChatFragment2 chat = getChat();
        if (chat != null) {
            chat.joinRoomIfVisible();
        }
    }

    private ChatFragment2 getChat() {
        return (ChatFragment2) getChildFragmentManager().findFragmentByTag(CHAT_TAG);
    }
}
