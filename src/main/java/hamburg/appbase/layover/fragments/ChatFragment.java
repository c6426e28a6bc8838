/*
 * Shows one chat conversation as a scrolling message list and sends text or picked images into it.
 * onCreate reads the hangout, receiver and conversation ids and starts two independent loads: one
 * for the conversation's users and one for its newest messages plus metadata. Each load ends in
 * refreshMessages, which merges server messages with locally confirmed pending ones into the
 * adapter's list, and in setupActionbar, which builds the header once users are known. Sending
 * appends to an existing conversation, or, when no conversation id exists yet, starts one with the
 * receiver and then loads it. Reaching the top of the list raises messageLimit and reloads, and a
 * layout listener on the window scrolls the list when the visible height changes sharply.
 */
package hamburg.appbase.layover.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.MessageAdapter;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.layover.model.Conversation;
import hamburg.appbase.layover.model.Message;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends ImagePickerFragment implements View.OnClickListener, Callback {
    private final String debugTag = "MsgChat_Frag_Debug:";
    /**
     * Path segments shared by the ApiRequest queries and the ApiResponses lookups; loadMessages
     * and loadUsers must use the same values to read back what they requested.
     */
    private final String conversationsKey = "conversationsById";
    private final String usersKey = "users";
    private final String messagesKey = "messages";
    /**
     * Time-sorted merge of loadedMessages and pendingMessages, and the list passed to
     * MessageAdapter. It is only cleared and refilled, never reassigned.
     */
    private final ArrayList<Message> allMessages = new ArrayList<>();
    /**
     * Filled by loadUsers; setupActionbar does nothing while this is empty.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * -1 means no conversation exists yet: the load methods skip work, and sendMessage starts a
     * conversation instead of appending.
     */
    private int conversationId = -1;
    private int receiverId = -1; // Filled, when conversation contains only two users
    /**
     * Only read in onCreate to derive isHangout.
     */
    private int hangoutId = -1;
    /**
     * Replaced wholesale by each message load, since every load requests the range from 0.
     */
    private ArrayList<Message> loadedMessages = new ArrayList<>();
    /**
     * Messages confirmed by a send but not yet returned by a load; refreshMessages drops each one
     * once an equal message appears in loadedMessages.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<>();
    private RecyclerView messageList;
    private MessageAdapter adapter = new MessageAdapter(allMessages);
    /**
     * Stays true until the first message load finishes; while it is true, scrollToSavedPosition
     * always scrolls to the bottom.
     */
    private boolean firstLoad = true;

    /**
     * Upper bound of the requested message range, raised by 50 each time the user reaches the top
     * while more messages exist.
     */
    private int messageLimit = 50;
    /**
     * Message count reported by the server's length request, compared against allMessages.size()
     * to decide whether older messages remain.
     */
    private int totalMessageCount = 0;
    /**
     * Lets the first scroll event seen at position 0 pass without triggering a reload.
     */
    private boolean atStartPending = true;
    /**
     * The id of the message that was last in allMessages before a reload, so
     * scrollToSavedPosition can find it again.
     */
    private int lastMessageId = -1;

    private EditText messageInput;
    /**
     * Makes refreshMessages scroll to the bottom and send refreshConversationForUser only once, on
     * the first refresh that has loaded messages.
     */
    private boolean needsScrollInit = true;
    private ImageView sendButton;
    /**
     * Sender lookup for refreshMessages; loadUsers adds or replaces entries, and nothing removes
     * them.
     */
    private Map<Integer, User> usersById = new HashMap<>();
    /**
     * Last height difference stored by adjustForKeyboard; scrollByKeyboard subtracts it so its
     * scroll is relative to that earlier one.
     */
    private int keyboardOffset = 0;
    private Conversation conversation;
    private ProgressBar sendLoader;
    /**
     * Held so onDestroyView can remove it from the activity's decor view, which outlives this
     * fragment's view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Seeded from the arguments in onCreate, then overwritten from the conversation type after
     * each message load; isPrivate selects the header layout in setupActionbar.
     */
    private boolean isHangout = false;
    private boolean isPrivate = false;

    /**
     * -1 marks an id as absent, matching the default onCreate uses when reading these keys back.
     */
    public static ChatFragment newInstance(int hangoutId, int receiverId, int conversationId) {
        Bundle args = new Bundle();
        args.putInt("hangoutId", hangoutId);
        args.putInt("receiverId", receiverId);
        args.putInt("conversationId", conversationId);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scrolls the list by the new height difference less 96 and stores that difference; for
     * example, 700 scrolls by 604 and leaves keyboardOffset at 700.
     */
    private void adjustForKeyboard(int heightDiff) {
        messageList.scrollBy(0, heightDiff - 96);
        keyboardOffset = heightDiff;
    }

    /**
     * Builds the header only when a view exists, either the one passed in or the fragment's
     * current view.
     */
    private void refreshIfAttached(View view) {
        if (null == view) view = getView();
        if (null == view) {
            return;
        }
        setupActionbar();
    }

    /**
     * With a conversation, the server's copy of the message is kept as pending so it shows before
     * the next load. Without one, the call creates the conversation and the full conversation is
     * then loaded. A failed send puts the text back into the input and shows an error.
     */
    private void sendMessage(String text, String type, String data) {
        // Image messages arrive with null text, so a failed send restores only text messages into
        // the input. A JSONException while building the request is only logged, and nothing is
        // sent.
        try {
            if (conversationId > -1) {
                JSONObject messageJson = Message.createMessageJson(text, type, data, conversationId);
                // The loader takes the send button's place until the request settles; both
                // callbacks swap them back.
                sendLoader.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                SessionManager.instance.connection.request(new ApiRequest("addMessageToConversation"), messageJson).then(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        scrollToBottom();
                        sendLoader.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        // The server's reply becomes a local Message held as pending, so it shows
                        // up before the next load returns it.
                        Message msg = new Message();
                        msg.deserialize(new ApiResponses((JSONObject) result));
                        pendingMessages.add(msg);
                        refreshMessages();
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        sendLoader.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                        if (null != text) {
                            messageInput.setText(text);
                        }
                        ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                    }
                });
            } else {
                JSONObject messageJson = Message.createMessageJson(text, type, data);
                JSONObject params = new JSONObject();
                // receiverId comes from the arguments or from the last setupActionbar run for a
                // private chat.
                params.put("receiverId", receiverId);
                params.put("message", messageJson);
                SessionManager.instance.connection.request(new ApiRequest("startConversationWithMessage"), params).then(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        logDebug("databaseDebug startConversationWithMessage", result);
                        // The reply is taken as the new conversation id, so later sends take the
                        // first branch and the full conversation can now load.
                        conversationId = (int) result;
                        loadConversation();
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        error.printStackTrace();
                        if (null != text) {
                            messageInput.setText(text);
                        }
                        ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logDebug(Object... items) {
        SessionManager.log(debugTag, items);
    }

    private void sendInput(boolean isImage) {
        if (isImage) {
            pickImage();
        } else {
            // Whitespace-only input sends nothing. The field is cleared right away, before the
            // server replies; a failure puts the text back.
            String textMessage = messageInput.getText().toString().trim();
            if (!textMessage.isEmpty()) {
                sendMessage(textMessage, "standard", null);
                messageInput.setText("");
            }
        }

    }


    /**
     * Called after message loads, user loads and successful sends, so either list may still be
     * empty when it runs.
     */
    private void refreshMessages() {
        // Removes not pending messages from array list
        ArrayList<Message> stillPending = new ArrayList<>();
        for (Message message : pendingMessages) {
            // indexOf uses Message equality, so a pending copy disappears as soon as a load
            // returns an equal message.
            if (loadedMessages.indexOf(message) == -1) {
                stillPending.add(message);
            }
        }
        pendingMessages = stillPending;
        logDebug("messages count " ,loadedMessages.size());
        allMessages.clear();
        for (Message message : loadedMessages) {
            allMessages.add(message);
        }
        for (Message message : pendingMessages) {
            allMessages.add(message);
        }
        // Sorts by ascending time. Collections.sort is stable, so messages with equal times keep
        // loaded-before-pending order.
        Collections.sort(allMessages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return Double.valueOf(lhs.time).compareTo(Double.valueOf(rhs.time));
            }
        });

        for (int i = 0; i < allMessages.size(); i++) {
            allMessages.get(i).pending = isPrivate;
        }
        for (Message message : allMessages) {
            // A sender not yet in usersById gets an empty User, so the adapter never sees null.
            // The refresh that follows loadUsers fills in the real sender.
            message.sender = usersById.get(message.senderId);

            if (null == message.sender) {
                message.sender = new User();
            }
        }
        adapter.notifyDataSetChanged();
        // Runs once, on the first refresh that has loaded messages. It sends the conversation id
        // and the id of the last message in sorted order; the reply is only logged.
        if (needsScrollInit && loadedMessages.size() > 0) {
            scrollToBottom();
            needsScrollInit = false;

            if(allMessages.size()>0){
                try {
                    JSONObject params = new JSONObject();
                    params.put("conversationId",conversationId);
                    params.put("lastMessageTimestamp", allMessages.get(allMessages.size() - 1).id);

                    SessionManager.instance.connection.request(new ApiRequest("refreshConversationForUser"),params)
                            .then(new DoneCallback<Object>() {
                                    @Override
                                    public void onDone(Object result) {
                                        Log.d("TESTING","refreshConversationForUser:"+result.toString());
                                    }
                                })
                                .fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception error) {
                                        error.printStackTrace();
                                    }
                                });
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Scrolls only while the list can still move down. With keyboardOffset 700 and a new
     * difference of 100, it scrolls by -600.
     */
    private void scrollByKeyboard(int heightDiff) {
        if (messageList.canScrollVertically(1)) {
            messageList.scrollBy(0, heightDiff - keyboardOffset);
        }
    }

    /**
     * Batches five requests: messages 0..messageLimit with their fields, the message count, the
     * conversation's name, type and creator, the conversation's picture sizes, and the message
     * picture sizes.
     */
    private void loadMessages() {

        if (conversationId != -1) {
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    totalMessageCount = response.read(totalMessageCount, conversationsKey, conversationId, messagesKey, "length");

                    logDebug(response);

                    // Records the newest shown message before the list is replaced, so
                    // scrollToSavedPosition can find it afterwards.
                    if (allMessages.size() > 0) {
                        lastMessageId = allMessages.get(allMessages.size() - 1).id;
                    }

                    conversation = response.getObject(Conversation.class, conversationsKey, conversationId);
                    // The server's type overrides the guess made from the arguments in onCreate.
                    isPrivate = conversation.type.equals("single");
                    isHangout = conversation.type.equals("hangout");
                    setupActionbar();
                    loadedMessages.clear();
                    loadedMessages.addAll(response.getList(loadedMessages, Message.class, conversationsKey, conversationId, messagesKey));
                    refreshMessages();
                    // This runs before firstLoad is cleared, so the first load always ends
                    // scrolled to the bottom.
                    scrollToSavedPosition();
                    if (firstLoad) {
                        firstLoad = false;
                    }
                    // Marks as read only while the fragment is resumed; onResume covers loads that
                    // finish while it is paused.
                    if (isResumed()) {
                        markAsRead();
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            },
                    new ApiRequest(conversationsKey, conversationId, messagesKey, ApiRequest.range(0, messageLimit), ApiRequest.fields("_id", "time", "text", "type", "data", "userFromId")),
                    new ApiRequest(conversationsKey, conversationId, messagesKey, "length"),
                    new ApiRequest(conversationsKey, conversationId, ApiRequest.fields("name", "type", "creatorId")),
                    new ApiRequest(conversationsKey, conversationId, "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle")),
                    new ApiRequest(conversationsKey, conversationId, messagesKey, ApiRequest.range(0, messageLimit), "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle")));
        }
    }

    /**
     * Requests the users' basic fields, gender and picture sizes, then rebuilds users and
     * usersById. The following refreshMessages fills in senders that were empty, and the header
     * can now be built.
     */
    private void loadUsers() {
        if (conversationId != -1) {
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    users.clear();
                    users.addAll(response.getList(new ArrayList<User>(), User.class, conversationsKey, conversationId, usersKey));

                    for (User user : users) {
                        usersById.put(user.id, user);
                    }
                    refreshMessages();
                    refreshIfAttached(null);

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            },
                    new ApiRequest(conversationsKey, conversationId, usersKey, ApiRequest.fields("_id", "isOnline", "firstname", "lastname")),
                    new ApiRequest(conversationsKey, conversationId, usersKey, "gender", ApiRequest.fields("_id", "name")),
                    new ApiRequest(conversationsKey, conversationId, usersKey, "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle")));
        }
    }

    /**
     * The user and message loads may finish in either order; both paths end in refreshMessages and
     * setupActionbar, which cope with the other data being absent.
     */
    private void loadConversation() {
        if (conversationId != -1) {
            loadUsers();
            loadMessages();
        }
    }

    /**
     * Posts the scroll so it runs after the RecyclerView has laid out the newly notified data.
     * Does nothing while the adapter is empty or before the view exists.
     */
    private void scrollToBottom() {
        logDebug("test123 scrollBottom", adapter.getItemCount());

        if (adapter.getItemCount() < 1) {
            return;
        }
        if (null != messageList) {
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageList.scrollToPosition(adapter.getItemCount() - 1);
                }
            });

        }
    }

    /**
     * Scrolls to the bottom unless the load is not the first and more than two items lie below the
     * last visible one. Example: 150 items with item 40 last visible gives 110 > 2, so the message
     * with lastMessageId is moved to the top; with item 148 visible the result is 2, so it scrolls
     * down. If no message has that id, nothing scrolls.
     */
    private void scrollToSavedPosition() {
        if (null == adapter || null == messageList) {
            return;
        }
        if (adapter.getItemCount() - ((LinearLayoutManager) messageList.getLayoutManager()).findLastVisibleItemPosition() > 2 && !firstLoad) {
            for (int i = 0; i < allMessages.size(); i++) {
                if (allMessages.get(i).id == lastMessageId) {
                    ((LinearLayoutManager) messageList.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        } else {
            scrollToBottom();
        }

    }

    /**
     * Runs on every scroll event. Example: after the first pass at the top, 50 shown of 120 raises
     * the limit to 100 and reloads; 100 shown raises it to 150; at 120 shown the loading stops.
     * The count includes pending messages.
     */
    private void loadOlderMessages() {

        int position = ((LinearLayoutManager) messageList.getLayoutManager()).findFirstVisibleItemPosition();
        if (atStartPending && position == 0) {
            atStartPending = false;
        } else {
            if (position == 0 && allMessages.size() < totalMessageCount) {
                messageLimit += 50;
                loadMessages();
            }
        }

    }

    /**
     * No callbacks are attached, so the result is not observed; a JSONException is only logged.
     */
    private void markAsRead() {
        JSONObject data = new JSONObject();
        try {
            data.put("conversationId", conversationId);
            SessionManager.instance.connection.request(new ApiRequest("updateReadingStatus"), data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs MainActivity, which supplies the permission request. The picker starts only after
     * read-storage permission is granted, and its result comes back through onActivityResult.
     */
    private void pickImage() {
        if (null == getActivity() || !(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity activity = ((MainActivity) getActivity());

        activity.requestPermissions(false, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                LayoverApplication.instance.disableTimer();
                startActivityForResult(pickIntent, 46);
            }
        });
    }

    // Configures header menu
    private void setupActionbar() {
        // Returns early until users are loaded, so the calls from lifecycle and load callbacks
        // take effect only once users exist. Each later call builds a fresh ViewConfig.
        logDebug("setupActionbar", "user id", "users.size()", users.size());
        if (users.size() == 0) {
            return;
        }

        ViewConfig config;
        if (isPrivate) {
            User user = null;

            // Takes the last user in the list whose id differs from the signed-in user as the
            // receiver used by the profile link.
            for (User currentUser : users) {
                if (currentUser.id != SessionManager.instance.getUserId()) {
                    user = currentUser;
                }
            }

            if (null != user) {
                receiverId = user.id;
            }
            config = new ViewConfig();
            // A private chat's name is passed through formatAddress, a group chat's through
            // truncate; without a name, a generic string resource is used.
            config.setTitle(conversation != null && conversation.name != null && !conversation.name.isEmpty() ? AddressFormatter.formatAddress(conversation.name) : getString(R.string.chat));

            if (conversation != null && conversation.getPictureJson() != null && conversation.getPictureJson().length() > 0) {
                config.setRightProfilePicture(conversation.getPictureJson());
            } else {
                config.setImageButtonIconRes(R.drawable.profile_placeholder);
            }

            config.setProfileImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showFragment(ProfileFragment.newInstance(receiverId), 2);
                }
            });
        } else {
            config = new ViewConfig();
            config.setTitle(conversation != null && conversation.name != null && !conversation.name.isEmpty() ? AddressFormatter.truncate(conversation.name) : getString(R.string.group_chat));

            if (conversation != null && conversation.getPictureJson() != null && conversation.getPictureJson().length() > 0) {
                config.setRightProfilePicture(conversation.getPictureJson());
            } else {
                config.setImageButtonIconRes(R.drawable.ic_information_white);
            }

            config.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The creator gets the edit screen and other members get the info screen;
                    // tapping the header and tapping the picture do the same thing.
                    if (conversation.creatorId == SessionManager.instance.getUserId()) {
                        ((MainActivity) getActivity()).showFragment(GroupChatEditFragment2.newInstance(conversationId), 5);
                    } else {
                        ((MainActivity) getActivity()).showFragment(GroupChatInfoFragment.newInstance(conversationId), 1);
                    }
                }
            }).setProfileImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (conversation.creatorId == SessionManager.instance.getUserId()) {
                        ((MainActivity) getActivity()).showFragment(GroupChatEditFragment2.newInstance(conversationId), 5);
                    } else {
                        ((MainActivity) getActivity()).showFragment(GroupChatInfoFragment.newInstance(conversationId), 1);
                    }
                }
            });
        }

        ((MainActivity) getActivity()).applyFragmentConfig(this, config);
    }

    @Override
    public void onConfirm() {
        // Rebuilds the header through setupActionbar.
        setupActionbar();
    }


    @Override
    public void onUrisReady(int id, Uri... uris) {
    }


    // Sends every uploaded image url as an image message
    @Override
    public void onUrlsReady(int id, String... urls) {
        // Each url goes out as its own image message with null text, in a separate request.
        for (String url : urls) {
            sendMessage(null, "image", url);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result carrying data goes to onImagePicked, with the current loaded-message count as
        // its id; a result without data is ignored.
        if (null == data) {
            return;
        }
        onImagePicked(loadedMessages.size(), data);
    }

    @Override
    public void onClick(View v) {
        // Both the send button and the image button route through sendInput, told whether an image
        // is meant.
        switch (v.getId()) {
            case R.id.message_send:
                sendInput(false);
                break;
            case R.id.send_image:
                sendInput(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments default to -1, which each field treats as absent.
        hangoutId = getArguments().getInt("hangoutId", -1);
        receiverId = getArguments().getInt("receiverId", -1);
        conversationId = getArguments().getInt("conversationId", -1);

        isHangout = hangoutId != -1;
        isPrivate = receiverId != -1 && !isHangout;
        // Points the session's filter id at this conversation; onPause resets it to 0 and onResume
        // restores it.
        SessionManager.instance.setFilterId(conversationId);

        // Restores an id saved by onSaveInstanceState only when the arguments had none, such as a
        // conversation started by sendMessage before the fragment was recreated.
        if (null != savedInstanceState && conversationId == -1) {
            conversationId = savedInstanceState.getInt("conversationId", -1);
            SessionManager.instance.setFilterId(conversationId);
        }
        // Loading starts before any view exists; the adapter already exists, and scrollToBottom
        // and scrollToSavedPosition return early without a list.
        loadConversation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_messages_chat, container, false);
        messageList = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Every scroll event checks whether the top was reached and older messages should load.
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                loadOlderMessages();
            }
        });
        messageList.setAdapter(adapter);
        messageInput = (EditText) view.findViewById(R.id.message_input);
        // Enter sends the text and the event is consumed. Because the input is cleared after a
        // send, a second event for the same key finds it empty and sends nothing.
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        sendInput(false);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        sendButton = (ImageView) view.findViewById(R.id.message_send);
        sendButton.setOnClickListener(this);
        view.findViewById(R.id.send_image).setOnClickListener(this);
        sendLoader = (ProgressBar) view.findViewById(R.id.sendLoader);

        sendLoader.setVisibility(View.GONE);
        final View decorView = getActivity().getWindow().getDecorView();
        // Watches the window's visible frame height and scrolls the message list when it changes
        // sharply.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private int previousHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int currentHeight = visibleFrame.height();
                // previousHeight starts at 0, so the first layout only records the height. A drop
                // of more than 150 (for example 1800 to 1100) calls adjustForKeyboard, a rise of
                // more than 150 calls scrollByKeyboard, and smaller changes only update
                // previousHeight.
                if (previousHeight != 0) {
                    if (previousHeight > (currentHeight + 150)) {
                        int heightDiff = decorView.getHeight() - visibleFrame.bottom;
                        adjustForKeyboard(heightDiff);
                    } else if ((previousHeight + 150) < currentHeight) {
                        int heightDiff = decorView.getHeight() - visibleFrame.bottom;
                        scrollByKeyboard(heightDiff);
                    }
                }
                previousHeight = currentHeight;
            }
        });

        // Covers users that finished loading before this view was created.
        setupActionbar();

        refreshIfAttached(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener from the activity's decor view so it stops scrolling a destroyed
        // list.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id so a conversation created during this instance survives recreation;
        // onCreate reads it back.
        outState.putInt("conversationId", conversationId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the session's filter id while the chat is not in front.
        SessionManager.instance.setFilterId(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the conversation as read on each return to the foreground.
        markAsRead();
        if (conversationId != -1) {
            SessionManager.instance.setFilterId(conversationId);
        }
        setupActionbar();
    }
}
