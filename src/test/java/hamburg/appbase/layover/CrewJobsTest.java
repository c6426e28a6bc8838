/*
 * Tests the aviators list, the crew list, user search, the crew picker and crew requests through
 * MainActivity. Each test creates peers on the stub server, prepares them through server calls or
 * direct edits to the store, launches the app as one peer and waits for screens to fill. locate
 * places peers a given distance north of a point. rows, awaitRows and awaitNames wait for list
 * contents: awaitRows accepts any superset in any order, and awaitNames demands the exact names in
 * order. search and searchedProfile drive the Crew FAB's dialog, and fabItem opens a profile's FAB
 * menu.
 */
package hamburg.appbase.layover;

import static hamburg.appbase.layover.ProfileJobsTest.crewProfile;
import static hamburg.appbase.layover.ProfileJobsTest.dialogFrom;
import static hamburg.appbase.layover.ProfileJobsTest.pendingRequest;
import static hamburg.appbase.layover.ProfileJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.AviatorsFragment;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.CrewFragment;
import hamburg.appbase.layover.fragments.InboxFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.fragments.SelectCrewFragment;
import hamburg.appbase.layover.fragments.UserSearchFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views.HeadlinedEditTextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Aviators and crew, from MainActivity against the replacement server. */
public class CrewJobsTest extends LayoverTestBase {

    /** Puts the peer at the point (km north of it), as the app's location updates do. */
    private static void locate(Peer p, double lat, double lng, double kmNorth) {
        // Converts the kilometres to degrees of latitude through the earth radius of 6371 km. For
        // example, 5 km gives 5 / 6371 = 0.000785 rad, or about 0.045°. Longitude stays the same,
        // so the distance is purely north.
        p.call("updateLocation", "latitude", lat + kmNorth / 6371.0 * 180 / Math.PI, "longitude", lng);
    }

    /** The texts of the list rows shown, once the list holds the name. */
    private static List<String> rows(View screen, String name) {
        // Waiting for the name ensures the list has loaded. The texts returned cover every row
        // shown, not only the row with the name.
        awaitText(screen, name);
        return texts(screen.findViewById(R.id.recyclerview));
    }

