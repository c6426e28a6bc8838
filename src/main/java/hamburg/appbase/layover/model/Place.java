/*
 * Models a place with address parts, coordinates, contact details, pricing, ratings, category and
 * pictures. deserialize fills it from an API response, reading category data from a nested type
 * object and the current user's rating keyed by the session user's id. Along the way it derives
 * address and location. toJson writes a flat subset back out, and fromJson rebuilds a place from
 * that text, so the two must agree on key names.
 */
package hamburg.appbase.layover.model;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import hamburg.appbase.lib.data.ApiResponses;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements ApiResponses.JsonModel {
    public String name = "";
    public String typeName = "";
    public int typeId = -1;
    public int iconId = -1;
    public String street = "";
    public String streetNumber = "";
    public String zip = "";
    public String city = "";
    public String state = "";
    public String country = "";
    public String address = "";
    /**
     * deserialize sets this to a new Location whose provider string is "Store"; toJson writes it
     * out as a nested lat/lng object.
     */
    public Location location;
    public String description = "";
    public String pricing = "";
    public String website = "";
    public String phoneNumber = "";
    public int price = -1;
    public String discount = "";
    public String opening = "";
    public int id = -1;
    public float ownRating = 0;
    public float averageRating = 0;
    public int ratingCount = 0;
    public List<Bitmap> images;
    /**
     * Comes straight from the isCrashpad key, and is separate from isCrashpadType, which looks
     * only at typeId.
     */
    public boolean isCrashpad = false;
    /**
     * Reassigned in deserialize from the result of getList for the pictures key.
     */
    public List<Picture> pictures = new ArrayList<>();
    public User user = null;

    /**
     * Joins the non-empty parts in the order street, number, zip, city, state, country, and puts
     * ", " after each one except country. With only street "Elm" and city "Springfield" set, the
     * result is "Elm, Springfield, ".
     */
    private String buildAddress() {
        StringBuilder sb = new StringBuilder();
        if (street != null && !street.isEmpty()) {
            sb.append(street);
            sb.append(", ");
        }
        if (streetNumber != null && !streetNumber.isEmpty()) {
            sb.append(streetNumber);
            sb.append(", ");
        }
        if (zip != null && !zip.isEmpty()) {
            sb.append(zip);
            sb.append(", ");
        }
        if (city != null && !city.isEmpty()) {
            sb.append(city);
            sb.append(", ");
        }
        if (state != null && !state.isEmpty()) {
            sb.append(state);
            sb.append(", ");
        }
        if (country != null && !country.isEmpty()) {
            sb.append(country);
        }
        return sb.toString();
    }

    /**
     * Returns null when the list is null or empty, and otherwise the raw JSON of the first
     * picture.
     */
    public JSONObject getFirstPictureJson() {
        if (pictures == null || pictures.isEmpty()) {
            return null;
        }
        return pictures.get(0).json;
    }

    @Override
    public void deserialize(ApiResponses json) {
        name = json.read(name, "name");

        street = json.read(street, "street");
        streetNumber = json.read(streetNumber, "streetNumber");
        zip = json.read(zip, "zip");
        city = json.read(city, "city");
        state = json.read(state, "state");
        country = json.read(country, "country");
        description = json.read(description, "description");
        // Must run after the six address parts above are read, because buildAddress works from the
        // fields, not from the JSON.
        address = buildAddress();
        location = new Location("Store");
        // The coordinates are read from the nested location → lat and location → lng paths, which
        // match what toJson writes.
        location.setLatitude(json.read(-1.0, "location", "lat"));
        location.setLongitude(json.read(-1.0, "location", "lng"));

        id = json.read(id, "_id");
        price = json.read(price, "price");
        pricing = json.read(pricing, "pricing");
        discount = json.read(discount, "discount");
        opening = json.read(opening, "opening");
        averageRating = (float) json.read(averageRating, "averageRating");
        ratingCount = json.read(ratingCount, "ratingCount");

        // Category data sits in a nested type object, whose _id, name and iconId fill typeId,
        // typeName and iconId.
        typeId = json.read(typeId, "type", "_id");
        typeName = json.read(typeName, "type", "name");
        iconId = json.read(iconId, "type", "iconId");


        website = json.read(website, "website");
        phoneNumber = json.read(phoneNumber, "phoneNumber");

        iconId = json.read(iconId, "type", "iconId");
        isCrashpad = json.read(isCrashpad, "isCrashpad");

        pictures = json.getList(pictures, Picture.class, "pictures");

        // The key path ends with the session user's id, so SessionManager.instance must be set,
        // including when fromJson calls deserialize.
        ownRating = (int) json.read(ownRating, "ratingByUserId", SessionManager.instance.getUserId());

        user = json.getObject(User.class, "user");
    }

    /**
     * Category 0 is the one that PlaceCategory maps to its crashpad icons.
     */
    public Boolean isCrashpadType() {
        return typeId == 0;
    }

    /**
     * Writes only non-null strings, plus price and typeId when each is not -1; typeId goes out
     * flat rather than nested under type. id, the ratings, pictures, user, typeName and iconId are
     * never written.
     */
    public JSONObject toJson() {
        JSONObject jPlace = new JSONObject();
        try {
            if (name != null) {
                jPlace.put("name", name);
            }
            if (street != null) {
                jPlace.put("street", street);
            }
            if (streetNumber != null) {
                jPlace.put("streetNumber", streetNumber);
            }
            if (zip != null) {
                jPlace.put("zip", zip);
            }
            if (city != null) {
                jPlace.put("city", city);
            }
            if (state != null) {
                jPlace.put("state", state);
            }
            if (country != null) {
                jPlace.put("country", country);
            }
            if (description != null) {
                jPlace.put("description", description);
            }
            if (pricing != null) {
                jPlace.put("pricing", pricing);
            }
            if (discount != null) {
                jPlace.put("discount", discount);
            }
            if (opening != null) {
                jPlace.put("opening", opening);
            }
            if (price != -1) {
                jPlace.put("price", price);
            }
            if (website != null) {
                jPlace.put("website", website);
            }
            if (phoneNumber != null) {
                jPlace.put("phoneNumber", phoneNumber);
            }
            // location is never null after deserialize, so every parsed place gets a location
            // object here.
            if (location != null) {
                JSONObject jLocation = new JSONObject();
                jLocation.put("lat", location.getLatitude());
                jLocation.put("lng", location.getLongitude());
                jPlace.put("location", jLocation);
            }
            if (typeId != -1) {
                jPlace.put("typeId", typeId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jPlace;
    }

    /**
     * A place back from toJson's text, as a screen keeps it with its saved state. The flat typeId
     * that toJson writes is read back too.
     */
    public static Place fromJson(String saved) {
        // A default Place is returned even when the text is not valid JSON; the error is only
        // printed.
        Place place = new Place();
        try {
            JSONObject json = new JSONObject(saved);
            place.deserialize(new ApiResponses(json));
            // Assigned after deserialize, because deserialize reads typeId from type → _id, a path
            // that toJson output does not contain.
            place.typeId = json.optInt("typeId", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }

    @Override
    public String toString() {
        return "Place{" +
                "name='" + name + '\'' +
                ", type='" + typeName + '\'' +
                ", typeId=" + typeId +
                ", iconId=" + iconId +
                ", street='" + street + '\'' +
                ", streetNumber='" + streetNumber + '\'' +
                ", zip='" + zip + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", address='" + address + '\'' +
                ", location=" + location +
                ", description='" + description + '\'' +
                ", pricing='" + pricing + '\'' +
                ", website='" + website + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", price=" + price +
                ", discount='" + discount + '\'' +
                ", opening='" + opening + '\'' +
                ", _id=" + id +
                ", ownRating=" + ownRating +
                ", averageRating=" + averageRating +
                ", ratingCount=" + ratingCount +
                ", images=" + images +
                ", isCrashpad=" + isCrashpad +
                ", pictures=" + pictures +
                ", user=" + user +
                '}';
    }
}
