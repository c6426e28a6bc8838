/*
 * Robolectric tests drive the navigator screen and the place and crashpad detail screens against
 * the in-process test server, with simulated GPS fixes given as metre offsets from a fixed
 * standpoint. Before each test, resetLocation clears the session and the private maps and cached
 * location inside GpsHelper, so no location state carries over between tests. The fix helper feeds
 * a location to the shadow LocationManager and idles the main looper, so the app's listeners have
 * run by the time it returns. The at helper turns metre offsets into coordinates; place, marker,
 * rows and near build on it to seed places and read the map and list. The open and show helpers
 * put a detail screen into the shown tab and wait for its data.
 */
package hamburg.appbase.layover;

import static hamburg.appbase.layover.SignInJobsTest.serverSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.willy.ratingbar.ScaleRatingBar;

import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.NavigatorFragment;
import hamburg.appbase.layover.model.PlaceCategory;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.data.ApiRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The navigator's map and list, and the details of places and crashpads. */
public class NavigatorJobsTest extends LayoverTestBase {
    /** Where the user stands: Hamburg, Jungfernstieg. */
    static final double LAT = 53.5530, LNG = 9.9930;
    /**
     * Counts fixes over the whole test run and is never reset, so each new fix carries an
     * elapsed-realtime stamp 10 s later than the one before if the clock stands still.
     */
    private static long fixes;

    /**
     * Runs before every test, so each one starts with no session, no cached location and the
     * permissions granted.
     */
    @Before
    public void freshLocation() throws Exception {
        resetLocation();
    }

    /** The app's process-wide GPS and location-throttle state starts afresh, as in a new process. */
    static void resetLocation() throws Exception {
        SessionManager.instance.clear();
        // GpsHelper's private fields are reached by reflection and cast to Map; a field that is
        // renamed or is not a Map makes this setup throw before the test body runs.
        for (String name : new String[] {"clients", "callbacks", "listeners"}) {
            ((Map<?, ?>) gpsField(name).get(GpsHelper.INSTANCE)).clear();
        }
        // Drops the cached location so that a fix from an earlier test cannot count as the current
        // position.
        gpsField("lastLocation").set(GpsHelper.INSTANCE, null);
        // Robolectric grants these permissions on the application, so location updates, phone
        // calls and storage access find them granted without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Field gpsField(String name) throws Exception {
        // getDeclaredField finds private fields of GpsHelper only, not inherited ones, and throws
        // NoSuchFieldException if the name is missing.
        Field f = GpsHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A fix from the device's GPS, metres north and east of where the user stands. */
    static void fix(double north, double east) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // at is called once for each coordinate; the same offsets always give the same result, so
        // both calls describe one point.
        l.setLatitude(at(north, east).optDouble("lat"));
        l.setLongitude(at(north, east).optDouble("lng"));
        // An accuracy of 5 m marks the fix as precise.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Adds 10 s per fix so far to the current elapsed time; for example, the first and second
        // fix in a test without clock advance differ by 10 s, which is under the 30 s that the
        // upload test relies on.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + (++fixes) * 10_000_000_000L);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands the fix to the listeners registered with it.
        shadowOf(lm).simulateLocation(l);
        // Idling the main looper runs the queued callbacks and UI updates that the fix triggered,
        // so callers can assert straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject at(double north, double east) {
        // One degree of latitude is taken as 111320 m, and a degree of longitude shrinks by
        // cos(latitude); at 53.553° the cosine is about 0.594, so 1000 m east is about 0.0151° and
        // 300 m north is about 0.0027°.
        return params("lat", LAT + north / 111320.0, "lng", LNG + east / (111320.0 * Math.cos(Math.toRadians(LAT))));
    }

