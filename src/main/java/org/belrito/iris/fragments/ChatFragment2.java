/*
 * Shows one conversation window and lets the user send messages, join or leave rooms, place calls
 * and open profiles from it. onViewCreated reads the MessageBean argument and calls
 * initConversation, which resolves windowId, remoteId and chatType, observes the contact, and
 * after a 210 ms delay runs setupViews and starts observing the message list. chatType then
 * decides which bottom panel is shown (compose, read-only or join room), the toolbar title and
 * subtitle, and which toolbar menu items are visible. ChatContentObserver is registered in onStart
 * and reacts to store and room updates by refreshing messages, the menu or the room controls. A
 * keyboard-visibility Rx stream is subscribed in onStart and disposed in onStop.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.model.XsiContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.customviews.ChatDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MemberItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listitems.ChatItem;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.SharedContentManager;
import org.belrito.iris.managers.VoicemailManager;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.UserAccess;
import org.belrito.iris.viewmodel.ContactViewModel;
import org.belrito.iris.viewmodel.MessageListViewModel;

public class ChatFragment2 extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener {
    public static final String TAG = "ChatFragment2";
    /**
     * Last presence passed to updatePresence, or a synthetic one that setPresenceState builds from
     * a PresenceState; updateTitle uses it to pick between a pending state and a real presence.
     */
    private PresenceBean presence;
    /**
     * Search text from the chatwindowBundle. When it is non-empty, initConversation sets
     * scrollToMsgId, and the text is also handed to the ChatAdapter.
     */
    private String queryString;
    /**
     * When this equals "join", ignoring case, the delayed setup in initConversation tries the
     * join-room path through joinRoomIfVisible.
     */
    private String actionString;
    /**
     * Created once by setupNavigation and reused on later calls, so the back navigation keeps a
     * single listener instance.
     */
    private View.OnClickListener navigationClickListener;
    /**
     * Filled only for groupalias, groupalert and groupbroadcast windows. When it is non-null,
     * sendMessage attaches the member JIDs to each outgoing message.
     */
    private List<MemberItem> memberList;
    private String domain;
    private MessageBean messageBean;
    /**
     * Rebuilt by showParticipants without the user's own JID. showParticipantList and the
     * action_user item pass it to the member list screens; it stays null until showParticipants
     * builds it.
     */
    private ArrayList<GroupMember> participants;
    private ImageView broadcastIcon;
    private ImageView smsIcon;
    private TextView replyToView;
    private MessageListViewModel messageListViewModel;
    private ContactViewModel contactViewModel;
    private XsiContact contact;
    private TextView joinRoomButton;
    private Button webexJoinButton;
    private RelativeLayout webexJoinLayout;
    private View joinRoomParent;
    private TextView webexMeetingView;
    /**
     * Display height in pixels, read in onCreate and again on configuration changes. The keyboard
     * detector measures the visible frame against it.
     */
    private int screenHeight;
    /**
     * Keyboard-visibility stream. A null value means no subscription is active, which
     * subscribeKeyboardVisibility checks before it creates a new one.
     */
    private io.reactivex.disposables.Disposable subscription;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    private ArrayList<ChatItem> items;
    private EditText messageInput;
    private TextView sendButton;
    private ImageView infoIcon;
    private View composeView;
    private View readOnlyView;
    private TextView readOnlyMessage;
    /**
     * Address messages are sent to: the To of an outgoing bean or the From of an incoming one. For
     * groupchat it becomes the room JID, or the windowId when no room id is known.
     */
    private String remoteId;
    /**
     * Conversation key used to fetch the list, count unread messages, mark them read and delete
     * the conversation.
     */
    private String windowId;
    /**
     * One-shot scroll target. scrollToMessage clears it after its first use, so later list updates
     * scroll to the bottom instead.
     */
    private String scrollToMsgId;
    private String displayName;
    private String statusText;
    private MessageStore messageStore;
    private TextView titleView;
    private TextView subtitleView;
    private Toolbar toolbar;
    /**
     * Raw type string from the message bean. Every branch compares it case-insensitively, so
     * "GroupChat" and "groupchat" behave the same.
     */
    private String chatType;
    /**
     * Built in onCreateView on the fragment's handler. onStart registers it with both MessageStore
     * and RoomManager.
     */
    private ContentObserver contentObserver = null;
    /**
     * Carries the 210 ms setup runnable and the 500 ms refresh runnables. onDestroyView removes
     * all of them, so none runs after the view is gone.
     */
    private Handler handler = new Handler();
    private boolean pagingEnabled = false;
    /**
     * Starts true and is recomputed only while it is still true, so once chat or messaging is
     * found disallowed it stays false for the life of this instance. The text watcher reads it to
     * keep the send button disabled.
     */
    private boolean inputEnabled = true;

    /**
     * Receives the full chat item list for windowId from messageListViewModel.getMessages.
     */
    private final Observer<List<ChatItem>> messagesObserver = new Observer<List<ChatItem>>() {
        @Override
        public void onChanged(@Nullable List<ChatItem> list) {
            onMessagesChanged(list);
        }
    };

    /**
     * Replaces the current bean with any non-null emission and runs initConversation again, which
     * re-derives the ids and schedules another view setup.
     */
    private final Observer<MessageBean> messageObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(@Nullable MessageBean bean) {
            if (bean != null) {
                messageBean = bean;
                initConversation();
            }
        }
    };

    /**
     * Stores the resolved contact, which may be null, for the call and menu paths, and also
     * publishes it through AppHelper.setCurrentContact.
     */
    private final Observer<XsiContact> contactObserver = new Observer<XsiContact>() {
        @Override
        public void onChanged(@Nullable XsiContact xsiContact) {
            contact = xsiContact;
            AppHelper.setCurrentContact(xsiContact);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu callbacks and captures the initial screen height used by
        // keyboard detection.
        setHasOptionsMenu(true);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_layout, container, false);
        // The observer is bound to the fragment's handler, so its onChange callbacks are delivered
        // through that handler.
        contentObserver = new ChatContentObserver(handler);
        messageStore = MessageStore.getInstance();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The store registration is keyed by the class simple name, and onStop removes it with the
        // same key.
        if (messageStore != null) {
            messageStore.registerObserver(ChatFragment2.class.getSimpleName(), contentObserver);
        }
        RoomManager.getInstance().registerObserver(contentObserver);
        // joinRoomButton is non-null only after setupViews has run, so room controls are refreshed
        // only when the fragment restarts with its views already built.
        if (joinRoomButton != null) {
            updateRoomControls();
        }
        subscribeKeyboardVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messageStore != null) {
            messageStore.unregisterObserver(ChatFragment2.class.getSimpleName());
        }
        if (getActivity() != null) {
            // While HomeScreenActivity reports a fragment change in progress, the RoomManager
            // observer stays registered across the stop.
            if (!((HomeScreenActivity) getActivity()).isChangingFragment()) {
                RoomManager.getInstance().unregisterObserver(contentObserver);
            }
        }
        // Disposing runs the emitter's cancellable, which removes the global layout listener from
        // rootView.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // Allows the keyboard listener to be subscribed again on the next start
        subscription = null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The screen is tracked before super.onViewCreated, on every view creation.
        Analytics.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(v, savedInstanceState);
        // Both view models are scoped to this fragment, so they live as long as the fragment and
        // not the activity.
        messageListViewModel = ViewModelProviders.of(this).get(MessageListViewModel.class);
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);

        // Without arguments, messageBean stays null and initConversation never runs, so no views
        // are set up.
        Bundle bundle = getArguments();
        if (bundle != null) {
            pagingEnabled = bundle.getBoolean("pagingEnabled", false);
            messageBean = (MessageBean) bundle.getSerializable("messageBean");
            initConversation();
        }
    }

    private void initConversation() {
        // The stored copy of the message, looked up by msgId, takes precedence over the serialized
        // argument. An SMS custom type is copied onto it as its type, so a stored bean whose type
        // differs still opens as SMS. For example, an argument with customType "sms" sets the
        // stored bean's type to "sms".
        MessageBean m = messageStore.getMessage(messageBean.getMsgId());
        if (m != null) {
            if ("SMS".equalsIgnoreCase(messageBean.getCustomType())) {
                m.setType(messageBean.getCustomType());
            }
            messageBean = m;
        } else {
            // When the store has no copy, a new MessageBean is built from the argument bean and
            // used instead.
            messageBean = new MessageBean(messageBean);
        }

        windowId = messageBean.getWindowId();
        domain = messageBean.getDomain();
        chatType = messageBean.getType();

        // The remote party is the recipient for outgoing messages and the sender for incoming
        // ones.
        if (AppHelper.isOutgoing(messageBean)) {
            remoteId = messageBean.getTo();
        } else {
            remoteId = messageBean.getFrom();
        }

        // Group chats are addressed by room JID. getRoomId is asked with the peer id, and the
        // windowId is used when no room is known.
        if ("groupchat".equalsIgnoreCase(chatType)) {
            String roomJid = RoomInfoManager.getInstance().getRoomId(null, remoteId);
            if (roomJid != null) {
                remoteId = roomJid;
            } else {
                remoteId = messageBean.getWindowId();
            }
        }
        // Callers must put a chatwindowBundle in the arguments; queryString and actionString are
        // read from it.
        Bundle bundle = getArguments().getBundle("chatwindowBundle");
        queryString = (String) bundle.get("queryString");
        actionString = (String) bundle.get("actionString");

        // A search hit opens the window positioned on the bean that was passed in, through
        // scrollToMsgId.
        if (!TextUtils.isEmpty(queryString)) {
            scrollToMsgId = messageBean.getMsgId();
        }

        if (!TextUtils.isEmpty(chatType) && ("groupalias".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType) || "groupbroadcast".equalsIgnoreCase(chatType))) {
            memberList = messageBean.getMemberList();
        }

        // For group chats the contact is the room owner, chosen by direction: To when this user
        // sent the bean, From otherwise. Other chat types use the bean's contactId.
        String contactId;
        if (messageBean != null) {
            if ("groupchat".equalsIgnoreCase(chatType)) {
                if (messageBean.isSender()) {
                    contactId = messageBean.getTo();
                } else {
                    contactId = messageBean.getFrom();
                }
            } else {
                contactId = messageBean.getContactId();
            }

            // The contact is observed with this fragment as lifecycle owner, so contactObserver
            // stops receiving once the fragment is destroyed.
            contactViewModel.getContact(contactId).observe(this, contactObserver);
        }

        // The 210 ms delay lets the view finish its first layout before setupViews binds widgets
        // and the toolbar. The guard drops the work if the fragment lost its arguments or its
        // activity in the meantime.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getArguments() == null || getActivity() == null) {
                    return;
                }
                setupViews(getView());

                // The message list is observed only after setupViews, because
                // onMessagesChanged needs the adapter and recycler view it creates.
                messageListViewModel.getMessages(windowId).observe(ChatFragment2.this, messagesObserver);
                // actionString "join" auto-clicks the join button, but only when the join panel
                // ended up visible.
                if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                    joinRoomIfVisible();
                }
            }
        }, 210);
        onPagingChanged();
        // A room that is already active is asked to refresh here; an inactive room is left alone
        // until it is joined.
        refreshRoom();
    }

    private void refreshRoom() {
        // Only active rooms are refreshed, with a null second argument. updateRoomControls also
        // calls this when it finds the room active.
        if (RoomManager.getInstance().isRoomActive(remoteId)) {
            RoomManager.getInstance().refreshRoom(remoteId, null);
        }
    }

    /**
     * Binds the toolbar, the compose and read-only panels, the join-room views and the list. It
     * then picks the visible panel from chatType and wires enter-to-send. It requires a
     * MainFragment parent, because the toolbar is borrowed from it.
     */
    public void setupViews(View v) {
        Bundle bundle = getArguments();
        int fragmentId = -1;
        boolean isJoinRoomFragment = false;
        if (bundle != null) {
            // fragmentId defaults to -1 when absent. The value 2009 makes the fragment rebuild the
            // toolbar menu itself.
            fragmentId = bundle.getBundle("chatwindowBundle").getInt("fragmentId", -1);
            if (fragmentId == 2009) {
                isJoinRoomFragment = true;
            }
        }
        toolbar = ((MainFragment) getParentFragment()).getToolbar();
        // In that mode the options menu callbacks are switched off and the toolbar menu is
        // cleared, inflated from main_menu and prepared by calling onPrepareOptionsMenu directly.
        if (isJoinRoomFragment) {
            setHasOptionsMenu(false);
            toolbar.collapseActionView();

            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
        }
        // Toolbar item clicks are routed to this fragment's onOptionsItemSelected, whichever mode
        // is active.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(this);

        // Long subtitles, such as participant lists or presence text, are shortened in the middle
        // so both ends stay readable.
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        sendButton = (TextView) v.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(ChatFragment2.this);
        // The send button starts disabled and only the text watcher below enables it.
        sendButton.setEnabled(false);
        v.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
        v.findViewById(R.id.voiceCommandMsg).setOnClickListener(this);

        composeView = v.findViewById(R.id.composeView);

        readOnlyView = v.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        ColorUtils.setGradientColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);
        infoIcon = (ImageView) v.findViewById(R.id.help);
        AppHelper.tintImage(infoIcon, R.color.PrimaryBackground);
        readOnlyMessage = (TextView) v.findViewById(R.id.readOnlyMessage);
        messageInput = (EditText) v.findViewById(R.id.messageComposeEdtText);
        ColorUtils.applyEditTextCursorColor(messageInput, R.color.PrimaryContentText);
        // Single text class with sentence capitalization and multi-line input, so long messages
        // wrap inside the compose box.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        joinRoomParent = v.findViewById(R.id.joinRoomParent);
        joinRoomButton = (TextView) v.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(ColorUtils.resolveColor(getContext(), R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);
        joinRoomButton.setOnClickListener(ChatFragment2.this);
        webexJoinLayout = (RelativeLayout) v.findViewById(R.id.webexJoinRoomLayout);
        webexJoinButton = (Button) v.findViewById(R.id.webexJoinRoomButton);
        webexJoinButton.setTextColor(ColorUtils.resolveColor(getContext(), R.color.PrimaryButtonReverse));
        webexJoinButton.setOnClickListener(ChatFragment2.this);
        webexMeetingView = (TextView) v.findViewById(R.id.webex_meeting);
        ColorUtils.tintPrimaryButton(getActivity(), webexJoinButton);
        // Chat access and messaging permission are checked only while inputEnabled is still true.
        if (inputEnabled) {
            inputEnabled = UserAccess.getInstance().isChatEnabled() && AppHelper.isMessagingAllowed();
        }
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // The button is enabled for any non-empty text while input is allowed.
                // Whitespace-only text enables it too, but onClick ignores messages that are empty
                // once trimmed.
                if (TextUtils.isEmpty(text.toString()) || !inputEnabled) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }
        });

        v.findViewById(R.id.list_content_view).setOnClickListener(this);
        recyclerView = (RecyclerView) v.findViewById(R.id.chat_listView);
        recyclerView.setBackgroundColor(ColorUtils.resolveColor(getContext(), R.color.ChatBackground));
        broadcastIcon = (ImageView) rootView.findViewById(R.id.broadcast);
        // The adapter starts with this empty list. onMessagesChanged later replaces its contents
        // wholesale.
        items = new ArrayList();

        adapter = new ChatAdapter(getActivity(), items, queryString, this);
        layoutManager = new WrapContentLinearLayoutManager(getHostContext());
        // The list fills from the top. onMessagesChanged then scrolls to the bottom or to the
        // search hit.
        layoutManager.setStackFromEnd(false);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Extra space below the last message
                if (parent.getChildAdapterPosition(view) == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    // The value is in raw pixels, so the gap is physically smaller on denser
                    // screens.
                    outRect.bottom = 60;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new ChatDividerDecoration(getContext(), R.drawable.chat_list_divider));

        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // With change animations off and zero durations, the full-list replacement in
        // onMessagesChanged redraws items without cross-fades or slide-ins.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            animator.setChangeDuration(0);
            animator.setMoveDuration(0);
        }
        replyToView = (TextView) v.findViewById(R.id.replyTo);
        replyToView.setTextColor(ColorUtils.resolveColor(getContext(), R.color.PrimaryButton));
        onPagingChanged();
        // Sets displayName before the panel selection below, which uses it for the reply-to label.
        updateTitle(messageBean);

        AppHelper.tintImage(broadcastIcon, R.color.DimmedText);


        // The panel is chosen by chatType. SMS gets a phone-number title and a fixed SMS subtitle.
        // chat and groupalias get the compose box. Broadcast and alert windows get compose for the
        // sender and a one-way bar for recipients. groupchat defers to updateRoomControls, and
        // every other type gets a read-only bar.
        if (!TextUtils.isEmpty(chatType)) {
            Logger.e(TAG, "Chat Type " + chatType);
            if ("SMS".equalsIgnoreCase(chatType)) {
                if (smsIcon != null) {
                    smsIcon.setVisibility(View.GONE);
                }
                messageInput.setHint(R.string.new_sms_message_hint);
                // SMS windows are titled with the raw remote address, overriding the title
                // updateTitle set.
                titleView.setText(remoteId);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else if ((chatType.equalsIgnoreCase("chat")) || chatType.equalsIgnoreCase("groupalias")) {
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);

                messageInput.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
            } else if ((chatType.equalsIgnoreCase("groupbroadcast")) && !getResources().getBoolean(R.bool.disableBroadcast)) {
                if (AppHelper.isOutgoing(messageBean)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);

                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    // Recipients of a broadcast get a one-way bar with no tap-to-explain alert and
                    // no info icon.
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setText(getString(R.string.one_way));
                    readOnlyMessage.setTextColor(ColorUtils.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));
                    infoIcon.setVisibility(View.GONE);
                    // Only groupbroadcast recipients get a reply-to link, which opens a private
                    // chat with the sender through startReply. The name shown is displayName, or
                    // the sender address when displayName is empty.
                    if (messageBean != null && !TextUtils.isEmpty(messageBean.getFrom())) {
                        replyToView.setText(String.format(getString(R.string.reply_to), !TextUtils.isEmpty(displayName) ? displayName : messageBean.getFrom()));
                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if ((chatType.equalsIgnoreCase("groupalert")) && !getResources().getBoolean(R.bool.disableBroadcast)) {
                if (AppHelper.isOutgoing(messageBean)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);

                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyMessage.setText(R.string.one_way);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setTextColor(ColorUtils.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));
                    infoIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                updateRoomControls();
            } else {
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                // Broadcast and alert types reach this branch only when disableBroadcast is true,
                // and then they get no alert listener and no info icon. Any other type, such as
                // groupchatad, gets the read-only alert on tap and a visible info icon.
                readOnlyView.setOnClickListener(("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType)) ? null : this);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(ColorUtils.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));
                infoIcon.setVisibility(("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase(chatType)) ? View.GONE : View.VISIBLE);
            }
        }

        // With enter-to-send on, Enter clicks the send button only while it is enabled. Enter
        // produces a down and an up event: the first sends and clears the input, which disables
        // the button, so the second falls through and returns false.
        if (AppHelper.isEnterToSendEnabled()) {
            messageInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if ((sendButton.isEnabled()) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        sendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            // The editor action listener comes from AppHelper and covers IME action buttons as
            // well as the hardware key handled above.
            messageInput.setOnEditorActionListener(AppHelper.createEditorActionListener(messageInput));
        }
    }

    /**
     * Presence is shown only in one-to-one chat windows. When the voicemail service is disabled
     * the subtitle is hidden; otherwise the stored presence is rendered again.
     */
    private void updatePresenceVisibility() {
        if (getActivity() == null || TextUtils.isEmpty(chatType)) {
            return;
        }

        if (!"chat".equalsIgnoreCase(chatType)) {
            return;
        }
        if (!VoicemailManager.getInstance().isEnabled(getActivity())) {
            subtitleView.setVisibility(View.GONE);
        } else {
            updatePresence(presence);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The media chooser reuses the profile menu with its clear item hidden, leaving the camera
        // and gallery entries that onMenuItemClick handles.
        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            inflater.inflate(R.menu.user_profile_menu, menu);
            menu.findItem(R.id.clear).setVisible(false);
        }
        Bundle data = null;
        // rootView and the call action view are the anchors for the dialing menu. Their R.id.data
        // tag bundle is copied into an Intent extra named menuItemView on every item, and
        // onMenuItemClick reads the dialRoom flag from it.
        if (v == rootView || v.getId() == R.id.action_call) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            data = (Bundle) v.getTag(R.id.data);
        }
        for (int i = 0, size = menu.size(); i < size; i++) {
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", data);
                menu.getItem(i).setIntent(intent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    private void onPagingChanged() {
        if (pagingEnabled) {

        } else {

        }
    }

    /**
     * Sets the toolbar title and subtitle for the current chat type, then updates the participant
     * subtitle. It does nothing while the fragment has no activity or is being removed.
     */
    private void updateTitle(MessageBean bean) {
        if (getActivity() == null) {
            return;
        }
        if (isRemoving()) {
            return;
        }

        if (!TextUtils.isEmpty(chatType)) {
            String contactId;
            // Here the group chat contact is always the bean's From, whichever way the message
            // went; initConversation picks by direction instead.
            if ("groupchat".equalsIgnoreCase(chatType)) {
                contactId = bean.getFrom();
            } else {
                contactId = bean.getContactId();
            }

            GroupMember contact = null;

            if (!TextUtils.isEmpty(contactId)) {
                contact = ContactManager.getInstance().findContact(contactId);
            }
            // SMS windows fall back to the SMS contact list. statusText comes from the profile
            // title only when the regular contact lookup found someone.
            if (contact == null) {
                if (chatType.equalsIgnoreCase("SMS")) {
                    contact = ContactManager.getInstance().findSmsContact(bean.getContactId());
                }
            } else {
                statusText = contact.getProfile() != null ? contact.getProfile().getTitle() : null;
            }
            if (contact != null) {
                displayName = AppHelper.getDisplayName(contact);
            }

            // displayName is a field, so a name found earlier survives when no contact is found
            // now. It is set to the contactId only when it is still empty.
            if (TextUtils.isEmpty(displayName)) {
                displayName = bean.getContactId();
            }
            // With paging enabled, the title and subtitle are left as they are.
            if (pagingEnabled) {

            } else {
                subtitleView.setVisibility(View.GONE);
                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));
                    subtitleView.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                    // The sender of a broadcast sees a company or regular broadcast title. The
                    // subtitle says one-way for alerts and with-reply for groupbroadcast.
                    if (AppHelper.isOutgoing(bean)) {
                        if (AppHelper.isCompanyBroadcast(bean.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }
                        subtitleView.setVisibility(View.VISIBLE);
                        if (bean == null || !bean.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        } else {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        }
                    } else {
                        titleView.setText(displayName);
                        if (!TextUtils.isEmpty(statusText)) {
                            subtitleView.setText(statusText);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (bean.getType().equalsIgnoreCase("groupchatad")) {
                    titleView.setText(getString(R.string.group_chat));
                    subtitleView.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // A room owned by the current user is titled as the user's own room; anyone
                    // else's room is titled with the owner's name through the others_room format.
                    if (contactId.equalsIgnoreCase(ApiClient.getInstance().getUserJid())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(getString(R.string.others_room), displayName));
                    }
                } else {
                    titleView.setText(displayName);
                    // Until a presence arrives, a pending state is shown, and setPresenceState
                    // stores it as a synthetic presence.
                    if (this.presence == null) {
                        setPresenceState(PresenceBean.PresenceState.PRESENCE_PENDING);
                    } else {
                        updatePresence(this.presence);
                    }
                }
            }
        }
        showParticipants(bean);
    }

    /**
     * Builds the participant summary in the toolbar subtitle for groupalias windows, and for
     * broadcast or alert windows only when the user is the sender and the target is not a company
     * broadcast.
     */
    public void showParticipants(MessageBean bean) {
        if (TextUtils.isEmpty(chatType)) {
            return;
        }

        String value = "";
        boolean showParticipantList = false;
        if (chatType.equalsIgnoreCase("groupalias")) {
            showParticipantList = true;
        } else {
            if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                showParticipantList = !AppHelper.isCompanyBroadcast(bean.getTo());
            }
            if (showParticipantList) {
                showParticipantList = AppHelper.isOutgoing(bean);
            }
        }

        if (showParticipantList) {
            List<MemberItem> memberList = bean.getMemberList();

            // The list is reused across calls and cleared each time, so it mirrors only the bean's
            // current member list.
            if (participants == null) {
                participants = new ArrayList<GroupMember>();
            } else {
                participants.clear();
            }
            if (memberList != null) {
                int count = 0;
                String participantJid;
                int namedCount = 0;
                for (int i = 0; i < memberList.size(); i++) {
                    participantJid = memberList.get(i).getJid();
                    // The user's own JID is skipped, so it neither appears in the summary nor
                    // counts toward the total.
                    if (participantJid.equalsIgnoreCase(ApiClient.getInstance().getUserJid())) {
                        continue;
                    }
                    // Each member is looked up in contacts, then in the directory. When both miss,
                    // a placeholder GroupMember is built from the bare JID so every member still
                    // appears in the list.
                    GroupMember contact = ContactManager.getInstance().findContact(participantJid);
                    if (contact == null) {
                        contact = ContactManager.getInstance().findDirectoryContact(participantJid);
                    }
                    if (contact == null) {
                        contact = new GroupMember();
                        contact.setContactId(participantJid);
                        contact.setJid(participantJid);
                    }
                    contact.getFirstName();
                    String shortName = AppHelper.getShortName(contact, true);

                    // Only the first two members are named, separated by a comma, and the raw JID
                    // stands in when no short name exists.
                    if (namedCount < 2) {
                        if (namedCount > 0) {
                            value += ", ";
                        }
                        if (!TextUtils.isEmpty(shortName)) {
                            value += shortName;
                        } else {
                            value += participantJid;
                        }
                        namedCount++;
                    }
                    participants.add(contact);
                }
                // Members beyond the first two are counted. For example, members [self, A, B, C,
                // D] give participants of size 4, the text "A, B" and the count "2" in the
                // group_name_more_user format.
                count = participants.size() - 2;
                if (count > 0) {
                    value = String.format(getString(R.string.group_name_more_user), value, String.valueOf(participants.size() - 2));
                }
            }
        }

        // An empty summary leaves the subtitle as updateTitle set it, including when the bean has
        // no member list.
        if (subtitleView != null && !TextUtils.isEmpty(value)) {
            if (!TextUtils.isEmpty(value)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(value);
                ((HomeScreenActivity) getActivity()).applyTextSize(subtitleView, titleView);
            }
        }
    }

    @Override
    public void onServiceStateChanged(boolean serviceOn) {
        // Service state changes re-render only the presence subtitle.
        updatePresenceVisibility();
    }

    /**
     * Called with the chat items of this window. The adapter is fully replaced each time.
     */
    public void onMessagesChanged(List<ChatItem> chatItems) {
        if (adapter != null) {
            adapter.getItemCount();
            // The adapter's items are cleared before the new list is added, so each emission
            // replaces the displayed list rather than appending to it.
            adapter.clearItems();
            if (chatItems != null && chatItems.size() > 0) {
                onRoomDataChanged();
                adapter.addItems(chatItems);
                adapter.notifyDataSetChanged();
                // Scrolling is posted to the recycler view so it runs after the new items have
                // been laid out.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToMessage(chatItems);
                    }
                });
                // Read marking is skipped while the activity is finishing or while the call dialog
                // is showing.
                if (getActivity() != null && (!getActivity().isFinishing())) {
                    CallDialogFragment f = (CallDialogFragment) getActivity().getSupportFragmentManager()
                            .findFragmentByTag("calldialogfragment");
                    if (f == null || f.getDialog() == null || !f.getDialog().isShowing()) {
                        // Unread messages of this window are marked with status 2 in the store and
                        // in the messaging list, unless a call dialog is showing over the chat.
                        if (messageBean != null && MessageStore.getInstance().getUnreadCount(messageBean.getWindowId()) > 0) {
                            messageStore.updateReadStatus(messageBean.getWindowId(), MessageStore.STATUS_READ);
                            MessagingFragment messagingFragment = (MessagingFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                                    MessagingFragment.TAG);
                            if (messagingFragment != null) {
                                messagingFragment.updateReadStatus(messageBean.getWindowId(), MessageStore.STATUS_READ);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scrolls once to the pending search hit or, when there is none, to the last item. For
     * example, 30 items with no target scroll to position 29.
     */
    private void scrollToMessage(List<ChatItem> chatItems) {
        if (chatItems.size() <= 0) {
            return;
        }
        if (scrollToMsgId != null) {
            // Only MessageBean items are matched, by msgId, and the first match wins.
            for (int i = 0; i < chatItems.size(); i++) {
                if (chatItems.get(i) instanceof MessageBean) {
                    String msgId = ((MessageBean) chatItems.get(i)).getMsgId();
                    if (msgId.equals(scrollToMsgId)) {
                        recyclerView.scrollToPosition(i);
                        break;
                    }
                }
            }
            // The target is cleared even when no item matched, so the next update scrolls to the
            // bottom.
            scrollToMsgId = null;
        } else {
            recyclerView.scrollToPosition(chatItems.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        String contactId;
        // Dispatches taps from the list, toolbar, compose bar, room panels and message rows by
        // view id.
        switch (v.getId()) {
            case R.id.baloonRootItem:
            // Taps on empty list areas and message containers clear any selection in the adapter.
            case R.id.list_content_view:
            case R.id.roomInfoView:
            case R.id.incoming_root:
            case R.id.timeGap:
                if (adapter != null)
                    adapter.clearSelection();
                break;
            case R.id.sendMedia:
                Logger.d(TAG, "Onclick of Camera Icon");
                AppHelper.showMediaMenu(ChatFragment2.this, v);
                break;
            case R.id.sendMediaLayout:
                // The media menu is anchored on the camera icon inside the layout, whichever of
                // the two was tapped.
                View view = v.findViewById(R.id.sendMedia);
                AppHelper.showMediaMenu(this, view);
                break;

            // Delivery errors offer a retry dialog that resends the same message.
            case R.id.msgSendErrorImg:
                showSendError(v);
                break;
            case R.id.voiceCommandMsg:
                Logger.d(TAG, "Onclick of Voice Icon");
                // Asks the system recognizer for up to five free-form US English matches. Request
                // code 1234 is matched in onActivityResult.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                startActivityForResult(intent, 1234);
                break;
            case R.id.toolbar_title:
                // The profile opened is the other party's, chosen by who sent the bean.
                if (messageBean.isSender()) {
                    contactId = messageBean.getTo();
                } else {
                    contactId = messageBean.getFrom();
                }
                postProfileOpen(contactId);
                break;
            case R.id.toolbar_subtitle:
                Logger.d(TAG, "Onclick of toolbar Subtitle to show Participants");
                showParticipantList();
                break;
            case R.id.sendMessage:
                String msg = messageInput.getText().toString();
                if (msg.trim().length() > 0) {
                    // The untrimmed text is sent, so leading and trailing spaces are kept in the
                    // body.
                    sendMessage(msg, null);
                } else {
                    Logger.d(TAG, "Empty chat messages are ignored.");
                }
                break;
            case R.id.readOnlyView:
                ((BaseActivity) getActivity()).showAlertDialog(getString(R.string.read_only_chat), getString(R.string.read_only_message));
                break;

            case R.id.action_call:
                // Group rooms with dialing options show the room dialing menu with dialRoom set;
                // otherwise the room or the contact is called directly with type 1.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (CallManager.getInstance().hasRoomDialingOptions(contact)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);
                        AppHelper.showDialingMenu(this, v, bundle);
                    } else {
                        CallManager.getInstance().callRoom(getActivity(), contact, 1);
                    }
                } else {
                    CallManager.getInstance().call(getActivity(), contact, 1);
                }
                break;
            case R.id.joinRoomButton:
                Logger.d(TAG, "Onclick of Join Room");
                String ownerId;
                // The room owner is the other party of the bean.
                if (messageBean.isSender()) {
                    ownerId = messageBean.getTo();
                } else {
                    ownerId = messageBean.getFrom();
                }
                int roomType = RoomInfoManager.getInstance().getRoomType(ownerId);
                // Only in-app rooms are joined here: the label changes to joining, a progress
                // dialog is shown and the join Observable is subscribed. Other room types open the
                // room URL, or show a toast when it is empty.
                if (roomType == RoomInfoManager.TYPE_IN_APP) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);
                    io.reactivex.Observable subscribeObservable = RoomManager.getInstance().joinRoom(getActivity(), ownerId, remoteId, null);
                    AppHelper.showProgress(getActivity(), "");
                    subscribeObservable.subscribe(result -> ChatFragment2.onJoinSuccess(result),
                            result -> ChatFragment2.this.onJoinError(result));
                } else {
                    String rootUrl = RoomInfoManager.getInstance().getRoomUrl(null, ownerId);
                    if (!TextUtils.isEmpty(rootUrl))
                        AppHelper.openUrl(rootUrl);
                    else {
                        Logger.d(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // External meeting rooms are opened through their URL, with a toast when no URL is
            // known.
            case R.id.webexJoinRoomButton:
                Logger.d(TAG, "Onclick of Webex Metting Room");
                if (messageBean.isSender()) {
                    ownerId = messageBean.getTo();
                } else {
                    ownerId = messageBean.getFrom();
                }
                String rootUrl = RoomInfoManager.getInstance().getRoomUrl(null, ownerId);
                if (!TextUtils.isEmpty(rootUrl)) {
                    AppHelper.openUrl(rootUrl);
                } else {
                    Logger.d(TAG, "Webex url is empty");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.replyTo:
                startReply();
                break;
            case R.id.chatProfile:
                openProfile((MessageBean) v.getTag());
                break;
            default:
                break;
        }
    }

    /**
     * Success only hides the progress. Switching to the compose panel is left to
     * updateRoomControls, which the content observer runs on a room list update.
     */
    private static void onJoinSuccess(Object result) throws Exception {
        AppHelper.hideProgress();
    }

    /**
     * On failure the join panel is restored, but only if the room is still not active, so a room
     * that became active anyway keeps its compose view.
     */
    private void onJoinError(Object result) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        AppHelper.hideProgress();
        if (!RoomManager.getInstance().isRoomActive(remoteId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    @Override
    public int[] getMenuActionIds() {
        // Names the action_call item as this fragment's menu action for the base fragment.
        return new int[]{R.id.action_call};
    }

    /**
     * Shows and hides toolbar items for the current chat type and room state. It is called by the
     * framework and also directly from setupViews and refreshMenu. It returns early when the menu
     * has no action_call item; otherwise it expects the other items it looks up to exist.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        String contactId;
        // For group chats the room owner is the other party of the bean; other types use the
        // contactId. The room type is derived from that id.
        if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
            if (messageBean.isSender()) {
                contactId = messageBean.getTo();
            } else {
                contactId = messageBean.getFrom();
            }
        } else {
            contactId = messageBean.getContactId();
        }
        int roomType = RoomInfoManager.getInstance().getRoomType(contactId);
        MenuItem cli = menu.findItem(R.id.action_call);
        if (cli == null) {
            return;
        }
        MenuItemCompat.setContentDescription(cli, getString(R.string.call));
        // Group chats show a room call icon with a matching accessibility label.
        if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            cli.setIcon(R.drawable.action_top_nav_call_room_icon);
            MenuItemCompat.setContentDescription(cli, getString(R.string.call_room));
        }
        // The base class prepares the menu before this method adjusts the individual items.
        super.onPrepareOptionsMenu(menu);
        MenuItem delete = menu.findItem(R.id.delete_chat);
        // The delete title is tinted with the SymbolicRed color across its whole length.
        SpannableString spanString = new SpannableString(getString(R.string.delete));
        int color = ColorUtils.resolveColor(getContext(), R.color.SymbolicRed);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        delete.setTitle(spanString);
        delete.setVisible(true);
        MenuItem action_view_participants = menu.findItem(R.id.action_view_participants);
        MenuItemCompat.setContentDescription(action_view_participants, getString(R.string.view_participants));
        MenuItem action_profile = menu.findItem(R.id.action_profile);
        action_profile.setVisible(false);
        MenuItemCompat.setContentDescription(action_profile, getString(R.string.profile));
        String currentJid = ApiClient.getInstance().getUserJid();
        GroupMember member = null;
        if (!TextUtils.isEmpty(chatType)) {
            // A groupchatad window not sent by the user shows the call item only when calling is
            // allowed: with rooms enabled it also needs an in-app room, and without rooms it needs
            // canCallRoom. A groupchatad window the user sent falls through to the final else
            // branch, where the call item is shown.
            if (chatType.equalsIgnoreCase("groupchatad") && (messageBean.getFrom() == null || (messageBean.getFrom() != null
                    && !messageBean.getFrom().equalsIgnoreCase(currentJid)))) {
                if (AppHelper.isRoomsEnabled()) {
                    cli.setVisible((RoomInfoManager.getInstance().canCall(this.contact) && roomType == RoomInfoManager.TYPE_IN_APP));
                } else {
                    cli.setVisible(RoomInfoManager.getInstance().canCall(this.contact)
                            && RoomInfoManager.getInstance().canCallRoom(this.contact));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {
                // In one-to-one chats action_mark becomes a join-room or call-room entry. It is
                // visible for in-app rooms when rooms are enabled, or when rooms are disabled but
                // the contact's room can be called.
                MenuItem mi = menu.findItem(R.id.action_mark);
                mi.setTitle(AppHelper.canJoinRoom(contactId) ? getString(R.string.join_room) : getString(R.string.call_room));
                if ((AppHelper.isRoomsEnabled() && roomType == RoomInfoManager.TYPE_IN_APP)
                        || (!AppHelper.isRoomsEnabled() && RoomInfoManager.getInstance().canCallRoom(this.contact))) {
                    mi.setVisible(true);
                } else {
                    mi.setVisible(false);
                }
                if (CallManager.getInstance().hasDialingOptions()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }

                menu.findItem(R.id.view_profile).setVisible(true);

                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                cli.setVisible(true);
                // The shared content entry needs hub support, the shared content feature, the
                // first tab selected and the HUB_ENABLED preference, which defaults to true.
                if (AppHelper.isHubSupported()
                        && SharedContentManager.getInstance().isEnabled()
                        && ((MainFragment) getParentFragment()).getSelectedTab() == 0
                        && PreferenceUtil.getBoolean(
                        "HUB_ENABLED", true)) {
                    menu.findItem(R.id.shared_content).setVisible(true);
                }

                // action_new_broadcast is reused as the peer's room entry: join for external
                // rooms, leave or join for in-app rooms depending on whether the room is active,
                // and hidden for any other room type.
                MenuItem broadcast = menu.findItem(R.id.action_new_broadcast);
                broadcast.setVisible(true);

                if (roomType == RoomInfoManager.TYPE_EXTERNAL) {
                    broadcast.setTitle(getString(R.string.join_room));
                } else if (roomType == RoomInfoManager.TYPE_IN_APP) {
                    Logger.d(TAG, "MyRoom is enabled showing Join Room option");
                    if (messageBean.isSender()) {
                        contactId = messageBean.getTo();
                    } else {
                        contactId = messageBean.getFrom();
                    }
                    String roomJid = RoomInfoManager.getInstance().getRoomId(null, contactId);
                    if (RoomManager.getInstance().isRoomActive(roomJid)) {
                        Logger.d(TAG, "Room is Active setting menu item name to - Leave Room");
                        broadcast.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        Logger.d(TAG, "Room is not Active setting menu item name to - Join Room");
                        broadcast.setTitle(getString(R.string.join_room));
                    }
                } else {
                    Logger.d(TAG, "MyRoom is disabled hiding Join Room option");
                    broadcast.setVisible(false);
                }
            } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                // Only the sender of a non-company broadcast can list its participants. Recipients
                // instead get the sender's profile, and calling is hidden for both.
                if (!AppHelper.isCompanyBroadcast(remoteId)) {
                    if (AppHelper.isOutgoing(messageBean)) {
                        action_view_participants.setVisible(true);
                    }
                }
                if (!AppHelper.isOutgoing(messageBean)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }
                cli.setVisible(false);

            } else {
                if (chatType.equalsIgnoreCase("groupchat")) {
                    cli.setVisible(RoomInfoManager.getInstance().canCall(this.contact) && roomType == RoomInfoManager.TYPE_IN_APP);
                } else {
                    cli.setVisible(true);
                }
            }
            // groupalias always shows participants and never the call item, overriding whatever
            // the first branch set.
            if (chatType.equalsIgnoreCase("groupalias")) {
                action_view_participants.setVisible(true);
                cli.setVisible(false);
            } else {
                if (chatType.equalsIgnoreCase("groupchat")) {
                    menu.findItem(R.id.get_new_msg).setVisible(false);
                    // In the user's own room, the guest link copy needs rooms support, guest
                    // clients enabled in the downloaded configuration, a non-empty link and room
                    // type 1.
                    if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(ApiClient.getInstance().getUserJid())) {
                        String my_room_invitation_link = RoomManager.getInstance().getGuestJoinLink();
                        MenuItem action_copy_guest_join_link = menu.findItem(R.id.action_copy_guest_join_link);
                        ConfigDetailsBean configDetails = AppHelper.getConfigDetails();
                        if (RoomInfoManager.getInstance().isRoomsSupported() && configDetails != null && configDetails.isGuestClientEnabled() && !TextUtils.isEmpty(my_room_invitation_link)
                                && RoomInfoManager.TYPE_IN_APP == roomType) {
                            Logger.d(TAG, "Rooms support is enabled");
                            action_copy_guest_join_link.setVisible(true);
                        } else {
                            action_copy_guest_join_link.setVisible(false);
                        }
                    } else {
                        // For someone else's room, the owner is looked up in contacts, then in the
                        // directory. The call and chat entries are titled with the owner's full
                        // name only when both first and last names are known.
                        if (contactId != null) {
                            member = ContactManager.getInstance().findContact(contactId);
                            if (member == null) {
                                member = ContactManager.getInstance().findDirectoryContact(contactId);
                            }
                        }
                        menu.findItem(R.id.view_profile).setVisible(true);
                        MenuItem menu_call = menu.findItem(R.id.menu_call);
                        if (member != null && !TextUtils.isEmpty(member.getFirstName()) && !TextUtils.isEmpty(member.getLastName())) {
                            menu_call.setTitle(getString(R.string.menu_call) + " " + member.getFirstName() + " " + member.getLastName());
                        } else {
                            menu_call.setTitle(getString(R.string.menu_call));
                        }
                        menu_call.setVisible(true);
                        MenuItem menu_chat = menu.findItem(R.id.menu_chat);
                        if (member != null && !TextUtils.isEmpty(member.getFirstName()) && !TextUtils.isEmpty(member.getLastName())) {
                            menu_chat.setTitle(getString(R.string.chat) + " " + member.getFirstName() + " " + member.getLastName());
                        } else {
                            menu_chat.setTitle(getString(R.string.chat));
                        }
                        menu_chat.setVisible(true);
                    }

                    // In an active in-app room, participants and leave-room are offered and delete
                    // is hidden.
                    if (RoomManager.getInstance().isRoomActive(remoteId) && roomType == RoomInfoManager.TYPE_IN_APP) {
                        menu.findItem(R.id.action_view_participants).setVisible(true);
                        menu.findItem(R.id.action_leave_room).setVisible(true);
                        delete.setVisible(false);
                    }
                }
            }

            if (chatType.equalsIgnoreCase("SMS")) {
                menu.findItem(R.id.menu_sms_action_profile).setVisible(true);
            }

            // A visible call item with an icon gets an ImageView action view carrying the same
            // item id, so a tap reaches onClick's action_call case. A long press calls with type
            // 4097, and for group chats it does so only when rooms are disabled.
            if (cli.isVisible()) {
                if (cli.getIcon() != null) {
                    ImageView v = new ImageView(getActivity());
                    v.setId(cli.getItemId());
                    v.setImageDrawable(cli.getIcon());
                    v.setContentDescription(getString(R.string.call));
                    if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                        v.setContentDescription(getString(R.string.call_room));
                    }
                    cli.setActionView(v);
                    cli.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!chatType.equalsIgnoreCase("groupchat")) {
                                CallManager.getInstance().call(getActivity(), ChatFragment2.this.contact, 4097);
                            } else {
                                if (!AppHelper.isRoomsEnabled()) {
                                    CallManager.getInstance().callRoom(getActivity(), ChatFragment2.this.contact, 4097);
                                }
                            }
                            return true;
                        }
                    });
                    cli.getActionView().setOnClickListener(this);
                }
            }
        }
    }

    @Override
    protected void setupNavigation(boolean isRoot, final int resId, View.OnClickListener listener) {
        // The listener is created once. On tablets it refreshes the messaging list selection
        // before handling back.
        if (navigationClickListener == null) {
            navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        MessagingFragment messagingFragment = (MessagingFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag(MessagingFragment.TAG);
                        if (messagingFragment != null) {
                            messagingFragment.refreshSelection(true);
                        }
                    }
                    ((HomeScreenActivity) getActivity()).handleBackPress(false);
                }
            };
        }
        // A resource id of -1 is passed when the navigation icon should be hidden.
        if (AppHelper.isNavigationIconHidden()) {
            ((HomeScreenActivity) getActivity()).setBackNavigation(!isRoot, navigationClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setBackNavigation(!isRoot, navigationClickListener, R.drawable.action_top_nav_arrow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String contactId;
        GroupMember member = null;
        // Handles toolbar items. Every handled id returns true; anything else goes to the base
        // implementation.
        switch (item.getItemId()) {
            case R.id.action_video_call:
                // Video calls to the contact use type 2, the same value onMenuItemClick uses for
                // video_call.
                CallManager.getInstance().call(getActivity(), this.contact, 2);
                return true;
            case R.id.action_leave_room:
                Logger.d(TAG, "Onclick of Leave Room");
                if (messageBean.isSender()) {
                    contactId = messageBean.getTo();
                } else {
                    contactId = messageBean.getFrom();
                }
                // The room to leave belongs to the bean's other party. Nothing here hides the
                // progress; for groupchat windows updateRoomControls does so when it next runs.
                String roomJid = RoomInfoManager.getInstance().getRoomId(null, contactId);
                AppHelper.showProgress(getActivity(), "");
                RoomManager.getInstance().leaveRoom(roomJid, false);
                return true;

            case R.id.action_new_broadcast:
                if (messageBean.isSender()) {
                    contactId = messageBean.getTo();
                } else {
                    contactId = messageBean.getFrom();
                }
                int roomType = RoomInfoManager.getInstance().getRoomType(contactId);
                // External rooms open their URL. Otherwise the entry toggles: an active room is
                // left, a known room is joined, and a missing room id gives a toast.
                if (roomType == RoomInfoManager.TYPE_EXTERNAL) {
                    String rootUrl = RoomInfoManager.getInstance().getRoomUrl(null, contactId);
                    if (!TextUtils.isEmpty(rootUrl))
                        AppHelper.openUrl(rootUrl);
                    else {
                        Logger.d(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    roomJid = RoomInfoManager.getInstance().getRoomId(null, contactId);
                    if (RoomManager.getInstance().isRoomActive(roomJid)) {
                        Logger.d(TAG, "Onclick of Leave Room from option menu");
                        AppHelper.showProgress(getActivity(), "");
                        RoomManager.getInstance().leaveRoom(roomJid, false);
                    } else if (roomJid != null) {
                        Logger.d(TAG, "Onclick of Join Room from option menu");
                        io.reactivex.Observable subscribeObservable = RoomManager.getInstance().joinRoom(getActivity(), contactId, roomJid, null);
                        AppHelper.showProgress(getActivity(), "");
                        subscribeObservable.subscribe(result -> ChatFragment2.onJoinRoomSuccess(result),
                                result -> ChatFragment2.this.onJoinRoomError(result));
                    } else {
                        Logger.d(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return true;

            case R.id.action_mark:
                // The room dialing menu is anchored on rootView, which onCreateContextMenu treats
                // as a dialing menu anchor.
                if (CallManager.getInstance().hasRoomDialingOptions(this.contact)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("dialRoom", true);
                    AppHelper.showDialingMenu(this, rootView, bundle);
                } else {
                    CallManager.getInstance().callRoom(getActivity(), this.contact, 1);
                }
                return true;

            case R.id.view_profile:
            case R.id.action_profile:
                if (messageBean.isSender()) {
                    contactId = messageBean.getTo();
                } else {
                    contactId = messageBean.getFrom();
                }
                postProfileOpen(contactId);
                return true;

            case R.id.menu_sms_action_profile:
                Logger.d(TAG, "Onclick of menu SMS profile");
                // SMS profiles are keyed by contactId rather than by the From or To address.
                contactId = messageBean.getContactId();
                postProfileOpen(contactId);
                return true;
            case R.id.get_new_msg:
                ApiClient.getInstance().sync();
                return true;
            case R.id.menu_call:
                Logger.d(TAG, "Onclick of Call");
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (messageBean.isSender()) {
                        contactId = messageBean.getTo();
                    } else {
                        contactId = messageBean.getFrom();
                    }
                } else {
                    contactId = messageBean.getContactId();
                }
                // The contact is looked up in contacts, then in the directory. Nothing happens
                // when both miss. With dialing options a menu with dialRoom false is shown;
                // otherwise the member is called with type 1.
                if (contactId != null) {
                    member = ContactManager.getInstance().findContact(contactId);
                    if (member == null) {
                        member = ContactManager.getInstance().findDirectoryContact(contactId);
                    }
                }
                if (member != null) {
                    if (CallManager.getInstance().hasDialingOptions()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);
                        AppHelper.showDialingMenu(this, rootView, bundle);
                    } else {
                        CallManager.getInstance().callContact(getActivity(), member, 1);
                    }
                }
                return true;
            case R.id.menu_chat:
                Logger.d(TAG, "Onclick of Chat");
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (messageBean.isSender()) {
                        contactId = messageBean.getTo();
                    } else {
                        contactId = messageBean.getFrom();
                    }
                } else {
                    contactId = messageBean.getContactId();
                }
                if (contactId != null) {
                    member = ContactManager.getInstance().findContact(contactId);
                    if (member == null) {
                        member = ContactManager.getInstance().findDirectoryContact(contactId);
                    }
                }
                // A new chat is started with the member's JID, or with the display name when the
                // JID is empty.
                if (member != null) {
                    if (TextUtils.isEmpty(member.getJid())) {
                        startChat(AppHelper.getDisplayName(member));
                    } else {
                        startChat(member.getJid());
                    }
                }
                return true;
            case R.id.action_user:
                // Tablets show the member list in a common dialog with fragmentId 2001; phones
                // open the group member list screen. Both get the participants built by
                // showParticipants.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 2001);
                    bundle.putSerializable("participantList", participants);

                    ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);

                } else {
                    ((HomeScreenActivity) getActivity()).openGroupMemberList(participants, null);
                }
                return true;
            case R.id.action_view_participants:
                Logger.d(TAG, "Onclick of View Room Participants");
                showParticipantList();
                return true;
            case R.id.delete_chat:
                if (messageBean != null) {
                    // deleteConversation returns a type that is sent to analytics. The messaging
                    // list entry is removed only when the store reports the window as deleted, but
                    // the screen goes back in every case.
                    int type = messageStore.deleteConversation(messageBean.getWindowId());
                    Analytics.getInstance().getEventTracker().trackConversationDeleted(messageBean.getType(), type);
                    if (MessageStore.getInstance().isDeleted(messageBean.getWindowId())) {
                        MessagingFragment messagingFragment = (MessagingFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag(MessagingFragment.TAG);
                        if (messagingFragment != null) {
                            messagingFragment.removeConversation(messageBean.getWindowId());
                        }
                    }
                }
                ((HomeScreenActivity) getActivity()).handleBackPress(false);
                return true;
            case R.id.shared_content:
                if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
                    ((MainFragment) getParentFragment()).selectTab(1);
                }
                return true;
            case R.id.action_copy_guest_join_link:
                Logger.d(TAG, "Onclick of copy guest join link");
                // Failures in the copy and email entries, meaning an empty link or invitation,
                // give a short toast instead of acting.
                String link = RoomManager.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(link)) {
                    AppHelper.copyToClipboard(getContext(), link);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_copy_my_room_invitation:
                Logger.d(TAG, "Onclick of copy my room invitation");
                String invitation_link = RoomManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(invitation_link)) {
                    AppHelper.copyToClipboard(getContext(), invitation_link);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_email_my_room_invitation:
                Logger.d(TAG, "Onclick of email my room invitation");
                String inv = RoomManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(inv)) {
                    // The email subject is the invitation subject formatted with the app's full
                    // name.
                    String subject = String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name));
                    AppHelper.sendEmail(getContext(), subject, inv, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * As onJoinSuccess, this only hides the progress; the panel change comes from
     * updateRoomControls.
     */
    private static void onJoinRoomSuccess(Object result) throws Exception {
        AppHelper.hideProgress();
    }

    private void onJoinRoomError(Object result) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        AppHelper.hideProgress();
        // The check uses remoteId, as in onJoinError, and the join panel is restored only while
        // that room is inactive.
        if (!RoomManager.getInstance().isRoomActive(remoteId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    public void updatePresence(final PresenceBean presence) {
        // A null argument keeps the stored field. Inside the runnable, however, presence refers to
        // the argument, so a null argument renders offline and setPresenceState replaces the field
        // with an offline bean.
        if (presence != null) {
            this.presence = presence;
        }
        // Rendering runs on the UI thread, so callers can pass presence from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || subtitleView == null) {
                    return;
                }
                // The subtitle is hidden when presence is not supported or the voicemail service
                // is disabled.
                if (!AppHelper.isPresenceSupported() || !VoicemailManager.getInstance().isEnabled(getActivity())) {
                    subtitleView.setVisibility(View.GONE);
                    return;
                }

                // A presence without a show value is treated like none and shown as offline.
                boolean isKnown = (presence != null && !TextUtils.isEmpty(presence.getShowValue()));
                if (presence == null || !isKnown) {
                    setPresenceState(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                } else {
                    getString(R.string.status_dnd);
                    // A known presence stays hidden while the contact detail panel is open on a
                    // phone. It is passed to showPresence with true, whereas synthetic states pass
                    // false.
                    subtitleView.setVisibility(isDetailPanelOpen() ? View.GONE : View.VISIBLE);
                    PresenceManager.getInstance().showPresence(subtitleView, presence, true);
                }
            }
        });
    }

    private void setPresenceState(PresenceBean.PresenceState state) {
        if (VoicemailManager.getInstance().isEnabled(getActivity())) {
            subtitleView.setVisibility(isDetailPanelOpen() ? View.GONE : View.VISIBLE);
            // The state is turned into a show value and stored as the current presence, so the
            // next updateTitle call takes the updatePresence branch rather than the pending
            // branch.
            presence = new PresenceBean(PresenceManager.toShowValue(state));
            PresenceManager.getInstance().showPresence(subtitleView, presence, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    private void showSendError(View v) {
        // The failed message is read from the error icon's tag. Try again resends its body under
        // the same msgId, so the retry keeps the original id.
        final MessageBean message = (MessageBean) v.getTag();
        AppHelper.showAlertDialog(getActivity(), getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message), getActivity().getString(R.string.try_again), getActivity().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (message != null) {
                            sendMessage(message.getBody(), message.getMsgId());
                        }
                    }
                });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The dialRoom flag arrives through the intent extra that onCreateContextMenu attached;
        // items without it dial the contact.
        Intent intent = item.getIntent();
        boolean dialRoom = false;
        if (intent != null) {
            Bundle data = intent.getBundleExtra("menuItemView");
            if (data != null) {
                dialRoom = data.getBoolean("dialRoom");
            }
        }
        if (dialRoom) {
            // voice_call maps to call type 1 and video_call to 2. The room or the contact is
            // called depending on dialRoom.
            if (item.getItemId() == R.id.video_call || item.getItemId() == R.id.voice_call) {
                Logger.d(TAG, "Establishing voice call");
                int callType = 1;
                if (item.getItemId() != R.id.voice_call) {
                    callType = 2;
                }
                CallManager.getInstance().callRoom(getActivity(), contact, callType);
            }
        } else {
            if (item.getItemId() == R.id.video_call || item.getItemId() == R.id.voice_call) {
                Logger.d(TAG, "Launching voice or video call");
                int callType = 1;
                if (item.getItemId() != R.id.voice_call) {
                    callType = 2;
                }
                CallManager.getInstance().call(getActivity(), contact, callType);
            }
        }
        // The camera and gallery items come from the media menu; the chosen image arrives later in
        // onImagePicked.
        switch (item.getItemId()) {
            case R.id.camera:
                ImagePicker.captureFromCamera(this);
                break;
            case R.id.gallery:
                ImagePicker.pickFromGallery(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the bottom panel of a group chat from its room type and state: compose for an active
     * in-app room, a join button for an inactive one, meeting-join views for an external room, and
     * a read-only bar otherwise. It then refreshes the menu. Other chat types are left untouched.
     */
    private void updateRoomControls() {
        if ("groupchat".equalsIgnoreCase(chatType)) {
            // Any join or leave progress dialog is dismissed here, because room state changes lead
            // back to this method.
            AppHelper.hideProgress();
            String contactId;
            if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
                if (messageBean.isSender()) {
                    contactId = messageBean.getTo();
                } else {
                    contactId = messageBean.getFrom();
                }
            } else {
                contactId = messageBean.getContactId();
            }

            int roomType = RoomInfoManager.getInstance().getRoomType(contactId);

            String rootUrl = RoomInfoManager.getInstance().getRoomUrl(null, contactId);

            // In-app rooms need chat access as well; without it they fall through to the read-only
            // bar.
            if (roomType == RoomInfoManager.TYPE_IN_APP && UserAccess.getInstance().isChatEnabled()) {
                webexJoinLayout.setVisibility(View.GONE);
                // An active room shows compose and is refreshed. An inactive one shows the join
                // panel with its label reset to join.
                if (RoomManager.getInstance().isRoomActive(remoteId)) {
                    setJoinRoomVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    refreshRoom();
                    readOnlyView.setVisibility(View.GONE);
                } else {
                    composeView.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    readOnlyView.setVisibility(View.GONE);
                }
            } else if (roomType == RoomInfoManager.TYPE_EXTERNAL) {
                if (!TextUtils.isEmpty(rootUrl)) {
                    String text = "<a href='" + rootUrl + "'> " + getString(R.string.webex_my_personal_room) + "</a>";
                }
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);

                webexJoinLayout.setVisibility(View.VISIBLE);
                webexJoinButton.setVisibility(View.VISIBLE);
                webexMeetingView.setVisibility(View.VISIBLE);
                readOnlyView.setVisibility(View.GONE);
            } else {
                webexJoinLayout.setVisibility(View.GONE);
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(ColorUtils.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));
                infoIcon.setVisibility(View.VISIBLE);
            }
            // A room type of -1 forces the read-only bar visible in addition to whatever the
            // branches above set.
            if (roomType == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }
            refreshMenu();
        }
    }

    /**
     * On phones whose landing page is messaging, the activity menu is invalidated and rebuilt.
     * Otherwise the borrowed toolbar menu is prepared again directly, if setupViews has bound it.
     */
    private void refreshMenu() {
        if (getActivity() != null) {
            if (((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.MESSAGING
                    && !getResources().getBoolean(R.bool.isTablet)) {
                getActivity().invalidateOptionsMenu();
            } else if (this.toolbar != null) {
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        }
    }

    /**
     * Redraws the current items without changing the list.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds an outgoing message for this window and hands it to ApiClient. It is used for typed
     * text, retries, picked images and voice input after sending.
     */
    private void sendMessage(String msg, String id) {
        MessageBean newMessage = new MessageBean();
        newMessage.setTo(remoteId);
        newMessage.setType(chatType);
        newMessage.setLang(AppHelper.getLanguage());
        newMessage.setBody(msg);
        // A retry keeps its original id; a new message gets a random UUID.
        if (id != null) {
            newMessage.setMsgId(id);
        } else {
            newMessage.setMsgId(UUID.randomUUID().toString());
        }
        newMessage.setWindowId(windowId);
        // Member JIDs are added only once each, by a contains check, so a repeated member is sent
        // once.
        if (memberList != null) {
            ArrayList<JID> memberJids = new ArrayList<>();
            for (MemberItem bean : this.memberList) {
                JID jid = new JID(bean.getJid());
                if (!memberJids.contains(jid)) {
                    memberJids.add(jid);
                }
            }
            newMessage.setMembers(memberJids);
        }
        newMessage.setDomain(domain);
        // The sender is the current user's JID, and contactId is set to remoteId, the same value
        // as the recipient.
        newMessage.setFrom(ApiClient.getInstance().getUserJid());
        newMessage.setContactId(remoteId);
        newMessage.setCreatedTs(System.currentTimeMillis());

        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(newMessage);
        logMessageSend(newMessage);
        ApiClient.getInstance().sendMessage(request);
        // Clearing the input disables the send button through the text watcher. It also happens
        // for retries and picked images, which discards any draft typed in the meantime.
        messageInput.setText("");
    }

    private void logMessageSend(MessageBean newMessage) {

        String type = newMessage.getType();
        // Integer.MIN_VALUE is reported when the message has no member list, separating that case
        // from a list with zero members.
        int participants = Integer.MIN_VALUE;
        if (newMessage.getMemberList() != null) {
            participants = newMessage.getMemberList().size();
        }

        Analytics.getInstance().trackMessageSent(type, participants);
    }

    @Override
    public void onDestroyView() {

        // Pending setup and refresh runnables are dropped, so none touches views after
        // destruction. The keyboard is hidden before super while the input is still attached.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the adapter null, onMessagesChanged, refreshAdapter and the keyboard scroll become
        // no-ops.
        adapter = null;
        ((HomeScreenActivity) getActivity()).makeContentAccessible();
        super.onDestroy();
    }

    private void hideKeyboard() {
        try {
            // If setupViews never ran, messageInput is null and the exception that follows is
            // caught and logged.
            InputMethodManager imm = (InputMethodManager) getHostContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    private void postProfileOpen(final String contactId) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Opening is posted to the main looper, so it runs after the current click has finished
        // dispatching. Nothing happens when the fragment has no context.
        new Handler(context.getMainLooper()).post(() -> openContactProfile(contactId));
    }

    private void openContactProfile(String contactId) {
        // An empty id is ignored, as is a detached fragment.
        if (TextUtils.isEmpty(contactId)) {
            return;
        }
        if (getActivity() == null) return;

        Bundle b = new Bundle();
        b.putString("contactId", contactId);
        b.putString("msgType", messageBean.getType());
        ((HomeScreenActivity) getActivity()).openContactDetails(b);

    }

    private void openProfile(MessageBean messageBean) {
        String type = messageBean.getType();
        String authorId;
        // In group chats the author is the participant nickname when present, otherwise the From.
        // msgType is the window's type rather than the tapped message's.
        if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {
            if (TextUtils.isEmpty(messageBean.getParticipant())) {
                authorId = messageBean.getFrom();
            } else {
                authorId = messageBean.getParticipant();
            }
        } else {
            authorId = messageBean.getFrom();
        }

        if (!TextUtils.isEmpty(authorId)) {
            Bundle b = new Bundle();
            b.putString("msgType", this.messageBean.getType());
            b.putString("contactId", authorId);
            if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {
                // A MUCParticipant built from the nickname decides whether the author is a guest;
                // only guests get a formatted guest display name.
                MUCParticipant mucParticipant = new MUCParticipant();
                mucParticipant.setNickname(messageBean.getParticipant());
                if (mucParticipant.isGuest()) {
                    b.putString("guestDisplayName", AppHelper.formatName(messageBean.getGuestFirst(), messageBean.getGuestLast()));
                }
            }
            ((HomeScreenActivity) getBaseActivity()).openContactDetails(b);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshed after rotation. With a height of 1920 pixels, the keyboard threshold becomes
        // 288 pixels.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    private void startReply() {
        // Opens a private chat with the broadcast sender: an empty outgoing chat message is saved
        // to the store first and then opened by the activity.
        MessageBean newMessage = new MessageBean();
        newMessage.setBody("");
        newMessage.setFrom(ApiClient.getInstance().getUserJid());
        newMessage.setTo(messageBean.getFrom());
        newMessage.setType("chat");
        newMessage.setLang(AppHelper.getLanguage());
        newMessage.setCreatedTs(System.currentTimeMillis());
        newMessage.setIsSender(true);

        MessageStore.getInstance().saveMessage(newMessage);
        ((HomeScreenActivity) getActivity()).openMessage(newMessage);
    }

    /**
     * Left empty; setupViews installs the toolbar click listener itself.
     */
    @Override
    protected void setupToolbarMenu(Toolbar toolbar, MenuState menuState, Toolbar.OnMenuItemClickListener listener) {
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Returns false, leaving toolbar items to onOptionsItemSelected.
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /** A picked photo is sent in this chat as its URI, the form the chat shows. */
    @Override
    protected void onImagePicked(String uri) {
        sendMessage(uri, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Codes above 0x10000 are reduced to their low 16 bits, so 0x104D2 (66770) becomes 1234
        // and matches the voice request. A code of exactly 0x10000 is not reduced.
        int mRequestCode = requestCode > 0x10000 ? requestCode % 0x10000 : requestCode;

        switch (mRequestCode) {
            case 1234: {
                if (resultCode == Activity.RESULT_OK) {
                    // Results are read only on RESULT_OK, and an empty match list leaves the input
                    // unchanged.
                    ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        // The first, most likely, of the returned matches replaces the input text.
                        messageInput.setText(matches.get(0));
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows the room participant dialog for remoteId through the activity's dialog manager on the
     * child fragment manager. Dismissing it hides any progress dialog.
     */
    private void showParticipantsFragment() {
        Logger.d(TAG, "Launching Participants Fragment");
        ParticipantsFragment fragment = new ParticipantsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", remoteId);
        fragment.setArguments(bundle);
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppHelper.hideProgress();
            }
        });
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogManager().show(fragment, getChildFragmentManager(), ParticipantsFragment.TAG);
        }
    }

    /**
     * Same shape as startReply, except that the recipient is the given id, which may be a JID or a
     * display name.
     */
    private void startChat(String contactId) {

        MessageBean newMessage = new MessageBean();
        newMessage.setBody("");
        newMessage.setFrom(ApiClient.getInstance().getUserJid());
        newMessage.setTo(contactId);
        newMessage.setType("chat");
        newMessage.setLang(AppHelper.getLanguage());
        newMessage.setCreatedTs(System.currentTimeMillis());
        newMessage.setIsSender(true);

        MessageStore.getInstance().saveMessage(newMessage);
        ((HomeScreenActivity) getActivity()).openMessage(newMessage);
    }

    /**
     * Receives change notifications from MessageStore and RoomManager and decides which part of
     * the screen to refresh from the notification URI.
     */
    private class ChatContentObserver extends ContentObserver {
        public ChatContentObserver(Handler handler) {
            super(handler);

        }

        @Override
        public void onChange(boolean selfChange, Uri data) {
            super.onChange(selfChange, data);
            // Notifications are ignored while the fragment is detached.
            if (getActivity() == null)
                return;
            if (data != null) {
                // Participant list updates return before the refresh step, so they trigger nothing
                // here.
                if (data.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    return;
                }
                // The receive sound plays only when the AppHelper flag is set, the fragment is
                // visible and the URI is a message update. The flag is reset after every change
                // that gets past the checks above.
                if (AppHelper.playReceiveSound && !isHidden() && data.toString().startsWith(getString(R.string.messageupdate))) {
                    AppHelper.playSound(R.raw.receive_sound);
                }
                List<String> segments = data.getPathSegments();
                // A contacts URI whose first path segment is the contacts update and whose
                // contactId query matches the current peer notifies the parent. Other URIs that
                // start with the contacts update notify it for any contact.
                if (segments != null && segments.size() > 0 && segments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    String contactId = data.getQueryParameter("contactId");
                    if (messageBean != null && contactId != null) {
                        String currentContactId;
                        if (AppHelper.isOutgoing(messageBean)) {
                            currentContactId = messageBean.getTo();
                        } else {
                            currentContactId = messageBean.getFrom();
                        }
                        if (contactId.equalsIgnoreCase(currentContactId)) {
                            if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
                                ((MainFragment) getParentFragment()).onContactUpdated(messageBean);
                            }
                        }
                    }
                } else if (data.toString().startsWith(getString(R.string.contactsupdate))) {
                    if (messageBean != null) {
                        if (getParentFragment() != null) {
                            ((MainFragment) getParentFragment()).onContactUpdated(messageBean);
                        }
                    }
                } else if (data.toString().equals(getString(R.string.vcardupdate))) {
                    // vCard changes refresh the menu, since call and room entries depend on
                    // contact data.
                    refreshMenu();
                } else if (data.toString().equals(getString(R.string.canceljoinroomupdate))) {
                    // A cancelled join resets the button label to join.
                    joinRoomButton.setText(R.string.join_room);
                }
            }
            AppHelper.playReceiveSound = false;

            // After 500 ms the view model is asked for this window's messages again, and room list
            // updates also refresh the room controls. Each change posts its own runnable, so
            // bursts of changes are not merged.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    messageListViewModel.getMessages(windowId);
                    if (data != null) {
                        if (data.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                            updateRoomControls();
                        }
                    }

                }
            }, 500);
        }
    }

    private void showParticipantList() {
        // Alias, broadcast and alert windows show the locally built participant list; other types
        // open the room participant dialog.
        if (chatType.equalsIgnoreCase("groupalias") || chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2001);
                bundle.putSerializable("participantList", participants);

                ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);

            } else {
                ((HomeScreenActivity) getActivity()).openGroupMemberList(participants, null);
            }
        } else {

            showParticipantsFragment();
        }
    }

    public void joinRoomIfVisible() {
        // The join path runs only when the join panel is visible, and then it goes through onClick
        // like a real tap.
        if (joinRoomParent.getVisibility() != View.VISIBLE) {
            return;
        }
        joinRoomButton.callOnClick();
    }

    private void setJoinRoomVisibility(int visibility) {
        joinRoomParent.setVisibility(visibility);

    }

    private void subscribeKeyboardVisibility() {
        // The null check prevents a second listener while one is active. distinctUntilChanged
        // passes only changes between shown and hidden, so each keyboard opening scrolls once.
        if (subscription == null) {
            subscription = io.reactivex.Observable.<Boolean>create((emitter) -> subscribeKeyboardListener(emitter))
                    .distinctUntilChanged()
                    .subscribe(shown -> scrollToBottomIfKeyboardShown(shown));
        }
    }

    private void subscribeKeyboardListener(io.reactivex.ObservableEmitter<Boolean> emitter) throws Exception {
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                // For example, with a screen height of 2000 and a visible frame of 1300, the
                // difference of 700 exceeds 300 and true is emitted.
                int heightDiff = screenHeight - visibleFrame.height();
                // The keyboard counts as shown when it covers more than 15% of the screen
                if (heightDiff > screenHeight * 0.15) {
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        // The cancellable removes the layout listener when the subscription is disposed in onStop.
        emitter.setCancellable(() -> removeKeyboardListener(onGlobalLayoutListener));

    }

    private void removeKeyboardListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private void scrollToBottomIfKeyboardShown(Boolean shown) throws Exception {
        // A smooth scroll toward the end of the list runs only when the keyboard appears and the
        // list has items.
        if (shown && adapter != null && adapter.getItemCount() > 0) {
            layoutManager.smoothScrollToPosition(recyclerView, null, adapter.getItemCount());
        }
    }

    public boolean isDetailPanelOpen() {
        // On tablets, or when the activity is gone or finishing, the panel counts as closed. On
        // phones it is open while ContactDetailDialogFragment is added, and presence subtitles
        // stay hidden then.
        if (getResources().getBoolean(R.bool.isTablet) || getActivity() == null || getActivity().isFinishing()) {
            return false;
        }
        Fragment contactDetails = getActivity().getSupportFragmentManager().findFragmentByTag(ContactDetailDialogFragment.TAG);
        return (contactDetails != null && contactDetails.isAdded());
    }

    public void onRoomDataChanged() {
    }
}
