/*
 * Holds an invitation to a hangout parsed from an API response: its id, its sender, the hangout
 * itself, and the send time read from the time key into timestamp. datetime is derived only when
 * timestamp is no longer -1. toString prints the sender's display name and id.
 */
package hamburg.appbase.layover.model;

import java.util.GregorianCalendar;

import hamburg.appbase.lib.data.ApiResponses;

public class HangoutInvitation implements ApiResponses.JsonModel {
    public int id = -1;
    public User sender;
    public Hangout hangout = null;
    public double timestamp = -1;
    public GregorianCalendar datetime;

    @Override
    public void deserialize(ApiResponses json) {
        id = json.read(id, "_id");
        timestamp = json.read(timestamp, "time");
        if (timestamp != -1) {
            datetime = new GregorianCalendar();
            datetime.setTimeInMillis((long) timestamp);
        }
        sender = json.getObject(User.class, "sender");
        hangout = json.getObject(Hangout.class, "hangout");
    }

    @Override
    public String toString() {
        return "HangoutInvitation{" +
                ", timestamp=" + timestamp +
                ", sender=" + sender +
                ",sender_name " + sender.getDisplayName() +
                ".sender_id " + sender.id +
                '}';
    }
}
