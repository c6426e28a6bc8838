/*
 * Models one event entry parsed from an API response. deserialize fills the user, place, hangout,
 * pictures and free-form custom data from the JSON, and derives a Calendar from the numeric time.
 * compareTo orders events newest first, and the two picture getters hand out each picture's raw
 * JSON.
 */
package hamburg.appbase.layover.model;

import java.util.Calendar;
import java.util.GregorianCalendar;

import hamburg.appbase.lib.data.ApiResponses;

import org.json.JSONException;
import org.json.JSONObject;

public class CockpitEvent implements ApiResponses.JsonModel, Comparable {

    public User user;
    public Place place;
    public Hangout hangout;
    public String location = "";
    public int type = -1;
    public String airport = "";

    public double time = -1;
    public Calendar datetime = null;
    public Picture picture;
    public Picture titleImage;
    /**
     * Kept as the raw JSON object so that any key can be looked up later through getCustomData.
     */
    private JSONObject customData = null;

    /**
     * Returns null when no custom data was parsed or when the key is absent; org.json's get throws
     * for a missing key, and that exception is printed and swallowed here.
     */
    public Object getCustomData(String key) {
        if (customData == null) {
            return null;
        }
        try {
            return customData.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getPictureJson() {
        if (picture == null)
            return null;
        return picture.json;
    }

    @Override
    public void deserialize(ApiResponses json) {
        user = json.getObject(User.class, "user");
        location = json.read("", "location");
        airport = json.read(airport, "airport");

        place = json.getObject(Place.class, "place");

        type = json.read(type, "type");
        hangout = json.getObject(Hangout.class, "hangout");

        // datetime is built only when time is no longer -1, and otherwise stays null; the double
        // is truncated to whole milliseconds, so 1500.9 becomes 1500.
        time = json.read(time, "time");
        if (time != -1) {
            datetime = new GregorianCalendar();
            datetime.setTimeInMillis((long) time);
        }
        picture = json.getObject(Picture.class, "picture");
        titleImage = json.getObject(Picture.class, "titleImage");
        customData = json.get("customData");
    }

    public JSONObject getTitleImageJson() {
        if (titleImage == null) {
            return null;
        }
        return titleImage.json;
    }

    /**
     * Sorts later times first: with this.time 1000 and o.time 3000 the result is 2000, so this
     * event goes after o. A null argument returns -1, and any argument that is not a CockpitEvent
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null) {
            return -1;
        }
        return (int) (((CockpitEvent) o).time - this.time);
    }


    @Override
    public String toString() {
        return "CockpitEvent{" +
                "user=" + user +
                ", place=" + place +
                ", hangout=" + hangout +
                ", location='" + location + '\'' +
                ", type=" + type +
                ", airport='" + airport + '\'' +
                ", time=" + time +
                ", datetime=" + datetime +
                ", picture=" + picture +
                ", customData=" + customData +
                '}';
    }
}
