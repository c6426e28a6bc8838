/*
 * Wraps three backend actions for place lookups (reverse geocoding, address search and place
 * details) as jdeferred promises of PlaceResult values. Each method sends one ApiRequest through
 * the session connection and parses the JSON answer in the done callback. It then resolves its own
 * Deferred, or rejects it with the parsing exception or the request's failure. PlaceResult holds
 * the parsed fields, converts its coordinates and can re-run the details lookup by its place id.
 */
package hamburg.appbase.layover.geocoding;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.data.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodingClient {

    /**
     * Resolves to a PlaceResult whose coordinates are the given ones, not the response's. Only the
     * address components of the first result are read, so name, formatted address and place id
     * stay empty and hours stay null. A response with no results still resolves, with every
     * address field empty.
     */
    public static Promise<PlaceResult, Exception, Void> reverseGeocode(final LatLng latLng)
    {
        final Deferred<PlaceResult, Exception, Void> deferred = new DeferredObject<>();

        JSONObject obj = new JSONObject();
        try{
            // Coordinates are sent as decimal strings. A failure here is only logged, and the
            // request is still sent.
            obj.put("lat", String.valueOf(latLng.latitude));
            obj.put("lng", String.valueOf(latLng.longitude));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        SessionManager.instance.connection.request(new ApiRequest("getGoogleAddressFromLatLng"), obj)
        .done(new org.jdeferred.DoneCallback<Object>() {
            @Override
            public void onDone(Object o) {
                try{
                    logDebug("result ", o);
                    JSONObject json = (JSONObject)o;
                    String number = "";
                    String route = "";
                    String name = "";
                    String formattedAddress = "";
                    String zip = "";
                    String city = "";
                    String country = "";
                    String state = "";

                    if(json.has("results"))
                    {
                        JSONArray results = json.getJSONArray("results");
                        if(results.length() > 0)
                        {
                            json = results.getJSONObject(0);
                            if(json.has("address_components"))
                            {
                                JSONArray comps = json.getJSONArray("address_components");
                                for(int i=0;i<comps.length();i++)
                                {
                                    JSONObject co = comps.getJSONObject(i);
                                    // types is a JSON array read as its text, so contains matches
                                    // substrings of that text. A component typed sublocality also
                                    // matches locality, and a later match overwrites an earlier
                                    // one.
                                    String types = co.optString("types");
                                    String longname = co.optString("long_name");
                                    // The else-if chain gives each component at most one field,
                                    // with precedence in this order.
                                    if (types.contains("street_number"))
                                        number = longname;
                                    else if (types.contains("route"))
                                        route = longname;
                                    else if (types.contains("locality"))
                                        city = longname;
                                    else if (types.contains("administrative_area_level_1"))
                                        state = longname;
                                    else if (types.contains("country"))
                                        country = longname;
                                    else if (types.contains("postal_code"))
                                        zip = longname;

                                }
                            }
                        }
                    }
                    PlaceResult res = new PlaceResult(name, formattedAddress, "", zip, city, country, state, number, route, null, latLng.longitude, latLng.latitude);
                    deferred.resolve(res);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // A response that is not a JSONObject, or a malformed results entry, rejects
                    // the promise instead of resolving it.
                    deferred.reject(ex);
                }
            }
        }).fail(new org.jdeferred.FailCallback<Exception>() {
            @Override
            public void onFail(Exception ex) {
                deferred.reject(ex);
            }
        });
        // Returns the read-only promise, so callers cannot settle it themselves. jdeferred also
        // runs callbacks that are attached after the promise settles.
        return deferred.promise();
    }

    /**
     * Sends the raw address string as the request body and resolves with one PlaceResult per
     * results entry, in response order. An empty results array resolves with an empty list.
     */
    public static Promise<List<PlaceResult>, Exception, Void> geocodeAddress(String address)
    {
        final Deferred<List<PlaceResult>, Exception, Void> deferred = new DeferredObject<>();
        SessionManager.instance.connection.request(new ApiRequest("getGoogleLocationFromAddress"), address)
        .done(new org.jdeferred.DoneCallback<Object>() {
            @Override
            public void onDone(Object o) {
                try{
                    List<PlaceResult> result = new ArrayList<>();
                    JSONObject resobj = (JSONObject)o;
                    // The try covers the whole loop: one result lacking geometry or location ends
                    // parsing before deferred.resolve(result), so no partial list is produced.
                    JSONArray results = resobj.getJSONArray("results");
                    for(int i=0;i<results.length(); i++)
                    {
                        JSONObject entry = results.getJSONObject(i);
                        JSONObject geometry = entry.getJSONObject("geometry");
                        JSONObject location = geometry.getJSONObject("location");
                        // Missing text fields get visible placeholder strings rather than empty
                        // ones.
                        String address = entry.optString("formatted_address", "NO FORMATTED ADDRESS");
                        String name = entry.optString("name", "NO NAME");
                        String placeId = entry.optString("place_id", "NO placeId");
                        // Only name, address, place id and coordinates come from the response. The
                        // address component fields are fixed placeholder words and hours are null;
                        // lookupByPlaceId fills them from the place id.
                        PlaceResult res = new PlaceResult(name, address, placeId, "zip", "city", "country", "state", "streetnumber", "street", null, location.getDouble("lng"), location.getDouble("lat"));
                        // add to result
                        result.add(res);
                    }
                    deferred.resolve(result);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    deferred.reject(ex);
                }
            }
        }).fail(new org.jdeferred.FailCallback<Exception>() {
            @Override
            public void onFail(Exception ex) {
                deferred.reject(ex);
            }
        });


        return deferred.promise();
    }




    /**
     * Place data produced by the three lookups. All fields are public finals except weekdayHours,
     * a package-level list that lookupByPlaceId fills and the other two lookups leave null.
     */
    public static class PlaceResult{

        /**
         * In the parameter list, placeId comes after formattedAddress but before the address
         * parts, and longitude comes before latitude.
         */
        public PlaceResult(String name, String formattedAddress, String placeId, String zip, String city, String country, String state, String streetNumber, String route, List<String> hours, double lng, double lat)
        {
            this.name = name;
            this.formattedAddress = formattedAddress;
            this.postalCode = zip;
            this.city = city;
            this.country = country;
            this.streetNumber = streetNumber;
            this.route = route;
            this.latitude = lat;
            this.placeId = placeId;
            weekdayHours = hours;
            this.longitude = lng;
            this.state = state;
        }

        /**
         * Resolves with a fully parsed place: name, address, id, coordinates and address
         * components, plus weekday hours when present. A missing geometry, location or
         * address_components rejects the promise, but missing hours do not.
         */
        public static Promise<PlaceResult, Exception, Void> lookupByPlaceId(String placeId)
        {
            final Deferred<PlaceResult, Exception, Void> deferred = new DeferredObject<>();
            SessionManager.instance.connection.request(new ApiRequest("getGooglePlaceDetailsByPlaceId"), placeId)
            .done(new org.jdeferred.DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    try{
                        List<String> hours = new ArrayList<String>();
                        JSONObject entry = (JSONObject)o;
                        logDebug("oneresult ", entry);
                        String name = entry.optString("name", "NO NAME");
                        String address = entry.optString("formatted_address", "NO FORMATTED ADDRESS");
                        String placeId = entry.optString("place_id", "NO placeId");
                        JSONObject location = entry.getJSONObject("geometry").getJSONObject("location");


                        JSONArray components = entry.getJSONArray("address_components");
                        String postalCode = "";
                        String city = "";
                        String country = "";
                        String state = "";
                        String streetNumber = "";
                        String route = "";

                        for(int i=0; i<components.length(); i++)
                        {
                            JSONObject comp = components.getJSONObject(i);
                            String type = comp.optString("types");
                            String shortname = comp.optString("short_name");
                            String longname = comp.optString("long_name");
                            // Street number takes the short name, and every other field takes the
                            // long name. The substring and precedence rules are the same as in
                            // reverseGeocode.
                            if (type.contains("street_number"))
                                streetNumber = shortname;
                            else if (type.contains("route"))
                                route = longname;
                            else if (type.contains("locality"))
                                city = longname;
                            else if (type.contains("administrative_area_level_1"))
                                state = longname;
                            else if (type.contains("country"))
                                country = longname;
                            else if (type.contains("postal_code"))
                                postalCode = longname;
                        }

                        //weekdays
                        JSONObject openingHours;
                        // Hours are optional, so errors here are swallowed. If reading fails
                        // partway, the lines read before the failure are kept.
                        try
                        {
                           if(entry.has("opening_hours"))
                           {
                               openingHours = entry.getJSONObject("opening_hours");
                               if(openingHours.has("weekday_text")) {
                                   JSONArray weekdayArr = openingHours.getJSONArray("weekday_text");
                                   if(weekdayArr != null)
                                   {
                                       for (int i = 0; i < weekdayArr.length(); i++) {
                                           String hourString = weekdayArr.getString(i);
                                           // Each line is trimmed, so " Monday: 9:00-17:00 "
                                           // becomes "Monday: 9:00-17:00".
                                           hours.add(hourString.trim());
                                       }
                                   }
                               }
                           }
                        }
                        catch(Exception ex)
                        {
                            // is optional
                        }

                        PlaceResult res = new PlaceResult(name, address, placeId, postalCode, city, country, state, streetNumber, route, hours, location.getDouble("lng"), location.getDouble("lat"));
                        deferred.resolve(res);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        deferred.reject(ex);
                    }
                }
            }).fail(new org.jdeferred.FailCallback<Exception>() {
                @Override
                public void onFail(Exception ex) {
                    deferred.reject(ex);
                }
            });

            return deferred.promise();
        }


        public final String name;
        public final String formattedAddress;
        public final String postalCode;
        public final String city;
        public final String country;
        public final String streetNumber;
        public final double longitude;
        public final String route;
        public final double latitude;
        public final String state;
        public final String placeId;

        List<String> weekdayHours;

        /**
         * Builds one line per stored weekday: the text before the first ": " is the day and the
         * next piece is the time, joined by tabs. "Monday: 9:00-17:00" yields
         * "Monday\t\t\t9:00-17:00\n", and a day containing wednesday gets two tabs instead of
         * three. A line without ": " has no second piece and throws, and any text after a second
         * ": " is dropped. Null or empty hours give an empty string.
         */
        public String formatOpeningHours()
        {
            if(weekdayHours == null || weekdayHours.isEmpty()) return "";

            StringBuilder sb = new StringBuilder();
            for(String weekday : weekdayHours)
            {
                String wday = weekday.split(": ")[0];
                String time = weekday.split(": ")[1];
                sb.append(wday.trim());
                int tabsneeded = 3;
                if(wday.toLowerCase().contains("wednesday"))
                    tabsneeded = 2;
                for(int i=0;i<tabsneeded;i++)sb.append("\t");
                sb.append(time.trim());
                sb.append("\n");
            }
            return sb.toString();
        }



        public LatLng toLatLng()
        {
            return new LatLng(this.latitude, this.longitude);
        }

        /**
         * Only latitude and longitude are set; time, accuracy and the other properties keep their
         * defaults.
         */
        public Location toLocation()
        {
            Location l = new Location("");
            l.setLatitude(this.latitude);
            l.setLongitude(this.longitude);
            return l;
        }

        /**
         * Re-runs the details lookup with this result's place id and resolves with a new
         * PlaceResult, leaving this object unchanged.
         */
        public Promise<PlaceResult, Exception, Void> refresh()
        {
            return lookupByPlaceId(placeId);
        }
    }


    /**
     * Sends debug output to AppSetup.log under the GoogleAPI tag.
     */
    private static void logDebug(Object... args)
    {
        AppSetup.log("GoogleAPI", args);
    }
}