    private static void awaitRows(final View screen, final String... names) {
        await("rows " + String.join(", ", names), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = texts(screen.findViewById(R.id.recyclerview));
                // Only checks that each name is present; extra rows and their order are ignored.
                for (String n : names) if (!shown.contains(n)) return false;
                return true;
            }
        });
    }

    /** Crew FAB, the search dialog with the text; the dialog's search button. */
    private static DialogInterface search(CrewFragment crew, String text) {
        // The dialog is left open with the text set. The caller either presses the button or sends
        // a key, and may later check whether the dialog is still showing.
        tap(crew, R.id.add_fab);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((HeadlinedEditTextView) dialog.findViewById(R.id.search_title)).setTextContent(text);
        return dialog;
    }

    /** A user found by name through the Crew FAB's search, and the profile opened from the result, once it has loaded. */
    private static ProfileFragment searchedProfile(MainActivity activity, String name) {
        // Runs the whole path in order: the Crew tile, the search dialog, the positive button, the
        // result list, a click on the name, and finally the profile and the action bar title.
        CrewFragment crew = tapHome(activity, R.id.crew, CrewFragment.class);
        search(crew, name);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        UserSearchFragment found = awaitFragment(activity, UserSearchFragment.class);
        awaitText(found.getView(), name);
        clickText(found.getView(), name);
        ProfileFragment profile = awaitFragment(activity, ProfileFragment.class);
        awaitTitle(activity, name);
        return profile;
    }

    /** Opens the loaded profile's FAB menu; the item's view. */
    private static View fabItem(ProfileFragment profile, int item) {
        // The main FAB must be tapped before the item can be clicked; the item is then looked up
        // inside the profile's view.
        tap(profile, R.id.fab_main);
        return profile.getView().findViewById(item);
    }

    /** Nearby aviators with their distance; the default 15 km hides farther ones. */
    @Test
    public void browseAviators() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Nord");
        Peer carl = new Peer("Carl", "Fern");
        // Sets a status so the aviators row and the opened profile both have a distinctive line to
        // find.
        bob.call("updateUser", "firstname", "Bob", "lastname", "Nord", "status", "Coffee at the harbour");
        locate(anna, 53.5511, 9.9937, 0);
        // Bob is 5 km away, about 3.107 miles, so his row shows "3.1 mi". Carl at 30 km lies
        // beyond the default 15 km.
        locate(bob, 53.5511, 9.9937, 5);
        locate(carl, 53.5511, 9.9937, 30);
        MainActivity activity = launchAs(anna);
        AviatorsFragment aviators = tapHome(activity, R.id.who, AviatorsFragment.class);
        List<String> shown = rows(aviators.getView(), "Bob Nord");
        assertTrue(shown.toString(), shown.contains("Coffee at the harbour"));
        assertTrue(shown.toString(), shown.contains("3.1 mi"));
        assertFalse(shown.toString(), shown.contains("Carl Fern"));
        clickText(aviators.getView().findViewById(R.id.recyclerview), "Bob Nord");
        ProfileFragment profile = awaitFragment(activity, ProfileFragment.class);
        awaitText(profile.getView(), "Coffee at the harbour");
    }

    /** Distance, crew only, my type and my airline; the list refilters at each change. */
    @Test
    public void aviatorFilters() {
        Peer anna = new Peer("Anna", "Berg");
        Peer ben = new Peer("Ben", "Crew");
        Peer cora = new Peer("Cora", "Other");
        Peer dan = new Peer("Dan", "Same");
        Peer eva = new Peer("Eva", "Far");
        // Anna, Cora, Dan and Eva share positionId 0, and Ben has 1. The filter for Anna's own
        // type therefore removes only Ben.
        anna.call("updateUser", "positionId", 0);
        ben.call("updateUser", "positionId", 1);
        for (Peer p : new Peer[] {cora, dan, eva}) p.call("updateUser", "positionId", 0);
        // Cora's airline is changed directly in the stored user, under the store's lock. This
        // makes her the only one the airline filter removes.
        synchronized (server.store()) {
            stored(cora).airlineId = 2;
        }
        befriend(anna, ben);
        double lat = 52.52, lng = 13.405;
        locate(anna, lat, lng, 0);
        locate(ben, lat, lng, 2);
        // Ben, Cora and Dan are at 2, 3 and 4 km, inside the default range, and Eva at 40 km is
        // outside it.
        locate(cora, lat, lng, 3);
        locate(dan, lat, lng, 4);
        locate(eva, lat, lng, 40);
        MainActivity activity = launchAs(anna);
        AviatorsFragment aviators = tapHome(activity, R.id.who, AviatorsFragment.class);
        View screen = aviators.getView();
        awaitRows(screen, "Ben Crew", "Cora Other", "Dan Same");
        assertFalse(texts(screen).contains("Eva Far"));

        clickText(screen, "More options");
        awaitText(screen, "Pilot only");
        awaitText(screen, "Hanseatic Air " + activity.getString(R.string.settings_show_airline));
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(50000);
        assertEquals("50 miles", text(screen, R.id.aviator_distance));
        awaitRows(screen, "Eva Far");
        // Crew-only leaves Ben, Anna's only friend. Turning it off and toggling the ground setting
        // drops Ben, the only peer of another position. The airline toggle then drops Cora. The
        // final assertions show that these clicks are kept in SessionManager.
        click(screen.findViewById(R.id.settings_show_crew));
        awaitNames(screen, "Ben Crew");
        click(screen.findViewById(R.id.settings_show_crew));
        click(screen.findViewById(R.id.settings_show_ground));
        awaitNames(screen, "Cora Other", "Dan Same", "Eva Far");
        click(screen.findViewById(R.id.settings_show_airline));
        awaitNames(screen, "Dan Same", "Eva Far");
        assertEquals(50000f, SessionManager.instance.getDistance(), 0);
        assertTrue(SessionManager.instance.isShowMyType() && SessionManager.instance.isShowAirline());
        assertFalse(SessionManager.instance.isShowCrew());
    }

    /** Waits until the list shows exactly these names, in order. */
    private static void awaitNames(final View screen, String... names) {
        // The comparison is on strings, so names(...) must produce the list's bracketed form, for
        // example "[Carla Moor]".
        final List<String> expected = List.of(names);
        await("names " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names((RecyclerView) screen.findViewById(R.id.recyclerview)).equals(expected.toString());
            }
        });
    }

    /** My crew with the live name filter, which resets when the screen is left. */
    @Test
    public void crewWithNameFilter() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer carla = new Peer("Carla", "Moor");
        befriend(anna, bob);
        // Carla is befriended from her side, so both directions of befriend must show up in Anna's
        // crew.
        befriend(carla, anna);
        MainActivity activity = launchAs(anna);
        CrewFragment crew = tapHome(activity, R.id.crew, CrewFragment.class);
        View screen = crew.getView();
        awaitRows(screen, "Bob Stein", "Carla Moor");
        EditText filter = screen.findViewById(R.id.search_input);
        // The uppercase "CAR" still matches Carla, so the filter ignores case.
        filter.setText("CAR");
        awaitNames(screen, "Carla Moor");
        filter.setText("zzz");
        // A filter with no match hides the list entirely instead of showing it empty.
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerview).getVisibility());
        filter.setText("bob");
        awaitNames(screen, "Bob Stein");
        clickText(screen.findViewById(R.id.recyclerview), "Bob Stein");
        awaitFragment(activity, ProfileFragment.class);
        // Coming back from the profile must clear the filter and show the whole crew again.
        activity.onBackPressed();
        crew = awaitFragment(activity, CrewFragment.class);
        assertEquals("", text(crew, R.id.search_input));
        awaitRows(crew.getView(), "Bob Stein", "Carla Moor");
    }

    /** The Crew FAB's search finds users by name; a result opens the profile; no match says so, also on coming back. */
    @Test
    public void searchUsers() {
        Peer anna = new Peer("Anna", "Berg");
        // Two users share the surname, so a lowercase search must return both.
        new Peer("Quentin", "Zander");
        new Peer("Rita", "Zander");
        MainActivity activity = launchAs(anna);
        CrewFragment crew = tapHome(activity, R.id.crew, CrewFragment.class);
        search(crew, "nobody");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        UserSearchFragment found = awaitFragment(activity, UserSearchFragment.class);
        awaitText(found.getView(), activity.getString(R.string.label_no_users_found));
        // Opening Anna's own profile and coming back must keep the "no users found" text, not a
        // blank result list.
        click(activity.findViewById(R.id.actionbarLeftProfileImage));
        awaitFragment(activity, ProfileFragment.class);
        activity.onBackPressed();
        awaitText(awaitFragment(activity, UserSearchFragment.class).getView(), activity.getString(R.string.label_no_users_found));
        activity.onBackPressed();
        search(awaitFragment(activity, CrewFragment.class), "zander");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        found = awaitFragment(activity, UserSearchFragment.class);
        awaitRows(found.getView(), "Quentin Zander", "Rita Zander");
        clickText(found.getView(), "Rita Zander");
        awaitFragment(activity, ProfileFragment.class);
        awaitTitle(activity, "Rita Zander");
    }

    /** The search dialog: an empty text opens nothing; Enter searches like the button. */
    @Test
    public void searchDialogChecks() {
        Peer anna = new Peer("Anna", "Berg");
        new Peer("Sven", "Yilmaz");
        MainActivity activity = launchAs(anna);
        CrewFragment crew = tapHome(activity, R.id.crew, CrewFragment.class);
        // An empty search text must not open the result screen, so the Crew screen stays shown.
        search(crew, "");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof CrewFragment);
        DialogInterface dialog = search(crew, "yilmaz");
        ((android.app.Dialog) dialog).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        UserSearchFragment found = awaitFragment(activity, UserSearchFragment.class);
        awaitRows(found.getView(), "Sven Yilmaz");
        assertFalse(((android.app.Dialog) dialog).isShowing());
    }

    /** The crew picker (Inbox, new chat) filters my crew; a pick goes to the screen that asked. */
    @Test
    public void pickCrewMember() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer carla = new Peer("Carla", "Moor");
        befriend(anna, bob);
        befriend(anna, carla);
        MainActivity activity = launchAs(anna);
        // The cockpit is opened from Home first, and the test then switches to the Inbox tab.
        tapHome(activity, R.id.feed, CockpitFragment.class);
        InboxFragment inbox = tab(activity, R.id.inbox, InboxFragment.class);
        tapFab(inbox, R.id.fab_second);
        SelectCrewFragment picker = awaitFragment(activity, SelectCrewFragment.class);
        awaitRows(picker.getView(), "Bob Stein", "Carla Moor");
        type(picker, R.id.search_input, "moor");
        awaitNames(picker.getView(), "Carla Moor");
        clickText(picker.getView().findViewById(R.id.recyclerview), "Carla Moor");
        ChatFragment chat = awaitFragment(activity, ChatFragment.class);
        // The pick must reach the chat as its receiver, with Carla's id.
        assertEquals(carla.id, chat.getArguments().getInt("receiverId"));
    }

    /** A crew request from another's profile. */
    @Test
    public void sendCrewRequest() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Ulrich");
        MainActivity activity = launchAs(anna);
        ProfileFragment profile = searchedProfile(activity, "Bob Ulrich");
        TextView question = dialogFrom(fabItem(profile, R.id.fab_first)).findViewById(android.R.id.message);
        assertEquals("Add Bob Ulrich to your crew?", question.getText().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSnackbar(activity, "Crew request sent.");
        // pendingRequest returns -1 when no request is stored, so any other value means the
        // request reached the server.
        assertTrue(pendingRequest(anna, bob) != -1);
    }

    /** A crew request already pending is not sent again, on either menu item. */
    @Test
    public void crewRequestAlreadyExists() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Vogel");
        bob.call("addFriendRequest", "receiverId", anna.id);
        // The id of the existing request is kept, so the test can show that no second request
        // replaces it.
        int pending = pendingRequest(bob, anna);
        MainActivity activity = launchAs(anna);
        ProfileFragment profile = searchedProfile(activity, "Bob Vogel");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        click(fabItem(profile, R.id.fab_first));
        awaitSnackbar(activity, "A crew request to this user is already pending.");
        // The first item answers from what the app already knows: the snackbar appears and no new
        // dialog is created.
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // the second item asks the server, which answers that the request exists
        dialogFrom(fabItem(profile, R.id.fab_second));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSnackbar(activity, "A crew request to this user is already pending.");
        // The same request id after the server's answer means that no duplicate was stored.
        assertEquals(pending, pendingRequest(bob, anna));
    }

    /** Remove a crew member from the profile's menu, which then offers to add them again. */
    @Test
    public void removeFromCrew() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        befriend(anna, bob);
        MainActivity activity = launchAs(anna);
        ProfileFragment profile = crewProfile(activity, "Bob Stein");
        TextView question = dialogFrom(fabItem(profile, R.id.fab_first)).findViewById(android.R.id.message);
        assertEquals("Remove Bob Stein from your crew?", question.getText().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Removal runs asynchronously, so the test waits until the stub store drops the friendship
        // before checking Bob's view of Anna.
        await("the crew to shrink", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.store().areFriends(anna.id, bob.id);
            }
        });
        assertFalse(bob.get("usersById", bob.id, "isFriend", anna.id).toString().contains("true"));
        awaitText(profile, R.id.text_first, "add to crew");          // the menu now offers the crew request
        TextView again = dialogFrom(fabItem(profile, R.id.fab_first)).findViewById(android.R.id.message);
        assertEquals("Add Bob Stein to your crew?", again.getText().toString());
    }

    /** Accept one crew request and decline another in the Inbox. */
    @Test
    public void acceptOrDeclineCrewRequest() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer carl = new Peer("Carl", "Fern");
        bob.call("addFriendRequest", "receiverId", anna.id);
        carl.call("addFriendRequest", "receiverId", anna.id);
        MainActivity activity = launchAs(anna);
        tapHome(activity, R.id.feed, CockpitFragment.class);
        View screen = tab(activity, R.id.inbox, InboxFragment.class).getView();
        awaitRows(screen, "Bob Stein", "Carl Fern");
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Both answers are given in one Inbox list; each row is found by its name, not by its
        // position.
        click(row(list, "Bob Stein").findViewById(R.id.accept));
        click(row(list, "Carl Fern").findViewById(R.id.decline));
        await("both answered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both accepting and declining remove the pending request, so each must end at -1.
                return pendingRequest(bob, anna) == -1 && pendingRequest(carl, anna) == -1;
            }
        });
        // Only the accepted request turns into a friendship: Bob's friends include Anna, and Carl
        // is not in Anna's crew.
        assertTrue(bob.get("usersById", bob.id, "userFriends", "_id").toString().contains("\"_id\":" + anna.id));
        assertFalse(server.store().areFriends(anna.id, carl.id));
        CrewFragment crew = tab(activity, R.id.crew, CrewFragment.class);
        awaitRows(crew.getView(), "Bob Stein");
        assertFalse(texts(crew.getView()).contains("Carl Fern"));
    }
}
