/*
 * Builds the inbox list for the signed-in user from one batched load. onCreate requests
 * conversations, friend requests, hangout invites and the user's own picture, then flattens them
 * into the shared items list in a fixed order and refreshes. The adapter wraps that same list
 * instance, so the list is changed in place and notifyDataSetChanged is enough to redraw it.
 * updateHeader pushes the toolbar setup to MainActivity and is rerun on resume and on confirm. The
 * floating menu opens a group chat editor or a user picker, whose choice leads through a
 * conversation lookup to a chat.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.InboxAdapter;
import hamburg.appbase.layover.model.Conversation;
import hamburg.appbase.layover.model.FeedItem;
import hamburg.appbase.layover.model.FriendRequest;
import hamburg.appbase.layover.model.HangoutInvitation;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views.CustomFabMenu;
import hamburg.appbase.layover.views2.ViewBinder;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;
import java.util.Collections;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Inbox screen for the session user, listing friend requests, hangout invitations and
 * conversations. It also acts as the ViewBinder handed to SelectCrewFragment, and onUserChosen then
 * opens a one-to-one chat.
 */
public class InboxFragment extends BaseFragment implements ViewBinder, Callback {

    /**
     * Final and filled in place because the adapter below keeps this exact list; assigning a new
     * list would leave the adapter showing the old one.
     */
    private final ArrayList<FeedItem> items = new ArrayList<>();
    private final InboxAdapter adapter = new InboxAdapter(items);
    /**
     * Set in onCreateView; animateFabIn needs it set.
     */
    private CustomFabMenu fabMenu;
    /**
     * The session user, taken from the load in onCreate; while it is null the header shows the
     * placeholder image.
     */
    private User profile;

    /**
     * onCreateView passes its new view because getView() returns null until onCreateView has
     * returned; other callers pass null. With no view at all, as when the load finishes before the
     * view is created, it does nothing, and onCreateView refreshes later.
     */
    private void refresh(View parent) {
        View view = parent == null ? getView() : parent;
        if (view == null) {
            return;
        }

        adapter.notifyDataSetChanged();
        updateHeader();
    }

