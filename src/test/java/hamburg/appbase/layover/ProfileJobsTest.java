/*
 * Robolectric tests for viewing, sharing, reporting and editing profiles in MainActivity against
 * the stub server, plus the full-screen picture view in ImageActivity and one check of
 * DateUtils.yearsBetween. Peers seed their data through server calls, and the store is read under
 * its monitor. Helpers build one-colour JPEGs with ImageIO, post them to /media for a ticket, and
 * decide whether an ImageView shows a given picture by sampling its centre pixel with a tolerance.
 * Navigation helpers reach one's own profile through the toolbar picture, another's through the
 * Crew tab, and the editor through the edit FAB, waiting until the form holds the user.
 */
package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;

import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.CrewFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.ProfileEditFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.upload.FileUploader;
import hamburg.appbase.stubserver.Store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Profiles, from MainActivity against the replacement server. */
public class ProfileJobsTest extends LayoverTestBase {

    // ---- helpers shared with CrewJobsTest

    /** Clicks the view and waits for the dialog that shows (a button may first play its animation). */
    static android.app.Dialog dialogFrom(View view) {
        // Remembering the latest dialog before the click makes the wait skip a dialog left over
        // from earlier steps; the new one must also be showing.
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        click(view);
        await("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns -1 when no pending request exists from one peer to the other.
     */
    static int pendingRequest(Peer from, Peer to) {
        synchronized (server.store()) {
            Store.Invite r = server.store().pendingFriendRequest(from.id, to.id);
            return r == null ? -1 : r.id;
        }
    }

    static Store.User stored(Peer p) {
        synchronized (server.store()) {
            return server.store().users.get(p.id);
        }
    }

    static String storedFile(int pictureId) {
        synchronized (server.store()) {
            return server.store().pictures.get(pictureId).file;
        }
    }

    /**
     * Every pixel gets the same colour. JPEG is lossy, so decoded colours come back close but not
     * exact, which is why near() allows a tolerance.
     */
    static byte[] jpeg(int rgb, int width, int height) throws Exception {
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        return out.toByteArray();
    }

    /** Uploads a picture of one colour as FileUploader does (POST /media); the ticket. */
    static String upload(int rgb, int width, int height) throws Exception {
        // Writing to the output stream after setDoOutput(true) makes HttpURLConnection send a
        // POST; the JSON reply carries the ticket that updateUserPicture and addPlacePicture take.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/media").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(jpeg(rgb, width, height));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("ticketId");
    }

    /** Whether the image view shows a loaded picture whose middle has about this colour. */
    static boolean shows(ImageView view, int rgb) {
        // Anything other than a BitmapDrawable (none yet, or a placeholder of another kind) counts
        // as not loaded, so awaitPicture keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), rgb);
    }

    static boolean near(int color, int rgb) {
        // Each channel must differ by less than 24. For 0x2060c0 that means red 9–55, green 73–119
        // and blue 169–215.
        return Math.abs(Color.red(color) - Color.red(rgb)) < 24 && Math.abs(Color.green(color) - Color.green(rgb)) < 24
                && Math.abs(Color.blue(color) - Color.blue(rgb)) < 24;
    }

    static void awaitPicture(final ImageView view, final int rgb) {
        await("picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(view, rgb);
            }
        });
    }

    // ---- job helpers

    /** One's own profile, through the toolbar picture. */
    private static ProfileFragment ownProfile(MainActivity activity) {
        click(activity.findViewById(R.id.actionbarLeftProfileImage));
        return awaitFragment(activity, ProfileFragment.class);
    }

    /** A crew member's profile, through the Crew tab, once it has loaded. */
    static ProfileFragment crewProfile(MainActivity activity, String name) {
        CrewFragment crew = tapHome(activity, R.id.crew, CrewFragment.class);
        awaitText(crew.getView(), name);
        clickText(crew.getView(), name);
        ProfileFragment profile = awaitFragment(activity, ProfileFragment.class);
        awaitTitle(activity, name);
        return profile;
    }

