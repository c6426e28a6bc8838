/*
 * Models a chat conversation parsed from an API response, with its members, last message, picture
 * and per-user reading progress. deserialize reads plain fields, nested objects and lists. It then
 * looks up the unread state under the logged-in user's id from SessionManager and turns the
 * readingStatus array into a map. compareTo ranks conversations by the time of their last message,
 * so the most recent activity comes first.
 */
package hamburg.appbase.layover.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import hamburg.appbase.lib.data.ApiResponses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation implements ApiResponses.JsonModel, Comparable {
    public Message lastMessage;
    public int conversationId = -1;
    public int messagesLength = 0;
    public int creatorId = -1;
    public Hangout hangout;
    public String type;
    public String name;
    public Picture picture;
    public List<User> users = new ArrayList<>();
    /**
     * Maps a user id to the timestamp in that user's readingStatus entry; an entry missing either
     * field is stored with -1 in its place.
     */
    public HashMap<Integer, Integer> readingStatusByUserId = new HashMap<>();
    public boolean hasUnreadMessages = false;
    public boolean isOnline = false;

    public JSONObject getPictureJson() {
        if (picture == null) {
            return null;
        }
        return picture.json;
    }

    @Override
    public void deserialize(ApiResponses json) {
        conversationId = json.read(conversationId, "_id");
        creatorId = json.read(creatorId, "creatorId");
        type = json.read(type, "type");
        name = json.read(name, "name");

        hangout = json.getObject(Hangout.class, "hangout");
        lastMessage = json.getObject(Message.class, "lastMessage");

        picture = json.getObject(Picture.class, "picture");
        users = json.getList(users, User.class, "users");
        // Taken from the nested messages → length path rather than counted from a list here.
        messagesLength = json.read(0, "messages", "length");
        isOnline = json.read(isOnline, "isOnline");
        // The key path ends with the current user's id, so SessionManager.instance must be set
        // before deserialize runs.
        hasUnreadMessages = json.read(hasUnreadMessages, "hasUnreadMessagesForUserId", SessionManager.instance.getUserId());

        AppSetup.log("hasUnreadMessagesForUserId " + SessionManager.instance.getUserId() + " = " + hasUnreadMessages);
        JSONArray statuses = json.readArray("readingStatus");

        // Entries are added to the existing map without clearing it, and a repeated userId
        // overwrites the earlier timestamp. An element that is not an object prints a stack trace
        // and is skipped.
        if (statuses != null) {
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status;
                try {
                    status = statuses.getJSONObject(i);
                    readingStatusByUserId.put(status.optInt("userId", -1), status.optInt("timestamp", -1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Conversations without a lastMessage sort after those that have one. Otherwise newer messages
     * come first: item at 5000 and this at 2000 gives 3000, which places this after item. o must
     * be a Conversation or the cast throws.
     */
    @Override
    public int compareTo(Object o) {
        Conversation item = ((Conversation) o);
        if (lastMessage == null && item.lastMessage == null) {
            return 0;
        }
        if (lastMessage == null) {
            return 1;
        }

        if (item.lastMessage == null) {
            return -1;
        }
        return (int) (item.lastMessage.time - this.lastMessage.time);
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "lastMessage=" + lastMessage +
                ", _id=" + conversationId +
                ", messagesLength=" + messagesLength +
                ", creatorId=" + creatorId +
                ", hangout=" + hangout +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", picture=" + picture +
                ", users=" + users +
                ", readingStatusUser=" + readingStatusByUserId +
                ", unRead=" + hasUnreadMessages +
                ", isOnline=" + isOnline +
                '}';
    }

}
