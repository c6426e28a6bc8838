/*
 * Wraps exactly one conversation, hangout invitation or friend request for a mixed feed. The
 * constructor used fixes type, sets only the matching field and leaves the other two null.
 */
package hamburg.appbase.layover.model;

public class FeedItem {
    public final ItemType type;

    public Conversation conversation;
    public HangoutInvitation hangoutInvitation;
    public FriendRequest friendRequest;

    public FeedItem(Conversation conversation) {
        this.conversation = conversation;
        type = ItemType.CONVERSATION;
    }

    public FeedItem(FriendRequest friendRequest) {
        this.friendRequest = friendRequest;
        type = ItemType.FRIEND_REQUESTS;
    }

    public FeedItem(HangoutInvitation hangoutInvitation) {
        this.hangoutInvitation = hangoutInvitation;
        type = ItemType.HANGOUT_INVITE;
    }

    public enum ItemType {
        CONVERSATION, HANGOUT_INVITE, FRIEND_REQUESTS
    }
}
