/*
 * Renders a mixed inbox feed of conversations, friend requests and hangout invitations in one
 * RecyclerView. Each FeedItem's type picks a layout resource, which serves as the view type.
 * onCreateViewHolder maps that layout back to one of three holders, and onBindViewHolder
 * dispatches to the matching bind method with the item's conversation, friendRequest or
 * hangoutInvitation field. Holders handle their own clicks: they open profiles, chats or hangout
 * details in the hosting MainActivity, or send accept, decline and read-status requests over the
 * SessionManager connection without changing the feed list.
 */
package hamburg.appbase.layover.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.fragments.GroupChatEditFragment2;
import hamburg.appbase.layover.fragments.GroupChatInfoFragment;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.Conversation;
import hamburg.appbase.layover.model.FeedItem;
import hamburg.appbase.layover.model.FriendRequest;
import hamburg.appbase.layover.model.HangoutInvitation;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxAdapter extends RecyclerView.Adapter {

    /**
     * The feed as passed in, not a copy. Each entry's type tells which of its friendRequest,
     * conversation or hangoutInvitation fields holds the payload.
     */
    private final ArrayList<FeedItem> items;

    public InboxAdapter(ArrayList<FeedItem> items) {
        this.items = items;
    }

    /**
     * Writes a log line through AppSetup, tagged with this class's simple name.
     */
    private void log(Object ... parts){
        AppSetup.log(getClass().getSimpleName(), parts);
    }

    /**
     * Fills a conversation row: the unread badge, a picture chosen by conversation type, the last
     * message as text or as an image marker with its time and date, and the name. Example: a
     * single chat whose last message has empty text shows the partner's picture and the image
     * marker instead of text.
     */
    public void bindConversation(final ConversationViewHolder holder, final Conversation conversation) {
        // Unread shows as badge number 1, read as 0. The drag listener is set anew on every bind,
        // so a drag marks the conversation bound now and not one the recycled holder showed
        // earlier. Holder and conversation are final so the listener can use them.
        holder.badge.setBadgeNumber(conversation.hasUnreadMessages?1:0).setOnDragStateChangedListener(new q.rorbin.badgeview.Badge.OnDragStateChangedListener() {
            @Override
            public void onDragStateChanged(int dragState, q.rorbin.badgeview.Badge badgeView, View target) {
                // A badge dragged away marks the conversation as read
                if (dragState == STATE_SUCCEED) {
                    holder.markAsRead(conversation.conversationId);
                }
            }
        });

        {
            // A single chat shows the first member who is not the signed-in user, with a profile
            // placeholder. Group and hangout chats show the conversation's own picture with a
            // group placeholder. Any other type leaves the picture as it was.
            switch (conversation.type) {
                case "single": {
                    for (User user : conversation.users) {
                        if (user.id != SessionManager.instance.getUserId()) {
                            holder.picture.loadJson(user.getPictureJson(), R.drawable.profile_placeholder);
                            break;
                        }
                    }
                    break;
                }

                case "group":
                case "hangout": {
                    holder.picture.loadJson(conversation.getPictureJson(), R.drawable.group_placeholder);
                    break;
                }
            }
        }

        if (conversation.lastMessage != null) {
            // Empty text marks a message without text, so the text view is hidden and the image
            // marker shown. INVISIBLE rather than GONE keeps the row's layout from shifting.
            if (conversation.lastMessage.text.isEmpty()) {
                holder.lastMessage.setVisibility(View.INVISIBLE);

                holder.lastMessageImg.setVisibility(View.VISIBLE);
            } else {
                holder.lastMessage.setVisibility(View.VISIBLE);
                holder.lastMessageImg.setVisibility(View.INVISIBLE);

                holder.lastMessage.setText(conversation.lastMessage.text);
            }

            // Time and date go to separate views, each formatted with its own pattern from string
            // resources. Without a datetime, both keep their earlier text.
            if (conversation.lastMessage.datetime != null) {
                holder.lastContactTime.setText(DateUtils.formatTime(conversation.lastMessage.datetime, holder.itemView.getResources().getString(R.string.date_format_hm)));

                holder.lastContactDate.setText(DateUtils.formatDate(conversation.lastMessage.datetime, holder.itemView.getResources().getString(R.string.date_format_ddmmyyyy)));
            }

        } else {
            // With no last message, the text and both date fields are cleared so the row shows
            // nothing stale.
            holder.lastMessage.setText(null);
            holder.lastContactTime.setText(null);
            holder.lastContactDate.setText(null);
        }

        // The name is passed through AddressFormatter.truncate before it is shown.
        holder.name.setText(AddressFormatter.truncate(conversation.name));
    }

    /**
     * Fills a friend request row. The request datetime, in the app-wide dateTimeFormat, goes into
     * the status view, whose color follows the sender's online flag. The sender's name is set only
     * when non-empty, and the message line shows the request date only when time is not -1.
     */
    public void bindFriendRequest(FriendRequestViewHolder holder, FriendRequest request) {
        holder.picture.loadJson(request.sender.getPictureJson(), R.drawable.profile_placeholder);

        if (request.datetime != null) {
            holder.onlineStatus.setText(DateUtils.formatWith(request.datetime, LayoverApplication.instance.dateTimeFormat));
        }

        holder.onlineStatus.setTextColor(ContextCompat
                .getColor(holder.itemView.getContext(),
                        request.sender.isOnline ? R.color.status_online : R.color.status_offline));

        if (request.sender.getDisplayName() != null && !request.sender.getDisplayName().equals(""))
            holder.name.setText(request.sender.getDisplayName());

        if (request.time != -1)
            holder.lastMessage.setText(DateUtils.formatWith(request.datetime, holder.itemView.getResources().getString(R.string.date_format_ddmmyyyy)));

        if (request.sender.getDisplayName() != null && !request.sender.getDisplayName().equals(""))
            holder.name.setText(request.sender.getDisplayName());
    }

    /**
     * Fills a hangout invitation row; a null invitation leaves the row as it was. The headline
     * takes the hangout_invite_msg string and replaces xx with the sender's name and yy with the
     * hangout's safe title. It is set only when the name is non-empty and both the hangout and its
     * title exist.
     */
    public void bindHangoutInvite(HangoutInviteViewHolder holder, HangoutInvitation invitation) {
        if (invitation != null) {
            holder.picture.loadJson(invitation.sender.picture.json);

            // A timestamp of -1 leaves the timestamp view untouched.
            if (invitation.timestamp != -1)
                holder.timestamp.setText(DateUtils.formatWith(invitation.datetime, holder.itemView.getResources().getString(R.string.date_format_ddmmyyyy)));

            if (invitation.sender.getDisplayName() != null && invitation.hangout != null && invitation.hangout.getSafeTitle() != null
                    && !invitation.sender.getDisplayName().equals("")) {
                String formatted = holder.itemView.getContext().getString(R.string.hangout_invite_msg);
                holder.name.setText(formatted
                        .replace("xx", invitation.sender.getDisplayName())
                        .replace("yy", invitation.hangout.getSafeTitle()));
            }

            // Place name and hangout date are each filled in only when present.
            if (invitation.hangout != null) {
                if (invitation.hangout.place != null) {
                    holder.placeInfo.setText(invitation.hangout.place.name);
                }

                if (invitation.hangout.datetime != null) {
                    holder.placeTime.setText(DateUtils.formatDate(invitation.hangout.datetime, holder.itemView.getResources().getString(R.string.date_format_ddmmyyyy)));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the item type to its layout resource, which serves as the view type. A type
        // matching none of the three cases gives -1, which matches no case in onCreateViewHolder.
        switch (items.get(position).type) {
            case FRIEND_REQUESTS:
                return R.layout.list_item_friend_request;
            case CONVERSATION:
                return R.layout.list_item_chat;
            case HANGOUT_INVITE:
                return R.layout.list_item_message_hangout_invite;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because getItemViewType chose the holder from the same item type. Each
        // case hands the matching payload field to its bind method.
        switch (items.get(position).type) {
            case FRIEND_REQUESTS: {
                bindFriendRequest((FriendRequestViewHolder) holder, items.get(position).friendRequest);
                break;
            }

            case CONVERSATION: {
                bindConversation((ConversationViewHolder) holder, items.get(position).conversation);
                break;
            }

            case HANGOUT_INVITE: {
                bindHangoutInvite((HangoutInviteViewHolder) holder, items.get(position).hangoutInvitation);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType is the layout id from getItemViewType, so it is inflated as is and only decides
        // which holder class wraps the view.
        switch (viewType) {
            case R.layout.list_item_chat: {
                view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return new ConversationViewHolder(view);
            }

            case R.layout.list_item_friend_request: {
                view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return new FriendRequestViewHolder(view);
            }

            case R.layout.list_item_message_hangout_invite: {
                view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return new HangoutInviteViewHolder(view);
            }
        }

        return null;
    }

    /**
     * Row for an incoming friend request: picture and name open the sender's profile, and accept
     * and decline answer the request on the server.
     */
    private class FriendRequestViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final PictureView picture;
        private final TextView name;
        private final TextView lastMessage;
        private final TextView accept;
        private final TextView decline;
        private final TextView onlineStatus;

        FriendRequestViewHolder(View itemView) {
            super(itemView);

            picture = (PictureView) itemView.findViewById(R.id.profile_picture);
            name = (TextView) itemView.findViewById(R.id.profile_name);
            lastMessage = (TextView) itemView.findViewById(R.id.last_message);
            accept = (TextView) itemView.findViewById(R.id.accept);
            decline = (TextView) itemView.findViewById(R.id.decline);
            onlineStatus = (TextView) itemView.findViewById(R.id.profile_online_status);

            accept.setOnClickListener(this);
            decline.setOnClickListener(this);
            picture.setOnClickListener(this);
            name.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The payload is read at click time, so it matches the row's current item.
            FriendRequest request = items.get(getAdapterPosition()).friendRequest;

            JSONObject data = new JSONObject();

            switch (v.getId()) {
                case R.id.profile_name:
                case R.id.profile_picture: {
                    MainActivity activity = (MainActivity) v.getContext();
                    activity.showFragment(ProfileFragment.newInstance(request.sender.id), 6);
                    break;
                }

                // Accept and decline send the same handleFriendRequest call and differ only in the
                // accept flag. The reply is not handled and items is not changed here. If the
                // payload cannot be built, nothing is sent.
                case R.id.accept: {
                    try {
                        data.put("accept", true);
                        data.put("friendRequestId", request.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    SessionManager.instance.connection.request(new ApiRequest("handleFriendRequest"), data);
                    break;
                }

                case R.id.decline: {
                    try {
                        data.put("accept", false);
                        data.put("friendRequestId", request.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    SessionManager.instance.connection.request(new ApiRequest("handleFriendRequest"), data);
                    break;
                }
            }
        }
    }

    /**
     * Row for a conversation. The badge is built once per holder and attached to the container
     * view; binding only changes its number and drag listener.
     */
    private class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final PictureView picture;
        private final TextView name;
        private final TextView lastMessage;
        private final ImageView lastMessageImg;
        private final TextView lastContactTime;
        private final TextView lastContactDate;
        private final q.rorbin.badgeview.Badge badge;

        private ConversationViewHolder(View itemView) {
            super(itemView);

            picture = (PictureView) itemView.findViewById(R.id.profile_picture);
            name = (TextView) itemView.findViewById(R.id.profile_name);
            lastMessage = (TextView) itemView.findViewById(R.id.last_message);
            lastMessageImg = (ImageView) itemView.findViewById(R.id.last_message_img);
            lastContactTime = (TextView) itemView.findViewById(R.id.last_contact_time);
            lastContactDate = (TextView) itemView.findViewById(R.id.last_contact_date);

            View chatTarget = itemView.findViewById(R.id.container);
            // The badge sits at the bottom end of the container and draws the ic_badge_new
            // background. A text size of 0 keeps the number itself from showing.
            badge = new q.rorbin.badgeview.QBadgeView(itemView.getContext())
                    .bindTarget(chatTarget)
                    .setBadgeNumber(0)
                    .setBadgeGravity(Gravity.BOTTOM | Gravity.END)
                    .setGravityOffset(8.0F, true)
                    .setBadgePadding(20.0F, true)
                    .setBadgeBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_badge_new), true)
                    .setBadgeTextSize(0.0F, false);

            picture.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Sends updateReadingStatus for the conversation. The reply is not handled, and the
         * conversation's local hasUnreadMessages is not changed here.
         */
        private void markAsRead(int conversationId) {
            JSONObject data = new JSONObject();
            try {
                data.put("conversationId", conversationId);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            SessionManager.instance.connection.request(new ApiRequest("updateReadingStatus"), data);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Conversation conversation = items.get(getAdapterPosition()).conversation;

            switch (v.getId()) {
                // A picture tap opens what the picture stands for: the hangout detail for hangout
                // chats and the partner's profile for single chats. For any other type it opens
                // the edit screen when the signed-in user created the conversation, or else the
                // read-only info screen.
                case R.id.profile_picture: {
                    if (conversation.type.equals("hangout")) {
                        MainActivity activity = (MainActivity) v.getContext();
                        // A hangout chat whose hangout is not loaded opens nothing.
                        if (conversation.hangout == null)
                            break;

                        activity.showFragment(HangoutDetailFragment.newInstance(conversation.hangout.place.id, conversation.hangout.id), 6);

                    } else if (conversation.type.equals("single")) {
                        // Opens the profile of the first member other than the signed-in user; the
                        // break stops after one.
                        for (User user : conversation.users) {
                            if (user.id == SessionManager.instance.getUserId())
                                continue;

                            MainActivity activity = (MainActivity) v.getContext();
                            activity.showFragment(ProfileFragment.newInstance(user.id), 6);
                            break;
                        }
                    } else {
                        if (conversation.creatorId == SessionManager.instance.getUserId()) {
                            MainActivity activity = (MainActivity) v.getContext();
                            activity.showFragment(GroupChatEditFragment2.newInstance(conversation.conversationId), 3);
                        } else {
                            ((MainActivity) v.getContext()).showFragment(GroupChatInfoFragment.newInstance(conversation.conversationId), 3);
                        }
                    }

                    break;
                }

                // Any other click, such as on the row, opens the chat. ChatFragment takes a
                // hangout id, a user id and the conversation id, with -1 for whichever does not
                // apply. A hangout chat passes its hangout id, a single chat its partner's user
                // id, and any other type only the conversation id.
                default: {
                    if (conversation.type.equals("hangout")) {
                        if (conversation.hangout == null)
                            break;

                        log(conversation.hangout.id, conversation.hangout.place.id, conversation.conversationId);

                        ((MainActivity) v.getContext()).showFragment(ChatFragment.newInstance(conversation.hangout.id, -1, conversation.conversationId), 6);
                    } else {
                        if (conversation.type.equals("single")) {
                            for (User user : conversation.users) {
                                if (user.id != SessionManager.instance.getUserId()) {
                                    ((MainActivity) v.getContext()).showFragment(ChatFragment.newInstance(-1, user.id, conversation.conversationId));
                                }
                            }
                        } else {
                            ((MainActivity) v.getContext()).showFragment(ChatFragment.newInstance(-1, -1, conversation.conversationId));
                        }
                    }

                    break;
                }
            }
        }
    }


    /**
     * Row for a hangout invitation: picture and name open the sender's profile, accept and decline
     * answer the invite, and a click anywhere else opens the hangout.
     */
    private class HangoutInviteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final PictureView picture;
        private final TextView name;
        private final TextView timestamp;
        private final TextView placeInfo;
        private final TextView placeTime;
        private final TextView accept;
        private final TextView decline;

        private HangoutInviteViewHolder(View itemView) {
            super(itemView);
            picture = (PictureView) itemView.findViewById(R.id.profile_picture);
            name = (TextView) itemView.findViewById(R.id.profile_name);
            timestamp = (TextView) itemView.findViewById(R.id.timestemp);
            placeInfo = (TextView) itemView.findViewById(R.id.place_info);
            placeTime = (TextView) itemView.findViewById(R.id.place_time);
            accept = (TextView) itemView.findViewById(R.id.accept);
            decline = (TextView) itemView.findViewById(R.id.decline);

            accept.setOnClickListener(this);
            decline.setOnClickListener(this);
            picture.setOnClickListener(this);
            name.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            HangoutInvitation invitation = items.get(getAdapterPosition()).hangoutInvitation;
            JSONObject data = new JSONObject();

            switch (v.getId()) {
                case R.id.profile_name:
                case R.id.profile_picture: {
                    MainActivity activity = (MainActivity) v.getContext();
                    activity.showFragment(ProfileFragment.newInstance(invitation.sender.id), 6);
                    break;
                }

                // Accept and decline send handleHangoutInvite with the invitation id and the
                // accept flag. The reply is not handled and items is not changed here.
                case R.id.accept: {
                    try {
                        data.put("accept", true);
                        data.put("hangoutInviteId", invitation.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    SessionManager.instance.connection.request(new ApiRequest("handleHangoutInvite"), data);
                    break;
                }

                case R.id.decline: {
                    try {
                        data.put("accept", false);
                        data.put("hangoutInviteId", invitation.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    SessionManager.instance.connection.request(new ApiRequest("handleHangoutInvite"), data);
                    break;
                }

                // Tapping the row itself opens the hangout detail. No hangout, or a hangout id or
                // place id of -1, means there is nothing to open.
                default: {
                    if (invitation.hangout == null || invitation.hangout.id == -1 || invitation.hangout.placeId == -1)
                        return;

                    MainActivity activity = (MainActivity) v.getContext();
                    activity.showFragment(HangoutDetailFragment.newInstance(invitation.hangout.placeId, invitation.hangout.id), 6);
                }
            }
        }
    }
}
