/*
 * Models a hangout with a title, description, time, place and related ids. deserialize fills it
 * from an API response, and toJson writes part of it back out as a small JSON object.
 */
package hamburg.appbase.layover.model;

import java.util.Calendar;

import hamburg.appbase.lib.data.ApiResponses;

import org.json.JSONException;
import org.json.JSONObject;

public class Hangout implements ApiResponses.JsonModel {
    public String title = "";
    public String description = "";
    public Calendar datetime = null;
    public double time = -1;

    public Place place = null;
    public int placeId = -1;

    public int conversationId = -1;
    public int creatorId = -1;
    public int id = -1;

    /**
     * Only time, title and description are written; place, the ids and datetime are left out, so
     * parsing this output loses them.
     */
    public JSONObject toJson() {
        JSONObject jHangout = new JSONObject();
        try {
            jHangout.put("time", time);
            jHangout.put("title", title);
            jHangout.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jHangout;
    }

    @Override
    public void deserialize(ApiResponses json) {
        id = json.read(id, "_id");

        // The conversation id sits inside a nested conversation object and is read through the
        // path conversation → _id.
        conversationId = json.read(conversationId, "conversation", "_id");
        AppSetup.log("conversationId", conversationId);
        title = json.read(title, "title");
        time = json.read(time, "time");
        description = json.read(description, "description");

        // Calendar.getInstance builds the calendar in the device's default time zone and locale,
        // and datetime stays null while time is still -1.
        if (time != -1) {
            datetime = Calendar.getInstance();
            datetime.setTimeInMillis((long) time);
        } else {
            AppSetup.log("time not set " ,time);
        }
        place = json.getObject(Place.class, "place");
        // placeId follows the parsed place's id when a place object is present; otherwise it keeps
        // its previous value, which is -1 on a fresh instance.
        placeId = place != null ? place.id : placeId;
        AppSetup.log("placeId", placeId);
        creatorId = json.read(creatorId, "creatorId");
    }

    /**
     * Returns "" for a null title, and the title itself otherwise.
     */
    public String getSafeTitle() {
        return title == null ? "" : title.isEmpty() ? "" : title;
    }

    @Override
    public String toString() {
        return "Hangout{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", datetime=" + datetime +
                ", time=" + time +
                ", location=" + place +
                ", placeId=" + placeId +
                ", conversationId=" + conversationId +
                ", creatorId=" + creatorId +
                ", _id=" + id +
                '}';
    }
}
