/*
 * Models a user as read from an API response, turning nested fields into flat public fields and
 * keeping the defaults when a field is missing. It also derives values: a calendar and an age from
 * the birthday, a calendar from the last location timestamp, and whether this user counts as a
 * friend of the logged-in user. Display name and friendship both compare against the id held by
 * SessionManager.instance.
 */
package hamburg.appbase.layover.model;

import android.location.Location;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.lib.data.ApiResponses;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Client-side user filled by deserialize(). Equality and hash use the id alone.
 */
public class User implements ApiResponses.JsonModel {

    private final String logTag = "User_Debug:";

    /**
     * Forwards to SessionManager.log, whose body is empty, so these calls produce no output.
     */
    private void log(Object... parts) {
        SessionManager.log(logTag, parts);
    }

    /**
     * -1 marks an id not yet read. equals and hashCode use only this value, so changing it after
     * the user is in a hash set or map would make it unfindable.
     */
    public int id = -1;
    public Location location;
    public String locationName = "";
    public String locationDistance = "";
    public long lastLocationUpdate = -1;
    public Calendar lastLocationCalendar;
    public String firstname = "";
    public String lastname = "";
    public int positionId = -1;
    public int genderId = -1;
    public int airlineId = -1;
    public String airlineName = "";
    /**
     * Starts empty rather than null, and deserialize replaces it only with a non-null list.
     */
    public List<Integer> friendIds = new ArrayList<>();
    public Picture picture;
    public Picture airlinePicture;
    public Picture titleImage;
    public Boolean hasPendingFriendRequest = false;

    /**
     * Both JSON getters return null when the picture object is absent; AviatorsFragment uses that
     * to choose a placeholder.
     */
    public JSONObject getTitleImageJson() {
        if(titleImage == null) {
            return null;
        }
        return titleImage.json;
    }

    public JSONObject getPictureJson() {
        if(picture == null) {
            return null;
        }
        return picture.json;
    }

    public String state = "";

    public String country = "";

    public String zip = "";

    public String basedIn = "";

    public Calendar birthdayCalendar;

    public int age = -1;

    /**
     * -1 means no birthday was sent; then birthdayCalendar stays null and age stays -1. Otherwise
     * age is the year difference, minus one if this year's birthday is still ahead. Example: a
     * year difference of 34 with the current month earlier than the birth month gives 33, and so
     * does the same month with an earlier day.
     */
    private void setBirthday(long birthdayMillis) {
        if(birthdayMillis != -1) {
            log("setBirthday");
            birthdayCalendar = Calendar.getInstance();
            birthdayCalendar.setTime(new Date(birthdayMillis));
            log("setBirthday", birthdayCalendar.get(Calendar.YEAR));
            age = Calendar.getInstance().get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR);
            // This year's birthday has not been reached yet
            if (Calendar.getInstance().get(Calendar.MONTH) < birthdayCalendar.get(Calendar.MONTH)
                    || (Calendar.getInstance().get(Calendar.MONTH) == birthdayCalendar.get(Calendar.MONTH)
                    && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < birthdayCalendar.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        }
    }

    public String status = "";

    public String lastOnline = "";

    public boolean isOnline = false;

    public String genderName = "";

    public String positionName = "";

    /**
     * Null means no override, so isFriend falls back to friendIds; once setFriendOverride sets it,
     * it alone decides isFriend.
     */
    private Boolean friendOverride;

    @Override
    public void deserialize(ApiResponses responses) {
        id = responses.read(id, "_id");
        location = new Location("Store");
        location.setLatitude(responses.read(-1.0, "location", "lat"));
        location.setLongitude(responses.read(-1.0, "location", "lng"));
        locationName = responses.read(locationName, "locationName");
        locationDistance = responses.read(locationDistance, "locationDistance");
        lastLocationUpdate = responses.read(lastLocationUpdate, "lastLocationUpdate");
        // The calendar is built only when a timestamp was sent.
        if(lastLocationUpdate != -1) {
            lastLocationCalendar = new GregorianCalendar();
            lastLocationCalendar.setTimeInMillis(lastLocationUpdate);
        }
        firstname = responses.read(firstname, "firstname");
        lastname = responses.read(lastname, "lastname");
        positionId = responses.read(positionId, "position", "_id");
        if(responses.getIntList("friendIds") != null) {
            friendIds = responses.getIntList("friendIds");
        }
        genderName = responses.read(genderName, "gender", "name");
        genderId = responses.read(genderId, "gender", "_id");
        positionName = responses.read(positionName, "position", "name");
        airlineId = responses.read(airlineId, "airline", "_id");
        airlineName = responses.read(airlineName, "airline", "name");
        airlinePicture = responses.getObject(Picture.class, "airline", "picture");
        isOnline = responses.read(isOnline, "isOnline");
        basedIn = responses.read(basedIn, "basedIn");
        zip = responses.read(zip, "zip");
        state = responses.read(state, "state");
        country = responses.read(country, "country");
        setBirthday(responses.read(-1L, "birthday"));
        status = responses.read(status, "status");
        picture = responses.getObject(Picture.class, "picture");
        lastOnline = responses.read(lastOnline, "lastOnline");
        titleImage = responses.getObject(Picture.class, "titleImage");
    }

    public void setHasPendingFriendRequest(Boolean newVal) {
        hasPendingFriendRequest = newVal;
    }

    public void setFriendOverride(boolean override) {
        friendOverride = override;
    }

    /**
     * The logged-in user is shown with the localized "me" string instead of a name.
     */
    public String getDisplayName() {
        if(id != SessionManager.instance.getUserId()) {
            return AddressFormatter.combineLabel(firstname, lastname);
        } else {
            return LayoverApplication.instance.getString(R.string.me);
        }
    }

    /**
     * Without an override, this is true only when the logged-in user's id appears in this user's
     * friendIds.
     */
    public boolean isFriend() {
        if(friendOverride != null) {
            return friendOverride;
        }
        if(friendIds == null) {
            return false;
        }
        for(Integer friendId : friendIds) {
            if(friendId == SessionManager.instance.getUserId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain User with the same id.
        if(other == null || getClass() != other.getClass()) {
            return false;
        }
        User o = (User)other;
        return id == o.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
