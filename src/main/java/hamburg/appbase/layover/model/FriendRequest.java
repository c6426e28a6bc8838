/*
 * Holds a friend request parsed from an API response: its id, sender and time, with datetime built
 * only when time is no longer -1 and otherwise left null.
 */
package hamburg.appbase.layover.model;

import java.util.GregorianCalendar;

import hamburg.appbase.lib.data.ApiResponses;

public class FriendRequest implements ApiResponses.JsonModel {
    public int id = -1;
    public User sender;
    public double time = -1;
    public GregorianCalendar datetime;

    @Override
    public void deserialize(ApiResponses json) {
        time = json.read(time, "time");
        if (time != -1) {
            datetime = new GregorianCalendar();
            datetime.setTimeInMillis((long) time);
        }
        id = json.read(id, "_id");

        sender = json.getObject(User.class, "sender");
    }
}