    /** A place the peer adds, metres north and east of the user. */
    static int place(Peer owner, String name, int typeId, double north, double east, Object... more) {
        // Starts from the extra key-value pairs; the puts below replace any name, typeId or
        // location given among them.
        JSONObject p = params(more);
        try {
            p.put("name", name).put("typeId", typeId).put("location", at(north, east));
        } catch (Exception e) {
            // JSONException is checked, so it is wrapped to keep the helper usable in plain test
            // code.
            throw new RuntimeException(e);
        }
        // The request result is cast to Integer and returned as the new place's id, which the
        // tests pass to detail screens and ratings.
        return (Integer) result(owner.client.request(new ApiRequest("addPlace"), p));
    }

    static GoogleMap map(NavigatorFragment navigator) {
        // The holder lets the async callback hand the map back to the waiting test thread.
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) navigator.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map.set(googleMap);
            }
        });
        // getMapAsync may call back later, so this polls until the callback has set the map.
        await("the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.get() != null;
            }
        });
        return map.get();
    }

    static Marker marker(GoogleMap map, String title) {
        // Linear search that returns the first marker with this title, or null; titles in a test
        // must be unique for the lookup to be exact.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    static Marker awaitMarker(final GoogleMap map, final String title) {
        // Polls until the marker exists, then looks it up once more to return it.
        await("marker " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker(map, title) != null;
            }
        });
        return marker(map, title);
    }

    /** The names in the list, top to bottom, as far as it is laid out. */
    static List<String> rows(NavigatorFragment navigator) {
        // Only rows that are laid out count, not every adapter item, so a check such as subList(0,
        // 3) needs at least three rows on screen.
        RecyclerView list = navigator.getView().findViewById(R.id.recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.location_name));
        }
        return names;
    }

    static boolean near(LatLng where, double north, double east) {
        // A tolerance of 1e-6 degrees is about 0.11 m of latitude, so only the exact offset
        // matches.
        return Math.abs(where.latitude - at(north, east).optDouble("lat")) < 1e-6
                && Math.abs(where.longitude - at(north, east).optDouble("lng")) < 1e-6;
    }

    @Test
    public void placesNearMeOnTheMapAndInTheListSortedByDistance() {
        Peer owner = new Peer("Olaf", "Owner");
        // Places at 900 m east, 15 m east and 300 m north; before any fix their markers already
        // show the icon chosen by category id.
        place(owner, "Far Bar", 1, 0, 900);
        place(owner, "Near Hotel", 61, 0, 15);
        place(owner, "Middle Pad", 0, 300, 0);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        final NavigatorFragment navigator = tapHome(activity, R.id.to_do, NavigatorFragment.class);
        GoogleMap map = map(navigator);
        Marker bar = awaitMarker(map, "Far Bar");
        assertEquals(BitmapDescriptorFactory.fromResource(PlaceCategory.getMapIconRes(1)), bar.getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(PlaceCategory.getMapIconRes(0)), marker(map, "Middle Pad").getIcon());

        // The first fix moves the camera and the "me" marker to the standpoint, and the list
        // orders by distance: 15 m, 300 m, 900 m.
        fix(0, 0);
        assertTrue(near(map.getCameraPosition().target, 0, 0));
        assertTrue(near(marker(map, "me").getPosition(), 0, 0));
        await("the list sorted by distance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(navigator).subList(0, 3).toString().equals("[Near Hotel, Middle Pad, Far Bar]");
            }
        });

        // From 1000 m east the bar is 100 m away, the hotel 985 m, and the pad about 1044 m (the
        // root of 300² + 1000²), so the bar moves to the top.
        fix(0, 1000);     // I walk east: the camera follows, the bar is nearest now
        assertTrue(near(map.getCameraPosition().target, 0, 1000));
        await("the list sorted again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(navigator).get(0).equals("Far Bar");
            }
        });

        // A drag of 0.05° north, about 5.6 km, stops the camera following; the next fix must leave
        // the target exactly where the drag put it.
        map.performCameraDrag(new LatLng(LAT + 0.05, LNG));   // I move the map: it stops following
        fix(0, 0);
        assertTrue(Math.abs(map.getCameraPosition().target.latitude - (LAT + 0.05)) < 1e-9);
        tap(navigator, R.id.use_own_location);   // following again, back to my last fix
        assertTrue(near(map.getCameraPosition().target, 0, 1000));
    }

    @Test
    public void myPositionIsSentOnlyAfterMoreThan40mAnd30s() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        tapHome(activity, R.id.to_do, NavigatorFragment.class);
        // The first fix of a session is sent, so the server holds the standpoint.
        fix(0, 0);
        assertTrue(near(serverPosition(anna), 0, 0));
        fix(0, 500);      // 500 m further, but within 30 s: not sent
        assertTrue(near(serverPosition(anna), 0, 0));
    }

    /** The user's position as a later read through the app's connection shows it. */
    static LatLng serverPosition(Peer user) {
        // The read goes through the app's own session connection, so it sees what this user stored
        // on the server.
        JSONObject json = result(SessionManager.instance.connection.get(new ApiRequest("usersById", user.id, "location")));
        // optJSONObject yields null for a missing key, so a user without a stored location ends in
        // a NullPointerException here rather than a failed assertion.
        JSONObject location = json.optJSONObject("usersById").optJSONObject(String.valueOf(user.id)).optJSONObject("location");
        return new LatLng(location.optDouble("lat"), location.optDouble("lng"));
    }

    @Test
    public void filterPlacesByCategory() {
        Peer owner = new Peer("Olaf", "Owner");
        place(owner, "Spa One", 77, 8000, 0);
        place(owner, "Bar Two", 1, 8000, 100);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        final NavigatorFragment navigator = tapHome(activity, R.id.to_do, NavigatorFragment.class);
        final GoogleMap map = map(navigator);
        awaitMarker(map, "Bar Two");

        // The filter dialog offers categories by text; after picking one, the category 77 place
        // stays and the category 1 place leaves both map and list.
        tap(navigator, R.id.filter);
        pick("wellness");
        assertEquals("Spa One", awaitMarker(map, "Spa One").getTitle());
        assertNull(marker(map, "Bar Two"));
        await("only wellness places listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(navigator).toString().equals("[Spa One]");
            }
        });
    }

    /** Clicks the item with this text in the list dialog shown last. */
    static void pick(String item) {
        // Polls until the latest dialog shows, because the filter opens it on the main looper.
        await("a list dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The cast assumes a support AlertDialog; any other dialog type throws ClassCastException.
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched with equals against the adapter's item, so the text must match
            // exactly.
            if (item.equals(list.getAdapter().getItem(i))) {
                // The row view comes from the adapter itself, and position and id are both passed
                // as the index.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling applies the click handler's effects before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching item fails the test with the missing text.
        throw new AssertionError("no item " + item);
    }

    @Test
    public void searchAnAddressOnTheMapThenClear() {
        Peer owner = new Peer("Olaf", "Owner");
        // This place is given absolute coordinates far from the standpoint, so only a search can
        // bring it into the list.
        owner.call("addPlace", "name", "Spree Lounge", "typeId", 1, "location", params("lat", 52.5210, "lng", 13.4060));
        place(owner, "Alster Cafe", 65, 3000, 0);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        final NavigatorFragment navigator = tapHome(activity, R.id.to_do, NavigatorFragment.class);
        final GoogleMap map = map(navigator);
        fix(0, 0);
        // Waiting for the nearby place makes sure the first load has finished before the search
        // starts, so its late reply cannot mix with the search result.
        awaitMarker(map, "Alster Cafe");    // the places near me have loaded
        final EditText search = navigator.getView().findViewById(R.id.search);
        search.setText("Berlin");
        // The Enter key starts the search; success shows as the query becoming the hint and the
        // list holding only the searched place.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await("the search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Berlin".equals(search.getHint().toString()) && rows(navigator).toString().equals("[Spree Lounge]");
            }
        });
        assertEquals(52.52, map.getCameraPosition().target.latitude, 0.01);
        assertEquals("Spree Lounge", marker(map, "Spree Lounge").getTitle());
        assertNull(marker(map, "Alster Cafe"));
        // After a search, a new fix must leave the camera on the search result.
        fix(0, 0);        // no longer following my position
        assertEquals(52.52, map.getCameraPosition().target.latitude, 0.01);
        search.setText("Munich");       // a later search moves the map too
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await("the second search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Munich".equals(search.getHint().toString());
            }
        });
        assertEquals(48.14, map.getCameraPosition().target.latitude, 0.01);
        // Holding the server store's monitor holds back the replies for the second search until
        // after the clear tap, as the existing comment expects, so a late result must not undo the
        // clear.
        synchronized (server.store()) {     // the places near Munich arrive after the clear
            fix(0, 0);
            assertEquals(48.14, map.getCameraPosition().target.latitude, 0.01);
            tap(navigator, R.id.clear);
        }
        // The clear resets the hint to the app's default prompt and puts the camera back on the
        // user's last fix.
        assertEquals(activity.getString(R.string.type_here), search.getHint().toString());
        assertTrue(near(map.getCameraPosition().target, 0, 0));
        // The second of idling lets the delayed replies arrive; the nearby place must still be
        // shown afterwards.
        idle(1000);
        assertEquals("Alster Cafe", marker(map, "Alster Cafe").getTitle());

        activity.onBackPressed();       // opened again and cleared before its map is ready
        NavigatorFragment again = new NavigatorFragment();
        activity.showFragment(again, 1);
        // Running the pending transaction creates the new fragment's view, so the clear button can
        // be tapped before its map is ready; the camera must still end on the last fix.
        again.getFragmentManager().executePendingTransactions();
        tap(again, R.id.clear);
        assertTrue(near(map(again).getCameraPosition().target, 0, 0));
    }

    @Test
    public void openAPlaceFromAMarkerOrAListRow() {
        Peer owner = new Peer("Olaf", "Owner");
        // Each test puts its places kilometres apart from those of the other tests; the pad and
        // the gym here are 50 m apart.
        int pad = place(owner, "Marker Pad", 0, 12000, 0, "street", "Padweg");
        place(owner, "Row Gym", 63, 12000, 50, "street", "Gymweg");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        final NavigatorFragment navigator = tapHome(activity, R.id.to_do, NavigatorFragment.class);
        GoogleMap map = map(navigator);
        // A tap on the marker's info window opens the crashpad screen, whose arguments carry the
        // pad's id under crashpadId.
        map.performInfoWindowClick(awaitMarker(map, "Marker Pad"));
        CrashpadDetailFragment detail = awaitFragment(activity, CrashpadDetailFragment.class);
        awaitText(detail, R.id.crashpad_street, "Padweg");
        assertEquals(pad, detail.getArguments().getInt("crashpadId"));

        activity.onBackPressed();
        awaitFragment(activity, NavigatorFragment.class);
        // A fix on the gym's own spot makes it the nearest place, so it becomes the first laid-out
        // row.
        fix(12000, 50);   // the gym is nearest now, at the top of the list
        await("the gym on top", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(navigator).get(0).equals("Row Gym");
            }
        });
        // Clicking that row opens the location screen, which must show the gym's street.
        click(((RecyclerView) navigator.getView().findViewById(R.id.recyclerview)).getChildAt(0));
        awaitText(awaitFragment(activity, LocationDetailFragment.class), R.id.location_street, "Gymweg");
    }

    /** A screen opened as from the navigator, in the shown tab. */
    static <F extends Fragment> F open(MainActivity activity, F screen) {
        // Any fullscreen view is closed first, then the screen is put into tab index 1.
        activity.closeFullscreen();
        activity.showFragment(screen, 1);
        // awaitFragment is matched by class, so the unchecked cast back to F holds for the
        // fragment it finds.
        @SuppressWarnings("unchecked") F shown = (F) awaitFragment(activity, screen.getClass());
        return shown;
    }

    /** A detail screen once its data is shown. */
    static <F extends Fragment> F show(MainActivity activity, F detail, int streetId, String street) {
        F shown = open(activity, detail);
        // The street text appears only once the screen's data has loaded, so callers can read the
        // other fields right away.
        awaitText(shown, streetId, street);
        return shown;
    }

    @Test
    public void viewALocationsDetails() {
        Peer owner = new Peer("Olaf", "Owner");
        // A price of 3 must show as three coins on the scale rating bar, next to the average
        // rating.
        int id = place(owner, "Elbe Bar", 1, 20000, 0, "street", "Hafenstrasse", "streetNumber", "12", "zip", "20359",
                "city", "Hamburg", "phoneNumber", "+49 40 123456", "website", "www.elbe-bar.de", "description", "Crew bar",
                "discount", "10 % for crews", "opening", "Monday: 18:00 - 02:00", "price", 3);
        // A single rating of 4 makes the shown average 4.
        owner.call("ratePlace", "placeId", id, "rating", 4);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        LocationDetailFragment detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Hafenstrasse");
        assertEquals("12", text(detail, R.id.location_number));
        assertEquals("+49 40 123456", text(detail, R.id.location_phone_number));
        assertEquals("www.elbe-bar.de", text(detail, R.id.location_website));
        assertEquals("Crew bar", text(detail, R.id.location_description));
        assertEquals("10 % for crews", text(detail, R.id.airline_discount));
        assertEquals("Monday: 18:00 - 02:00", text(detail, R.id.opening));
        assertEquals(4f, ((RatingBar) detail.getView().findViewById(R.id.hangout_ratingbar)).getRating(), 0);
        assertEquals(3f, ((ScaleRatingBar) detail.getView().findViewById(R.id.hangout_ratingbar_coins)).getRating(), 0);
        assertEquals(activity.getString(R.string.wrong_information_or_outdated), text(detail, R.id.outdated));
        assertEquals("Elbe Bar", title(activity));

        activity.onBackPressed();
        // Removing the app's session on the server makes the next read fail, which shows the
        // unknown-error snackbar.
        server.sessions().all().remove(serverSession(SessionManager.instance.connection.sessionId));   // the server forgot the session
        detail = open(activity, LocationDetailFragment.newInstance(id));
        awaitSnackbar(activity, activity.getString(R.string.unknown_error));
        // With no data loaded the navigation icon starts no activity.
        tap(detail, R.id.location_google_icon);     // not loaded: nothing to navigate to
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateAPlaceAndSeeItOnTheNextRead() {
        Peer owner = new Peer("Olaf", "Owner");
        final int id = place(owner, "Rated Bar", 1, 21000, 0, "street", "Reeperbahn");
        // With the owner's 2 and this user's 4, the server holds two ratings and the average shown
        // on reopening is (2 + 4) / 2 = 3.
        owner.call("ratePlace", "placeId", id, "rating", 2);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        LocationDetailFragment detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Reeperbahn");
        RatingBar own = detail.getView().findViewById(R.id.ownRatingBar);
        // The bar changes its own rating at once; the upload is checked on the store below.
        tapStar(own, 4);
        assertEquals(4f, own.getRating(), 0);
        await("the rating sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.store().places.get(id).ratings.size() == 2;
            }
        });

        activity.onBackPressed();
        // Reopening reads from the server again, so the own rating of 4 must have been stored.
        detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Reeperbahn");
        assertEquals(4f, ((RatingBar) detail.getView().findViewById(R.id.ownRatingBar)).getRating(), 0);
        assertEquals(3f, ((RatingBar) detail.getView().findViewById(R.id.hangout_ratingbar)).getRating(), 0);
    }

    /** A tap on the n-th star of a rating bar. */
    static void tapStar(RatingBar bar, int star) {
        // Aims inside the n-th star: with 5 stars, a 500 px content width and star 4, x = 500 ×
        // 3.8 / 5 = 380 px past the left padding, inside the range 300 to 400 px of that star.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (star - 0.2f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        // Down and up land at the same point 50 ms apart, which the bar takes as a tap on that
        // star.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void reportAPlace() {
        Peer owner = new Peer("Olaf", "Owner");
        int id = place(owner, "Loud Bar", 1, 22000, 0, "street", "Grosse Freiheit");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        LocationDetailFragment detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Grosse Freiheit");
        tap(detail, R.id.report);
        awaitSnackbar(activity, "Thank you. Hangout reported.");
        // The newest report is the last one in the store, and it must name the place's id.
        JSONObject report = server.store().reports.get(server.store().reports.size() - 1);
        assertEquals(id, report.optInt("contentId"));
        assertEquals("place", report.optString("contentType"));

        int pad = place(owner, "Loud Pad", 0, 22000, 10, "street", "Talstrasse");
        // A crashpad report is also stored with the content type "place".
        tapOnCrashpad(activity, pad, "Talstrasse", R.id.report);
        awaitSnackbar(activity, "Thank you. Hangout reported.");
        report = server.store().reports.get(server.store().reports.size() - 1);
        assertEquals(pad, report.optInt("contentId"));
        assertEquals("place", report.optString("contentType"));
    }

    /** Taps the view on the crashpad's screen; the activity that starts, or null. */
    static Intent tapOnCrashpad(MainActivity activity, int pad, String street, int view) {
        // show waits for the street text, so the tap hits a loaded screen; getNextStartedActivity
        // takes the intent off the shadow's queue, or gives null.
        tap(show(activity, CrashpadDetailFragment.newInstance(pad), R.id.crashpad_street, street), view);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigateToAPlaceWithTheMapsApp() {
        Peer owner = new Peer("Olaf", "Owner");
        int id = place(owner, "Far Away Bar", 1, 23000, 0, "street", "Elbchaussee");
        int pad = place(owner, "Far Away Pad", 0, 23000, 10, "street", "Padchaussee");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        // The tap happens while the store's monitor is held, so the crashpad has not loaded and
        // nothing starts.
        synchronized (server.store()) {     // tapped before the crashpad has loaded: nothing happens
            tap(open(activity, CrashpadDetailFragment.newInstance(pad)), R.id.crashpad_google_icon);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // Once loaded, the tap still starts nothing while no activity can handle the navigation
        // intent.
        assertNull("no maps app, nothing starts", tapOnCrashpad(activity, pad, "Padchaussee", R.id.crashpad_google_icon));

        // Registers an activity with a VIEW filter in the default category for the
        // google.navigation scheme, so the navigation intent now resolves.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        activity.onBackPressed();
        LocationDetailFragment detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Elbchaussee");
        tap(detail, R.id.location_google_icon);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        JSONObject to = at(23000, 0);
        // The destination is written as latitude, a plus sign and longitude, taken from the same
        // offsets as the place.
        assertEquals("google.navigation:q=" + to.optDouble("lat") + "+" + to.optDouble("lng"), intent.getDataString());
    }

    @Test
    public void shareALocationOrACrashpadLink() {
        Peer owner = new Peer("Olaf", "Owner");
        int id = place(owner, "Shared Bar", 1, 24000, 0, "street", "Teilweg");
        int pad = place(owner, "Shared Pad", 0, 24000, 10, "street", "Padteilweg");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Teilweg");
        // The place screen's share text must be its link, ending in the place id.
        assertEquals("https://app.placeshare.example/share/place/" + id, shared(activity, "Check out this Location!"));
        activity.onBackPressed();
        show(activity, CrashpadDetailFragment.newInstance(pad), R.id.crashpad_street, "Padteilweg");
        // The crashpad screen's share text must end in the pad id, on a different host than the
        // place link.
        assertEquals("https://app.service.example/share/crashpad/" + pad, shared(activity, "Check out this Location!"));
    }

    @Test
    public void viewACrashpadsDetails() {
        Peer owner = new Peer("Olaf", "Owner");
        int pad = place(owner, "Crew Pad", 0, 25000, 0, "street", "Bahnhofstrasse", "streetNumber", "5", "zip", "20095",
                "city", "Hamburg", "phoneNumber", "040 555 0101", "website", "www.crewpad.de", "description", "Six beds");
        // Two uploaded pictures end up as the two URIs handed to the image screen.
        owner.call("addPlacePicture", "placeId", pad, "ticketId", upload(owner, jpeg("one.jpg")));
        owner.call("addPlacePicture", "placeId", pad, "ticketId", upload(owner, jpeg("two.jpg")));
        owner.call("ratePlace", "placeId", pad, "rating", 5);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        CrashpadDetailFragment detail = show(activity, CrashpadDetailFragment.newInstance(pad), R.id.crashpad_street, "Bahnhofstrasse");
        assertEquals("5", text(detail, R.id.crashpad_number));
        assertEquals("040 555 0101", text(detail, R.id.crashpad_phone_number));
        assertEquals("www.crewpad.de", text(detail, R.id.crashpad_website));
        assertEquals("Six beds", text(detail, R.id.crashpad_description));
        assertEquals(5f, ((RatingBar) detail.getView().findViewById(R.id.ratingBar)).getRating(), 0);
        // For a user who is not the owner, the edit field is hidden.
        assertEquals(View.GONE, detail.getView().findViewById(R.id.edit_text).getVisibility());

        tapSlide(detail.getView().findViewById(R.id.crashpad_picture));
        Intent images = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(2, images.getStringArrayListExtra("uriArray").size());
    }

    /** A tap on the slide shown in a picture slider. */
    static void tapSlide(View view) {
        // Depth-first search that clicks every clickable view whose parent's class name contains
        // ViewPager; the return ends only its own branch, so siblings are still searched.
        if (view.hasOnClickListeners() && view.getParent().getClass().getSimpleName().contains("ViewPager")) {
            click(view);
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapSlide(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void callACrashpadsPhoneNumberOnlyWhenTheTextHasOne() {
        Peer owner = new Peer("Olaf", "Owner");
        // Only a phone text that contains a number starts a call, and the call intent carries just
        // the number part after tel:.
        int pad = place(owner, "Phone Pad", 0, 26000, 0, "street", "Telefonweg", "phoneNumber", "Call +49 40 7654321");
        int none = place(owner, "Silent Pad", 0, 26000, 10, "street", "Stillweg", "phoneNumber", "ask at the bar");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        assertNull(tapOnCrashpad(activity, none, "Stillweg", R.id.crashpad_phone_number));

        activity.onBackPressed();
        Intent call = tapOnCrashpad(activity, pad, "Telefonweg", R.id.crashpad_phone_number);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+49 40 7654321", call.getDataString());
    }

    @Test
    public void openACrashpadsWebsite() {
        Peer owner = new Peer("Olaf", "Owner");
        int pad = place(owner, "Web Pad", 0, 27000, 0, "street", "Netzweg", "website", "www.webpad.de");
        int none = place(owner, "Offline Pad", 0, 27000, 10, "street", "Papierweg", "website", "none yet");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        assertNull(tapOnCrashpad(activity, none, "Papierweg", R.id.crashpad_website));

        activity.onBackPressed();
        Intent browser = tapOnCrashpad(activity, pad, "Netzweg", R.id.crashpad_website);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.webpad.de", browser.getDataString());
    }
}
