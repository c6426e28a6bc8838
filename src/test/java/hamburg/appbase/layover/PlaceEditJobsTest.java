/*
 * Robolectric tests that drive MainActivity through creating and editing crashpads and locations,
 * then check the outcome in the stub server's store or through a later read over the app's own
 * connection. Helpers fill the crashpad form, find places by name under the store's monitor, poll
 * until a place or an exact picture count appears, and answer the app's picker with a generated
 * JPEG as the activity result. Before every test NavigatorJobsTest.resetLocation runs. Several
 * tests recreate the activity mid-edit to check that typed text survives. Others drop the server's
 * session to check that the loading indicator goes away on failure.
 */
package hamburg.appbase.layover;

import static hamburg.appbase.layover.NavigatorJobsTest.fix;
import static hamburg.appbase.layover.NavigatorJobsTest.open;
import static hamburg.appbase.layover.NavigatorJobsTest.pick;
import static hamburg.appbase.layover.NavigatorJobsTest.place;
import static hamburg.appbase.layover.NavigatorJobsTest.show;
import static hamburg.appbase.layover.SignInJobsTest.serverSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.CrashpadEditFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.LocationEditFragment;
import hamburg.appbase.layover.fragments.LocationEditFragment2;
import hamburg.appbase.layover.fragments.NavigatorFragment;
import hamburg.appbase.layover.fragments.SearchResultFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.stubserver.Store;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating and editing crashpads and locations, their addresses and pictures. */
public class PlaceEditJobsTest extends LayoverTestBase {
    /**
     * Alternating keys and values, five pairs, passed as varargs to place() so a seeded neighbour
     * carries this address; the current-position tests expect exactly these values back in the
     * form fields.
     */
    static final String[] ADDRESS = {"street", "Bei den Muehren", "streetNumber", "91", "zip", "20457", "city", "Hamburg",
            "country", "Germany"};

    @Before
    public void freshLocation() throws Exception {
        NavigatorJobsTest.resetLocation();
    }

    /**
     * Types a name and every address field except the country; the back-press case in
     * crashpadNeedsNameAndFullAddress shows this is already enough for a crashpad to be saved.
     */
    static void fillCrashpad(Fragment edit, String name) {
        type(edit, R.id.chrashpad_name, name);
        type(edit, R.id.chrashpad_street, "Hafenstrasse");
        type(edit, R.id.chrashpad_number, "7");
        type(edit, R.id.chrashpad_zip, "20359");
        type(edit, R.id.chrashpad_city, "Hamburg");
    }

    /** The place with this name, as the server holds it (-1: none). */
    static int placeNamed(String name) {
        // Iterates under the store's monitor, as the other store helpers here do. The first place
        // whose name matches is returned, so with duplicate names any one of them may come back.
        synchronized (server.store()) {
            for (Store.Place p : server.store().places.values()) {
                if (name.equals(p.text("name"))) {
                    return p.id;
                }
            }
        }
        return -1;
    }

