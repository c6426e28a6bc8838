/*
 * Drives the cockpit feed against the stub server. actInTheCrew makes one befriended pair of peers
 * call the server in a fixed order, and it stores the peers and the new ids in the shared fields.
 * The tests then launch MainActivity as Mia and check the feed's rows, the loading of a second
 * page, and the screen that each tapped picture opens. feed opens the cockpit when needed and
 * waits for the first page. row scrolls a position into view before its view is read.
 */
package hamburg.appbase.layover;

import static hamburg.appbase.layover.HangoutJobsTest.hangout;
import static hamburg.appbase.layover.HangoutJobsTest.inDays;
import static hamburg.appbase.layover.HangoutJobsTest.place;
import static hamburg.appbase.layover.SignInJobsTest.serverSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.fragments.InboxFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.stubserver.Store;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;

/**
 * The cockpit feed as the server records it while users act. The feed test runs first: the
 * feed's page size is static and grows when a test scrolls to the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CockpitJobsTest extends LayoverTestBase {
    /**
     * Set by actInTheCrew, or directly in the narrow-window test; the tests compare their ids with
     * fragment arguments.
     */
    private Peer me, fritz;
    /**
     * Server ids returned by actInTheCrew's calls: the place, the crashpad added through addPlace,
     * and the hangout. They are only valid after actInTheCrew has run.
     */
    private int cafe, pad, brunch;

    @Test
    public void feedNewestFirstAndMoreAtTheEnd() {
        actInTheCrew();
        // Sam is never befriended with Mia, so his status change must stay out of Mia's feed.
        new Peer("Sam", "Stranger").call("updateUser", "status", "not in my crew");   // not in the feed
        RecyclerView feed = feed(launchAs(me));
        // actInTheCrew produces 12 events, Mia's signup included, but the first page holds 11. The
        // oldest event, "Me is new on Layover", is left for the second page.
        assertEquals(11, feed.getAdapter().getItemCount());                // index 0 to pageSize 10
        // Newest first, so this is actInTheCrew's order reversed; Mia's own events are named "Me".
        String[] expected = {
            "Fritz Friend has a birthday today. Let's wish a happy birthday!",
            "Fritz Friend has landed",
            "Fritz Friend changed the title picture",
            "Fritz Friend changed the status",
            "Fritz Friend changed the profile picture",
            "Me attends a hangout at Elbe Cafe",
            "Fritz Friend plans a hangout at Elbe Cafe",
            "Fritz Friend added a new crashpad at Koje",
            "Fritz Friend added a new place at Elbe Cafe",
            "Fritz Friend has landed",
            "Fritz Friend is new on Layover",
        };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(feed, i), R.id.name_and_content));
        }
        // Row 1 is the second landing, so it shows the Berlin airport and city, not Hamburg.
        assertEquals("Berlin Brandenburg Airport (BER)", text(row(feed, 1), R.id.big_text));
        assertEquals("Berlin, Germany", text(row(feed, 1), R.id.small_text));
        assertEquals("Off to Rome", text(row(feed, 3), R.id.profile_status));
        assertEquals("Hamburg", text(row(feed, 6), R.id.place));

        final RecyclerView list = feed;
        // Each pass scrolls 2000 px down and idles the main looper so the scroll and layout take
        // effect. It stops once the count leaves 11 or after 20 passes, and the await below
        // reports the failure.
        for (int i = 0; i < 20 && list.getAdapter().getItemCount() == 11; i++) {
            list.scrollBy(0, 2000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one event is left after the first page, so the count must reach exactly 12.
        await("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 12;
            }
        });
        assertEquals("Me is new on Layover", text(row(feed, 11), R.id.name_and_content));
        // rows scrolled back into view show their own lines, whatever row they showed before
        for (int i = 8; i >= 0; i--) {
            row(feed, i);
        }
        // texts collects every line in the row, so contains checks the line without depending on
        // its position in the row.
        assertTrue(texts(row(feed, 3)).contains("Off to Rome"));
        assertTrue(texts(row(feed, 6)).contains("Hamburg"));
        assertTrue(texts(row(feed, 8)).contains("Hamburg"));
    }

    @Test
    public void openThingsFromFeedItems() {
        actInTheCrew();
        MainActivity activity = launchAs(me);

        // Row 6 is Fritz's hangout plan; its picture must carry both the place id and the hangout
        // id.
        click(row(feed(activity), 6).findViewById(R.id.cockpit_picture));            // plans a hangout
        HangoutDetailFragment hangout = awaitFragment(activity, HangoutDetailFragment.class);
        assertEquals(cafe, hangout.getArguments().getInt("placeId"));
        assertEquals(brunch, hangout.getArguments().getInt("hangoutId"));
        awaitText(hangout, R.id.hangout_title, "Brunch");

        // Going back returns to the feed; feed() then waits for the rows again before the next
        // click.
        activity.onBackPressed();
        click(row(feed(activity), 7).findViewById(R.id.cockpit_picture));            // a new crashpad
        assertEquals(pad, awaitFragment(activity, CrashpadDetailFragment.class).getArguments().getInt("crashpadId"));

        activity.onBackPressed();
        click(row(feed(activity), 8).findViewById(R.id.cockpit_picture));            // a new place
        assertEquals(cafe, awaitFragment(activity, LocationDetailFragment.class).getArguments().getInt("placeId"));

        activity.onBackPressed();
        click(row(feed(activity), 4).findViewById(R.id.cockpit_picture));            // a new profile picture
        assertEquals(fritz.id, awaitFragment(activity, ProfileFragment.class).getArguments().getInt("userId"));

        activity.onBackPressed();
        click(row(feed(activity), 5).findViewById(R.id.profile_picture));            // the poster
        assertEquals(me.id, awaitFragment(activity, ProfileFragment.class).getArguments().getInt("userId"));

        activity.onBackPressed();
        // The title picture starts a separate ImageActivity instead of a fragment, so the test
        // reads the next started Intent.
        click(row(feed(activity), 2).findViewById(R.id.cockpit_titlepicture));       // a new title picture
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        // Locks the stub store while reading the user and the picture table, as the other tests do
        // when they touch the store.
        synchronized (server.store()) {
            Store.User u = server.store().users.get(fritz.id);
            assertEquals("/media/" + server.store().pictures.get(u.titleImageId).file, image.getStringExtra("uri"));
        }
    }

    @Test
    @Config(qualifiers = "w140dp-h640dp-xhdpi")
    public void narrowWindowShowsOneColumnAndAFailedReloadEndsTheLoader() {
        me = new Peer("Mia", "Meyer");
        MainActivity activity = launchAs(me);
        RecyclerView list = awaitList(tapHome(activity, R.id.feed, CockpitFragment.class), 1);
        assertEquals("Me is new on Layover", text(list.getChildAt(0), R.id.name_and_content));
        assertEquals(1, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());

        serverSession(SessionManager.instance.connection.sessionId).userId = -1;      // the server forgets the login: loads are refused
        // Leaving for the Inbox and coming back makes the cockpit load again. That load is
        // refused, and the loader must still disappear.
        tab(activity, R.id.inbox, InboxFragment.class);
        assertLoaderGone(tab(activity, R.id.cockpit, CockpitFragment.class));
    }

    /** Me, and my friend Fritz doing one thing of each kind (oldest first). */
    private void actInTheCrew() {
        // Ordering matters: the feed lists these events newest first, so each call's place in this
        // method fixes its row in feedNewestFirstAndMoreAtTheEnd.
        me = new Peer("Mia", "Meyer");                                          // new user
        fritz = new Peer("Fritz", "Friend");                                    // new user
        befriend(me, fritz);
        fritz.call("updateLocation", "latitude", 53.55, "longitude", 9.99);  // landed in Hamburg
        cafe = place(fritz, "Elbe Cafe");                                    // a new place
        // The crashpad is created with addPlace and typeId 0, and its returned id is kept for the
        // crashpad detail check.
        pad = (Integer) fritz.call("addPlace", "name", "Koje", "city", "Hamburg", "typeId", 0,
                "location", params("lat", 53.56, "lng", 9.98));             // a new crashpad
        brunch = hangout(fritz, cafe, "Brunch", "", inDays(2));              // plans a hangout
        me.call("joinHangout", "hangoutId", brunch);                         // attends it
        fritz.call("updateUserPicture", "ticketId", upload(fritz, jpeg("fritz.jpg")));
        fritz.call("updateUser", "status", "Off to Rome");
        fritz.call("updateUserTitleImage", "ticketId", upload(fritz, jpeg("fritz-title.jpg")));
        fritz.call("updateLocation", "latitude", 52.52, "longitude", 13.40); // landed in Berlin
        // Today minus 30 years keeps today's day and month, so the birthday falls on the current
        // date.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        fritz.call("updateUser", "birthday", birthday.getTimeInMillis());    // the feed makes it a birthday
    }

    /** The cockpit tab, from Home's feed tile (or as it is after going back), once its events are in. */
    private static RecyclerView feed(MainActivity activity) {
        // A fullscreen activity is not showing the cockpit, so the feed tile on Home is tapped to
        // open it.
        if (activity.isFullscreen()) {
            tapHome(activity, R.id.feed, CockpitFragment.class);
        }
        final RecyclerView list = (RecyclerView) awaitFragment(activity, CockpitFragment.class).getView().findViewById(R.id.recyclerview);
        await("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least 11 rather than exactly 11, because calls made after the second page
                // loaded find 12.
                return list.getAdapter().getItemCount() >= 11;
            }
        });
        return list;
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling only takes effect once the main looper runs. Without the idle,
        // findViewHolderForAdapterPosition can find no holder for the position.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