    private void updateHeader() {
        // Uses the profile picture JSON when there is one, with -1 as the image resource;
        // otherwise no picture and the placeholder resource. Example: profile still null gives
        // picture null and placeholder_profilebackground.
        ViewConfig config = new ViewConfig()
                .setTitleImageRes(R.drawable.logo_large)
                .setLeftProfilePicture(profile != null && profile.getPictureJson() != null ? profile.getPictureJson() : null)
                .setLeftProfileImageRes(profile != null && profile.getPictureJson() != null ? -1 : R.mipmap.placeholder_profilebackground)
                .setProfileImageClickListener(new View.OnClickListener() {
                    // Tapping the profile image opens ProfileFragment for the session user's own
                    // id.
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).showFragment(ProfileFragment.newInstance(
                            SessionManager.instance.getUserId()
                        ), 6);
                    }
                })
                .setImageButtonIconRes(R.drawable.ic_settings)
                .setClickListener(new View.OnClickListener() {
                    // The settings icon button opens SettingsFragment.
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).showFragment(SettingsFragment.newInstance(), 1);
                    }
                });

        ((MainActivity)getActivity()).applyFragmentConfig(this, config);
    }

    /**
     * Puts the menu 128 pixels below its place, then slides it back to 0 over 256 ms, easing in
     * and out.
     */
    private void animateFabIn() {
        fabMenu.setTranslationY(128.0F);
        fabMenu.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);
    }

    @Override
    public void onConfirm() {
        updateHeader();
        animateFabIn();
    }

    /**
     * No action on cancel.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onUserChosen(final User user, View view) {
        final int userId = user.id;

        // popBackStackImmediate runs the pop now, before the query, so the back stack is already
        // popped when the chat fragment is shown.
        getFragmentManager().popBackStackImmediate();

        SessionManager.instance.connection.get(new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "conversationWith",
                userId,
                "_id"
        )).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                // The reply can arrive after this fragment has been detached; in that case no chat
                // is opened.
                if (getActivity() == null) {
                    return;
                }
                // Reads the id back along the same path that was requested.
                int id = ApiResponses.getInt(result,
                        "usersById",
                        SessionManager.instance.getUserId(),
                        "conversationWith",
                        userId,
                        "_id"
                );
                ((MainActivity) getActivity()).showFragment(ChatFragment.newInstance(-1, userId, id), 3);
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                // On failure nothing is shown to the user; the stack trace is only printed.
                result.printStackTrace();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load receives the listener followed by the requests listed below. Each request names a
        // path (root, user id, nested nodes), and ApiRequest.fields picks the leaf fields.
        // onResult reads from the ApiResponses it is given along those same paths.
        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses response) {
                // Cleared first so a repeated result replaces the entries instead of adding to
                // them.
                items.clear();

                ArrayList<HangoutInvitation> hangoutInvites = new ArrayList<>();
                ArrayList<FriendRequest> friendRequests = new ArrayList<>();
                ArrayList<Conversation> conversations = new ArrayList<>();

                friendRequests.addAll(response.getList(friendRequests,
                    FriendRequest.class,
                    "usersById",
                    SessionManager.instance.getUserId(),
                    "userFriendRequests")
                );

                hangoutInvites.addAll(response.getList(hangoutInvites,
                        HangoutInvitation.class,
                        "usersById",
                        SessionManager.instance.getUserId(),
                        "userHangoutInvites")
                );

                conversations.addAll(response.getList(conversations,
                    Conversation.class,
                    "userConversations",
                    SessionManager.instance.getUserId()));
                // Sorted by Conversation's own ordering; friend requests and invites keep the
                // order they came in.
                Collections.sort(conversations);

                // Fixed order in the list: all friend requests, then all hangout invites, then
                // conversations. With 2 requests, 1 invite and 3 conversations they sit at
                // positions 0-1, 2 and 3-5.
                for (FriendRequest friendRequest : friendRequests) {
                    items.add(new FeedItem(friendRequest));
                }

                for (HangoutInvitation hangoutInvitation : hangoutInvites) {
                    items.add(new FeedItem(hangoutInvitation));
                }

                for (Conversation conversation : conversations) {
                    items.add(new FeedItem(conversation));
                }

                // Read from the usersById node that the picture request fills; refresh then
                // redraws the list and header.
                profile = response.getObject(User.class,
                        "usersById", SessionManager.instance.getUserId());
                refresh(null);
            }

            @Override
            public void onError(Exception e) {
                // On error the list keeps what it had; only the trace is printed.
                e.printStackTrace();
            }
        }, new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                ApiRequest.fields("_id", "name", "type", "isOnline", "creatorId")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "picture",
                "size",
                ApiRequest.fields("original", "tiny", "small", "middle")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "lastMessage",
                ApiRequest.fields("text", "time")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "hangout",
                ApiRequest.fields("_id")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "hangout",
                "place",
                ApiRequest.fields("_id")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "users",
                "gender",
                ApiRequest.fields("_id", "name")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "users",
                "_id"
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "users",
                "picture",
                "size",
                ApiRequest.fields("original", "tiny", "small", "middle")
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "readingStatus"
        ), new ApiRequest(
                "userConversations",
                SessionManager.instance.getUserId(),
                "hasUnreadMessagesForUserId",
                SessionManager.instance.getUserId()
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "picture",
                "size",
                ApiRequest.fields("original", "tiny", "small", "middle")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriendRequests",
                ApiRequest.fields("time", "_id")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriendRequests",
                "sender",
                ApiRequest.fields("_id", "firstname", "lastname", "isOnline")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriendRequests",
                "sender",
                "picture",
                "size",
                ApiRequest.fields("original", "tiny", "small", "middle")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriendRequests",
                "sender",
                "gender",
                ApiRequest.fields("_id", "name")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                ApiRequest.fields("time", "_id")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                "sender",
                ApiRequest.fields("_id", "firstname", "lastname", "isOnline")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                "sender",
                "picture",
                "size",
                ApiRequest.fields("original", "tiny", "small", "middle")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                "sender",
                "gender",
                ApiRequest.fields("_id", "name")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                "hangout",
                ApiRequest.fields("_id", "title", "time")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                "hangout",
                "place",
                "pictures",
                "size",
                ApiRequest.fields("original", "tiny", "small", "middle")
        ), new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userHangoutInvites",
                "hangout",
                "place",
                ApiRequest.fields("_id", "name", "street", "streetNumber", "zip", "city", "state", "country", "location")
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);

        RecyclerView recyclerView = ((RecyclerView)view.findViewById(R.id.recyclerview));
        recyclerView.setAdapter(adapter);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // Captured here because inside the anonymous listener this would be the listener, not the
        // fragment; SelectCrewFragment gets this fragment as its ViewBinder.
        final BaseFragment self = this;
        this.fabMenu = (CustomFabMenu)view.findViewById(R.id.fab_menu);
        fabMenu.setFabMenuClickListener(new CustomFabMenu.FabMenuClickListener() {
            @Override
            public void onFabClicked(View v) {
                MainActivity activity = (MainActivity) getActivity();

                // Each action has a fab and a text label, both routed to the same case; other ids
                // do nothing.
                switch (v.getId()) {
                    case R.id.fab_first:
                    case R.id.text_first:
                        activity.showFragment(GroupChatEditFragment.newInstance(), 3);
                        break;
                    case R.id.fab_second:
                    case R.id.text_second:
                        activity.showFragment(SelectCrewFragment.newInstance(
                                getString(R.string.select_user_for_chat),
                                    self
                        ), 3);
                        break;
                }
            }
        });
        // Starts the entrance animation each time the view is created.
        animateFabIn();

        // Passes the new view since getView() is still null here; if the load already finished,
        // this shows its data.
        refresh(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the toolbar setup each time the fragment resumes.
        updateHeader();
    }
}