    static int awaitPlace(final String name) {
        // Polls until the place shows up in the store, then scans a second time to return its id,
        // so a caller never sees -1 once await has returned.
        await(name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return placeNamed(name) != -1;
            }
        });
        return placeNamed(name);
    }

    /** The place's fields as a later read through the app's connection shows them. */
    static JSONObject read(int id, String... keys) {
        // Goes through the app's connection rather than the store, so the assertions see what a
        // client would read back; the answer is nested under "placesById" and then under the id as
        // a string key.
        JSONObject json = result(SessionManager.instance.connection.get(new ApiRequest("placesById", id, ApiRequest.fields(keys))));
        return json.optJSONObject("placesById").optJSONObject(String.valueOf(id));
    }

    static void awaitPictures(final int placeId, final int count) {
        await(count + " pictures", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exact equality, so the same helper can wait for a count to drop after
                // a deletion as well as to rise; the place must already exist in the store, since
                // get(placeId) is dereferenced.
                return server.store().places.get(placeId).pictureIds.size() == count;
            }
        });
    }

    /** Taps the picture button and picks a new JPEG in the picker the app starts. */
    static void pickPicture(MainActivity activity, Fragment screen, int button, String name) throws Exception {
        tap(screen, button);
        // The button must have started a picker for a result with ACTION_GET_CONTENT; the result
        // handed back is that same intent with RESULT_OK and a file URI.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(name))));
        // Runs the main looper's pending tasks so the fragment has handled the picked picture
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first FAB on the navigator opens the crashpad form; after saving, the app returns to the
     * navigator. The latitude is checked to within 0.01 of 53.55 because no coordinate is typed in
     * the form.
     */
    @Test
    public void createACrashpadFromTheNavigator() {
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        NavigatorFragment navigator = tapHome(activity, R.id.to_do, NavigatorFragment.class);
        tapFab(navigator, R.id.fab_first);
        CrashpadEditFragment edit = awaitFragment(activity, CrashpadEditFragment.class);
        fillCrashpad(edit, "Harbour Pad");
        type(edit, R.id.chrashpad_phone_number, "040 7777777");
        type(edit, R.id.description, "Bunk beds");
        tap(edit, R.id.save);
        awaitFragment(activity, NavigatorFragment.class);
        JSONObject pad = read(awaitPlace("Harbour Pad"), "street", "streetNumber", "phoneNumber", "description", "isCrashpad", "location");
        assertEquals("Hafenstrasse", pad.optString("street"));
        assertEquals("040 7777777", pad.optString("phoneNumber"));
        assertEquals("Bunk beds", pad.optString("description"));
        assertTrue(pad.optBoolean("isCrashpad"));
        assertEquals(53.55, pad.optJSONObject("location").optDouble("lat"), 0.01);
    }

    @Test
    public void crashpadNeedsNameAndFullAddress_leavingCompleteAsksFirst() {
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        CrashpadEditFragment edit = open(activity, CrashpadEditFragment.newInstance(-1));
        type(edit, R.id.chrashpad_name, "Half Pad");
        tap(edit, R.id.save);
        // A name alone is refused with the snackbar and nothing is stored.
        awaitSnackbar(activity, activity.getString(R.string.name_and_address_name_must_be_fully_entered));

        fillCrashpad(edit, "Left Pad");
        // Leaving a fully filled form asks first; the place is not stored until the positive
        // answer, which is checked both before and after.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.leave_without_saving), shadowOf(ask).getTitle().toString());
        assertEquals(-1, placeNamed("Left Pad"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        int left = awaitPlace("Left Pad");

        fillCrashpad(edit = open(activity, CrashpadEditFragment.newInstance(-1)), "Covered Pad");
        // Opening another screen over an unsaved filled form also asks; after saving, the covering
        // detail screen must still be shown a second later rather than being replaced.
        CrashpadDetailFragment detail = open(activity, CrashpadDetailFragment.newInstance(left));   // covers the form
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitPlace("Covered Pad");
        idle(1000);
        assertSame(detail, shown(activity));
    }

    /**
     * The current-position button fills the whole address, including the country, from the seeded
     * neighbour carrying ADDRESS.
     */
    @Test
    public void fillACrashpadsAddressFromTheCurrentPosition() {
        place(new Peer("Olaf", "Owner"), "Harbour Hotel", 61, 0, 0, (Object[]) ADDRESS);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        CrashpadEditFragment edit = open(activity, CrashpadEditFragment.newInstance(-1));
        fix(0, 20);
        tap(edit, R.id.button_current_position);
        awaitText(edit, R.id.chrashpad_street, "Bei den Muehren");
        assertEquals("91", text(edit, R.id.chrashpad_number));
        assertEquals("20457", text(edit, R.id.chrashpad_zip));
        assertEquals("Hamburg", text(edit, R.id.chrashpad_city));
        assertEquals("Germany", text(edit, R.id.chrashpad_country));

        server.sessions().all().remove(serverSession(SessionManager.instance.connection.sessionId));   // the server forgot the session
        tap(edit, R.id.button_current_position);
        // With the server session gone, the lookup fails and the loader must not stay on screen.
        assertLoaderGone(edit);
    }

    /**
     * The detail screen's edit control opens the form preloaded from the server. A recreate
     * between typing and saving must keep both edits, and the untouched street must be saved
     * unchanged.
     */
    @Test
    public void editMyCrashpad() {
        Peer anna = new Peer("Anna", "Berg");
        int pad = place(anna, "Anna's Pad", 0, 8000, 0, "street", "Alsterweg", "streetNumber", "3", "zip", "20095",
                "city", "Hamburg", "phoneNumber", "040 1111111", "description", "Two beds");
        MainActivity activity = launchAs(anna);
        CrashpadDetailFragment detail = show(activity, CrashpadDetailFragment.newInstance(pad), R.id.crashpad_street, "Alsterweg");
        tap(detail, R.id.edit_text);
        CrashpadEditFragment edit = awaitFragment(activity, CrashpadEditFragment.class);
        awaitText(edit, R.id.chrashpad_phone_number, "040 1111111");
        type(edit, R.id.chrashpad_phone_number, "040 2222222");
        type(edit, R.id.description, "Three beds");
        controller.recreate();      // turned while editing: the form keeps the typed text and still saves
        activity = controller.get();
        edit = awaitFragment(activity, CrashpadEditFragment.class);
        tap(edit, R.id.save);
        awaitFragment(activity, CrashpadDetailFragment.class);
        JSONObject read = read(pad, "phoneNumber", "description", "street");
        assertEquals("040 2222222", read.optString("phoneNumber"));
        assertEquals("Three beds", read.optString("description"));
        assertEquals("Alsterweg", read.optString("street"));
    }

    @Test
    public void crashpadPicturesPickedBeforeSavingThenAddedAndRemoved() throws Exception {
        final Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        CrashpadEditFragment edit = open(activity, CrashpadEditFragment.newInstance(-1));
        fillCrashpad(edit, "Picture Pad");
        tap(edit, R.id.crashpad_picture_edit);
        // Stopping the activity while the picker covers it must not count as leaving the form, so
        // no leave-without-saving dialog may appear.
        controller.pause().stop();      // the picker covers the form, which is not left
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.start().resume();
        // A cancelled pick is answered first, so the later pick starts from a fresh picker
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        pickPicture(activity, edit, R.id.crashpad_picture_edit, "room.jpg");
        // A picture picked before the crashpad exists is kept on the server under the user's id
        // and is attached to the place only on save, which awaitPictures(pad, 1) then confirms.
        await("the picture kept for the new crashpad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.store().pendingPlacePictures.containsKey(anna.id);
            }
        });
        tap(edit, R.id.save);
        int pad = awaitPlace("Picture Pad");
        awaitPictures(pad, 1);
        int first = server.store().places.get(pad).pictureIds.get(0);

        activity.onBackPressed();
        edit = open(activity, CrashpadEditFragment.newInstance(pad));
        awaitText(edit, R.id.chrashpad_street, "Hafenstrasse");
        pickPicture(activity, edit, R.id.crashpad_picture_edit, "kitchen.jpg");
        awaitPictures(pad, 2);
        // The delete control removes the slide currently shown, which is the first picture, so the
        // one left must have a different id.
        tap(edit, R.id.crashpad_picture_delete);     // the slide shown: the first picture
        awaitPictures(pad, 1);
        assertTrue(server.store().places.get(pad).pictureIds.get(0) != first);
        assertEquals(1, read(pad, "pictures").optJSONArray("pictures").length());
    }

    /**
     * The second FAB opens the location form. Picking the type "bar" is expected to store type id
     * 1, and the detail screen shows the address taken from the current position.
     */
    @Test
    public void createALocationWithItsAddressFromTheCurrentPosition() {
        place(new Peer("Olaf", "Owner"), "Speicher Cafe", 65, 5000, 0, (Object[]) ADDRESS);
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        NavigatorFragment navigator = tapHome(activity, R.id.to_do, NavigatorFragment.class);
        tapFab(navigator, R.id.fab_second);
        LocationEditFragment edit = awaitFragment(activity, LocationEditFragment.class);
        fix(5000, 10);
        tap(edit, R.id.current_position);
        awaitText(edit, R.id.location_street, "Bei den Muehren");
        type(edit, R.id.location_name, "Anna's Bar");
        tap(edit, R.id.location_type_header);
        pick("bar");
        tap(edit, R.id.save);
        LocationDetailFragment detail = awaitFragment(activity, LocationDetailFragment.class);
        awaitText(detail, R.id.location_street, "Bei den Muehren");
        assertEquals("91", text(detail, R.id.location_number));
        assertEquals(1, server.store().places.get(awaitPlace("Anna's Bar")).typeId);

        server.sessions().all().remove(serverSession(SessionManager.instance.connection.sessionId));   // the server forgot the session
        // A fresh location form after the session is dropped: the failed position lookup must not
        // leave the loader showing.
        tap(edit = open(activity, LocationEditFragment.newInstance(-1)), R.id.current_position);
        assertLoaderGone(edit);
    }

    /**
     * Validation runs in this order: the name first, then a complete address (city and country
     * included), and only then the place type; none of the three refusals stores anything.
     */
    @Test
    public void locationNeedsANameAndAType() {
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        LocationEditFragment edit = open(activity, LocationEditFragment.newInstance(-1));
        type(edit, R.id.location_street, "Typweg");
        tap(edit, R.id.save);
        awaitSnackbar(activity, activity.getString(R.string.name_and_address_name_must_be_fully_entered));
        type(edit, R.id.location_name, "Typeless");
        tap(edit, R.id.save);
        awaitSnackbar(activity, activity.getString(R.string.name_and_address_name_must_be_fully_entered));   // no city, no country
        type(edit, R.id.location_city, "Hamburg");
        type(edit, R.id.location_country, "Germany");
        tap(edit, R.id.save);
        awaitSnackbar(activity, activity.getString(R.string.no_placetype));
        assertEquals(-1, placeNamed("Typeless"));
    }

    /**
     * Picking a search result fills the name and the address fields, while description and phone
     * keep what was typed and discount stays empty. The saved place records the result's id as
     * "place:" plus the seeded hotel's id.
     */
    @Test
    public void findAnAddressThroughTheSearchResults() {
        int hotel = place(new Peer("Olaf", "Owner"), "Speicher Hotel", 61, 6000, 0, "street", "Am Sandtorkai", "streetNumber", "6",
                "zip", "20457", "city", "Hamburg", "state", "Hamburg", "country", "Germany");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        LocationEditFragment edit = open(activity, LocationEditFragment.newInstance(-1));
        type(edit, R.id.location_description, "Harbour view");
        type(edit, R.id.location_phone_number, "040 3333333");
        type(edit, R.id.search, "Speicher Hotel");
        tap(edit, R.id.search_button);
        SearchResultFragment results = awaitFragment(activity, SearchResultFragment.class);
        awaitText(results, R.id.resulttextview, "Speicher Hotel");
        assertEquals("Am Sandtorkai 6, 20457 Hamburg, Germany", text(results, R.id.formattedAdress));
        click(((RecyclerView) results.getView().findViewById(R.id.recyclerview_results)).getChildAt(0));
        edit = awaitFragment(activity, LocationEditFragment.class);
        awaitText(edit, R.id.location_street, "Am Sandtorkai");
        assertEquals("Speicher Hotel", text(edit, R.id.location_name));
        assertEquals("6", text(edit, R.id.location_number));
        assertEquals("20457", text(edit, R.id.location_zip));
        assertEquals("Hamburg", text(edit, R.id.location_state));
        assertEquals("Germany", text(edit, R.id.location_country));
        assertEquals("Harbour view", text(edit, R.id.location_description));     // the other fields keep their text
        assertEquals("040 3333333", text(edit, R.id.location_phone_number));
        assertEquals("", text(edit, R.id.location_discount));
        tap(edit, R.id.location_type_header);
        pick("hotel");
        tap(edit, R.id.save);
        int id = awaitFragment(activity, LocationDetailFragment.class).getArguments().getInt("placeId");
        assertEquals("place:" + hotel, server.store().places.get(id).googlePlaceId);    // saved with the picked result
    }

    @Test
    public void editMyLocation() {
        Peer anna = new Peer("Anna", "Berg");
        int id = place(anna, "Anna's Gym", 63, 7000, 0, "street", "Sportweg", "streetNumber", "1", "zip", "20095",
                "city", "Hamburg", "country", "Germany", "description", "Small");
        MainActivity activity = launchAs(anna);
        LocationDetailFragment detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Sportweg");
        // For one's own location the "outdated" control is labelled as an edit and opens
        // LocationEditFragment directly.
        assertEquals(activity.getString(R.string.location_edit), text(detail, R.id.outdated));
        tap(detail, R.id.outdated);
        LocationEditFragment edit = awaitFragment(activity, LocationEditFragment.class);
        awaitText(edit, R.id.location_name, "Anna's Gym");
        type(edit, R.id.location_description, "Big and new");
        controller.recreate();      // e.g. a rotation
        activity = controller.get();
        tap(awaitFragment(activity, LocationEditFragment.class), R.id.save);
        awaitFragment(activity, LocationDetailFragment.class);
        JSONObject read = read(id, "description", "name");
        assertEquals("Big and new", read.optString("description"));
        assertEquals("Anna's Gym", read.optString("name"));
    }

    @Test
    public void addALocationPicture() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        int id = place(anna, "Photo Spot", 64, 7500, 0, "street", "Bildweg");
        MainActivity activity = launchAs(anna);
        LocationEditFragment edit = open(activity, LocationEditFragment.newInstance(id));
        awaitText(edit, R.id.location_name, "Photo Spot");
        pickPicture(activity, edit, R.id.location_picture_edit, "view.jpg");
        awaitPictures(id, 1);
        assertEquals(1, read(id, "pictures").optJSONArray("pictures").length());
        // a picked file that can no longer be read fails the upload
        assertEquals("The file could not be read", failure(SessionManager.instance.httpClient.upload(activity,
                Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg")), SessionManager.instance.connection.sessionId, 1000, "gone.jpg")));
    }

    /**
     * For someone else's location the same control opens LocationEditFragment2. There, saving
     * stores a change request carrying the edited fields and placeIdToChange, while the place's
     * own name stays as it was.
     */
    @Test
    public void suggestACorrectionToSomeoneElsesLocation() {
        int id = place(new Peer("Olaf", "Owner"), "Old Name Bar", 1, 9000, 0, "street", "Altweg", "streetNumber", "4");
        MainActivity activity = launchAs(new Peer("Anna", "Berg"));
        LocationDetailFragment detail = show(activity, LocationDetailFragment.newInstance(id), R.id.location_street, "Altweg");
        tap(detail, R.id.outdated);
        LocationEditFragment2 edit = awaitFragment(activity, LocationEditFragment2.class);
        awaitText(edit, R.id.location_name, "Old Name Bar");
        type(edit, R.id.location_name, "");
        tap(edit, R.id.save);
        awaitSnackbar(activity, activity.getString(R.string.name_and_address_name_must_be_fully_entered));
        // A refused save keeps the suggestion form on screen instead of going back.
        assertTrue(shown(activity) instanceof LocationEditFragment2);     // the input stays on the screen
        type(edit, R.id.location_name, "New Name Bar");
        type(edit, R.id.location_city, "Altona");
        type(edit, R.id.location_opening, "Daily: 20:00 - 04:00");
        controller.recreate();      // e.g. a rotation
        activity = controller.get();
        tap(awaitFragment(activity, LocationEditFragment2.class), R.id.save);
        awaitFragment(activity, LocationDetailFragment.class);
        await("the suggestion stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.store().placeChangeRequests.isEmpty();
            }
        });
        // The newest request is the last one in the list, so requests left by earlier tests do not
        // matter.
        JSONObject suggestion = server.store().placeChangeRequests.get(server.store().placeChangeRequests.size() - 1);
        assertEquals(id, suggestion.optJSONObject("payload").optInt("placeIdToChange"));
        assertEquals("New Name Bar", suggestion.optJSONObject("payload").optString("name"));
        assertEquals("Altona", suggestion.optJSONObject("payload").optString("city"));
        assertEquals("Daily: 20:00 - 04:00", suggestion.optJSONObject("payload").optString("opening"));
        assertEquals("Old Name Bar", read(id, "name").optString("name"));
    }
}