    private static ProfileEditFragment editor(MainActivity activity) {
        tap(ownProfile(activity), R.id.edit_fab);
        final ProfileEditFragment edit = awaitFragment(activity, ProfileEditFragment.class);
        await("the user in the form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(edit, R.id.hffirstname).isEmpty();
            }
        });
        return edit;
    }

    private static void birthday(ProfileEditFragment edit, String day, String month, String year) {
        type(edit, R.id.birthday, day);
        type(edit, R.id.birthmonth, month);
        type(edit, R.id.birthyear, year);
    }

    /**
     * month * 32 + day orders dates within a year, since no month has more than 31 days; one year
     * comes off before this year's birthday. The month is 0-based as in Calendar, so June 24 ranks
     * 5 * 32 + 24 = 184.
     */
    private static int age(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        if (now.get(Calendar.MONTH) * 32 + now.get(Calendar.DATE) < month * 32 + day) age--;
        return age;
    }

    // ---- the jobs

    /** Another's profile with its fields and recent activity, then one's own. */
    @Test
    public void viewProfile() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        bob.call("updateUser", "firstname", "Bob", "lastname", "Stein", "status", "Off to Lisbon", "basedIn", "Bremen",
                "genderId", 1, "positionId", 0, "birthday", new java.util.GregorianCalendar(1990, 0, 1).getTimeInMillis());
        bob.call("updateLocation", "latitude", 53.56, "longitude", 10.0);
        befriend(anna, bob);
        MainActivity activity = launchAs(anna);

        ProfileFragment profile = crewProfile(activity, "Bob Stein");
        awaitText(profile.getView(), "Bremen");
        List<String> shown = texts(profile.getView());
        for (String s : new String[] {"Off to Lisbon", "Pilot", "male", "Hamburg", age(1990, 0, 1) + " years", "Bob Stein changed the status"})
            assertTrue(s + " in " + shown, shown.contains(s));
        assertEquals("Bob Stein", title(activity));
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.fab_menu).getVisibility());
        assertEquals(View.GONE, profile.getView().findViewById(R.id.edit_fab).getVisibility());

        ProfileFragment own = ownProfile(activity);
        awaitText(own.getView(), "Me is new on Layover");
        assertEquals(View.VISIBLE, own.getView().findViewById(R.id.edit_fab).getVisibility());
        assertEquals(View.GONE, own.getView().findViewById(R.id.fab_menu).getVisibility());
    }

    /** The age between two dates: whole years by month and day, in either order. */
    @Test
    public void ageInWholeYears() {
        Calendar born = new java.util.GregorianCalendar(1992, Calendar.MARCH, 1);
        assertEquals(34, DateUtils.yearsBetween(born, new java.util.GregorianCalendar(2026, Calendar.MARCH, 1)));
        assertEquals(33, DateUtils.yearsBetween(born, new java.util.GregorianCalendar(2026, Calendar.FEBRUARY, 28)));
        assertEquals(10, DateUtils.yearsBetween(new java.util.GregorianCalendar(2026, Calendar.JUNE, 1),
                new java.util.GregorianCalendar(2016, Calendar.MARCH, 1)));
    }

    /** The profile picture full screen (Picasso), then a place's pictures in the slider. */
    @Test
    public void viewPictureFullScreen() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        bob.call("updateUserPicture", "ticketId", upload(0x2060c0, 40, 40));
        befriend(anna, bob);
        // Pictures added with placeId -1 before the place exists are expected to belong to the
        // place created next.
        anna.call("addPlacePicture", "placeId", -1, "ticketId", upload(0xd02020, 40, 30));
        anna.call("addPlacePicture", "placeId", -1, "ticketId", upload(0x20a040, 30, 40));
        int place = (Integer) anna.call("addPlace", "name", "Cafe Elbe", "city", "Hamburg", "location", params("lat", 53.55, "lng", 9.99));
        MainActivity activity = launchAs(anna);

        ProfileFragment profile = crewProfile(activity, "Bob Stein");
        awaitPicture((ImageView) profile.getView().findViewById(R.id.profile_picture), 0x2060c0);
        tap(profile, R.id.profile_picture);
        // The picture tap starts ImageActivity; it is built from that started intent, since
        // Robolectric does not launch it by itself.
        ImageActivity single = Robolectric.buildActivity(ImageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        awaitPicture((ImageView) single.findViewById(R.id.single_imageView), 0x2060c0);
        assertEquals(View.GONE, single.findViewById(R.id.slider_header_location).getVisibility());

        // A place with several pictures opens ImageActivity in slider mode instead, with the
        // single image view hidden.
        activity.showFragment(LocationDetailFragment.newInstance(place));
        LocationDetailFragment detail = awaitFragment(activity, LocationDetailFragment.class);
        final ViewGroup pager = detail.getView().findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        await("the slides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0;
            }
        });
        click(pager.getChildAt(0));
        ImageActivity several = Robolectric.buildActivity(ImageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, several.findViewById(R.id.single_imageView).getVisibility());
        final SliderLayout slider = several.findViewById(R.id.slider_header_location);
        // legacy graphics keep no pixels of scaled bitmaps: the two pictures differ in shape
        await("both pictures in the slider", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean wide = false, tall = false;
                ViewGroup slides = slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
                for (int i = 0; i < slides.getChildCount(); i++) {
                    ImageView image = slides.getChildAt(i).findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image);
                    if (image.getDrawable() instanceof BitmapDrawable) {
                        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
                        // 40×30 gives 40 * 3 == 30 * 4 (120 == 120) for the wide picture, and
                        // 30×40 gives 30 * 4 == 40 * 3 for the tall one, so each slide is told
                        // apart by aspect rather than by colour.
                        wide |= b.getWidth() * 3 == b.getHeight() * 4;
                        tall |= b.getWidth() * 4 == b.getHeight() * 3;
                    }
                }
                return wide && tall;
            }
        });
    }

    /** The toolbar's share icon sends the profile link. */
    @Test
    public void shareProfileLink() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        befriend(anna, bob);
        MainActivity activity = launchAs(anna);
        crewProfile(activity, "Bob Stein");
        // shared() returns the text of the share intent with this chooser title, which must be the
        // profile link built from Bob's id.
        assertEquals("https://social.example/share/profile/" + bob.id, shared(activity, "Check out the profile"));
    }

    /** Report on a profile reports it to the server and thanks the user. */
    @Test
    public void reportProfile() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        befriend(anna, bob);
        MainActivity activity = launchAs(anna);
        ProfileFragment profile = crewProfile(activity, "Bob Stein");
        tap(profile, R.id.report);
        awaitSnackbar(activity, "Thank you. Profile reported.");
        // The newest report is the last one in the list; it is read under the store's monitor like
        // the other store lookups.
        synchronized (server.store()) {
            JSONObject report = server.store().reports.get(server.store().reports.size() - 1);
            assertEquals(anna.id, report.optInt("reporterId"));
            assertEquals(bob.id, report.optInt("contentId"));
            assertEquals("profile", report.optString("contentType"));
        }
    }

    /** Edit one's profile (position dialog, gender, birthday); the profile shows it afterwards. */
    @Test
    public void editProfile() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        tapHome(activity, R.id.crew, CrewFragment.class);
        ProfileEditFragment edit = editor(activity);
        type(edit, R.id.hffirstname, "Annika");
        type(edit, R.id.hfstatus, "Layover in Tokyo");
        // "Layover in Tokyo" is 16 characters, so the counter shows 16 of the 200 allowed.
        assertEquals("16/200", text(edit, R.id.max_characters_status_line));
        type(edit, R.id.profile_city, "Kiel");
        birthday(edit, "24", "6", "1988");
        tap(edit, R.id.checkBox_female);
        android.widget.ListView positions = ((AlertDialog) dialogFrom(edit.getView().findViewById(R.id.change_job))).getListView();
        // List item 1 in the position dialog is expected to appear on the profile as "Cabin Crew".
        positions.performItemClick(positions.getAdapter().getView(1, null, positions), 1, 1);
        tap(edit, R.id.save);
        awaitFragment(activity, ProfileFragment.class);

        ProfileFragment profile = ownProfile(activity);
        awaitText(profile.getView(), "Layover in Tokyo");
        List<String> shown = texts(profile.getView());
        // The form takes a 1-based month, so "6" is stored as JUNE, while age() takes Calendar's
        // 0-based month 5. Reopening the editor shows "6" again.
        for (String s : new String[] {"Cabin Crew", "female", "Kiel", age(1988, 5, 24) + " years", "Me changed the status"})
            assertTrue(s + " in " + shown, shown.contains(s));
        Store.User u = stored(anna);
        assertEquals("Annika", u.firstname);
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(u.birthday);
        assertEquals(1988, born.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, born.get(Calendar.MONTH));
        assertEquals(24, born.get(Calendar.DATE));
        assertEquals("6", text(editor(activity), R.id.birthmonth));
    }

    /** The editor rebuilt with its activity still shows the picture and offers the positions. */
    @Test
    public void editorRebuilt() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        anna.call("updateUserPicture", "ticketId", upload(0x2060c0, 40, 40));
        MainActivity activity = launchAs(anna);
        tapHome(activity, R.id.crew, CrewFragment.class);
        awaitPicture((ImageView) editor(activity).getView().findViewById(R.id.profile_picture), 0x2060c0);
        controller.recreate();
        ProfileEditFragment edit = awaitFragment(controller.get(), ProfileEditFragment.class);
        awaitPicture((ImageView) edit.getView().findViewById(R.id.profile_picture), 0x2060c0);
        android.widget.ListView positions = ((AlertDialog) dialogFrom(edit.getView().findViewById(R.id.change_job))).getListView();
        assertTrue(positions.getAdapter().getCount() > 0);
    }

    /** "current position" fills the home address from the device's location. */
    @Test
    public void homeFromCurrentPosition() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        tapHome(activity, R.id.crew, CrewFragment.class);
        ProfileEditFragment edit = editor(activity);
        // The fine-location permission must be granted before the simulated fix, or the button has
        // no location to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tap(edit, R.id.button_current_position);
        // The address fields are filled from the simulated coordinates; the city is checked first
        // because it is the one awaited.
        awaitText(edit, R.id.profile_city, "Munich");
        assertEquals("Bavaria", text(edit, R.id.profile_state));
        assertEquals("Germany", text(edit, R.id.profile_country));
        assertEquals("80331", text(edit, R.id.profile_zip));
    }

    /** A picked picture is uploaded as the profile picture and as the title image; a cancelled pick sends nothing, a failed upload ends the loading. */
    @Test
    public void changeProfilePictures() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapHome(activity, R.id.crew, CrewFragment.class);
        ProfileEditFragment edit = editor(activity);
        // Baseline ticket count: the cancelled pick and the failed upload must add none, so
        // exactly two new tickets are expected at the end.
        final int uploads = server.store().tickets.size();
        tap(edit, R.id.profile_picture_edit);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        FileUploader uploader = SessionManager.instance.httpClient;
        // Port 1 on localhost has no server, so the upload fails and the loader must still
        // disappear; the working uploader is put back right after.
        SessionManager.instance.httpClient = new FileUploader("http://127.0.0.1:1");    // no server there: the upload fails
        pick(activity, edit, R.id.profile_picture_edit, 0x808080, 600);
        assertLoaderGone(edit);
        SessionManager.instance.httpClient = uploader;
        pick(activity, edit, R.id.profile_picture_edit, 0xe08020, 1200);
        pick(activity, edit, R.id.title_picture_edit, 0x3080e0, 600);
        await("both pictures stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The title image id is -1 until one is set; the profile picture's stored file
                // name is checked to begin with "upload".
                return stored(anna).titleImageId != -1 && storedFile(stored(anna).pictureId).startsWith("upload");
            }
        });
        assertEquals(uploads + 2, server.store().tickets.size());
        byte[] kept;
        synchronized (server.store()) {
            kept = server.store().files.get(storedFile(stored(anna).pictureId));
        }
        // The 1200-pixel-wide pick must be stored 1000 pixels wide.
        assertEquals(1000, ImageIO.read(new ByteArrayInputStream(kept)).getWidth());

        ProfileFragment profile = ownProfile(activity);
        awaitPicture((ImageView) profile.getView().findViewById(R.id.profile_picture), 0xe08020);
        awaitPicture((ImageView) profile.getView().findViewById(R.id.profile_pic_blurred), 0x3080e0);
    }

    /** A profile and the editor whose user could not be loaded: taps on the picture, save and gender do nothing. */
    @Test
    public void profileAndEditorWithoutTheirUser() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        activity.closeFullscreen();
        server.sessions().all().remove(SignInJobsTest.serverSession(SessionManager.instance.connection.sessionId));   // the server forgot the session
        // Logging out keeps the replacement session unauthenticated, so neither screen can load
        // its user.
        SessionManager.instance.authManager.logout();     // and the new session that follows stays logged out
        activity.showFragment(ProfileFragment.newInstance(anna.id));
        tap(awaitFragment(activity, ProfileFragment.class), R.id.profile_picture);
        activity.showFragment(ProfileEditFragment.newInstance(anna.id));
        ProfileEditFragment edit = awaitFragment(activity, ProfileEditFragment.class);
        tap(edit, R.id.save);
        // Save without a loaded user shows the generic error. A second save after a gender tap
        // must leave the editor in place, with no navigation.
        awaitSnackbar(activity, activity.getString(R.string.unknown_error));
        tap(edit, R.id.checkBox_male);
        tap(edit, R.id.save);
        assertTrue(shown(activity) == edit);
    }

    /** Taps the edit icon, grants the picker result: a picture file in the app's cache. */
    private static void pick(MainActivity activity, ProfileEditFragment edit, int button, int rgb, int width) throws Exception {
        // The file is named after its colour so picks of different colours do not overwrite each
        // other; the height is half the width, for example 1200×600.
        File file = new File(activity.getCacheDir(), "picked-" + rgb + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(rgb, width, width / 2));
        }
        tap(edit, button);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The checks of the edit form: birthday fields and gender as one choice. */
    @Test
    public void editChecks() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        tapHome(activity, R.id.crew, CrewFragment.class);
        ProfileEditFragment edit = editor(activity);
        CheckBox female = edit.getView().findViewById(R.id.checkBox_female);
        CheckBox male = edit.getView().findViewById(R.id.checkBox_male);
        CheckBox other = edit.getView().findViewById(R.id.checkBox_other_gender);
        // Male and then "other" leave only "other" checked, so the boxes act as one choice;
        // "other" is stored as genderId 2.
        click(male);
        click(other);
        assertTrue(other.isChecked());
        assertFalse(male.isChecked() || female.isChecked());

        // too large parts are clamped: month to December, day to 31, year to this year
        birthday(edit, "40", "14", "3000");
        tap(edit, R.id.save);
        awaitFragment(activity, ProfileFragment.class);
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(stored(anna).birthday);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), born.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, born.get(Calendar.MONTH));
        assertEquals(31, born.get(Calendar.DATE));
        assertEquals(2, stored(anna).genderId);

        // an empty part clears the birthday
        edit = editor(activity);
        // Clearing just the day is enough to remove the stored birthday, which then reads -1.
        birthday(edit, "", "3", "1990");
        tap(edit, R.id.save);
        awaitFragment(activity, ProfileFragment.class);
        assertEquals(-1, stored(anna).birthday);
    }
}
