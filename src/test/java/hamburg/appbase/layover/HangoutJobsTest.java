/*
 * Robolectric tests that drive MainActivity through the hangout screens: listing, creating,
 * editing, viewing, attending, leaving, chatting, inviting, reporting, sharing and answering
 * invitations. Each test seeds users, places and hangouts by having Peer objects call the stub
 * server, launches the app as one peer and taps through fragments. It then checks both the views
 * and the server's Store. Store reads happen inside synchronized blocks on server.store(), the
 * monitor the server itself holds while answering. Waits on asynchronous results go through await,
 * awaitFragment, awaitList and awaitText. The static helpers at the end build the shared fixtures
 * and screen paths.
 */
package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.fragments.HangoutEditFragment;
import hamburg.appbase.layover.fragments.HangoutListFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.SelectCrewFragment;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.stubserver.Store;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Hangouts at a place, through MainActivity against the replacement server. */
public class HangoutJobsTest extends LayoverTestBase {

    @Test
    public void listHangoutsAtPlace() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        hangout(host, place, "Brunch", "Eggs and coffee", inDays(2));
        // The later time is kept so the second row's date can be compared with dateTime, which
        // formats it the way the app does.
        long later = inDays(3);
        // The walk's id is kept so the detail screen's arguments can be matched after its row is
        // tapped.
        int walk = hangout(host, place, "Harbour walk", "", later);
        MainActivity activity = launchAs(new Peer("Vera", "Viewer"));
        // Switches to the feed before pushing the place screen, as open does whenever the activity
        // is fullscreen.
        tapHome(activity, R.id.feed, CockpitFragment.class);
        activity.showFragment(LocationDetailFragment.newInstance(place));
        // The fab on the place screen leads to that place's hangout list.
        tap(awaitFragment(activity, LocationDetailFragment.class), R.id.fab);
        // Waits for two rows; the test expects the brunch, due in two days, above the walk, due in
        // three.
        RecyclerView rows = awaitList(awaitFragment(activity, HangoutListFragment.class), 2);
        // The list screen takes the place's name as its title.
        assertEquals("Elbe Cafe", title(activity));
        assertEquals("Brunch", text(rows.getChildAt(0), R.id.title));
        assertEquals("Eggs and coffee", text(rows.getChildAt(0), R.id.description));
        assertEquals(dateTime(later), text(rows.getChildAt(1), R.id.hfdate));
        // Tapping a row must carry both the place id and the hangout id into the detail fragment's
        // arguments.
        click(rows.getChildAt(1));
        HangoutDetailFragment detail = awaitFragment(activity, HangoutDetailFragment.class);
        assertEquals(place, detail.getArguments().getInt("placeId"));
        assertEquals(walk, detail.getArguments().getInt("hangoutId"));
    }

    @Test
    public void createHangoutAtPlace() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        MainActivity activity = launchAs(host);
        HangoutEditFragment edit = newHangoutScreen(activity, place);
        // Waits until the form has filled in for the loaded place before any field is typed into.
        awaitPlace(edit);
        type(edit, R.id.hangout_title, "Sundowner");
        type(edit, R.id.hangout_description, "On the roof");
        // Months are zero-based Calendar constants, so MAY is passed as given rather than 5.
        pickDateTime(edit, 2030, Calendar.MAY, 17, 19, 30);
        tap(edit, R.id.save);
        HangoutDetailFragment detail = awaitFragment(activity, HangoutDetailFragment.class);
        // The id of the new hangout is read from the detail screen the save navigated to, then
        // looked up in the server's Store.
        int id = detail.getArguments().getInt("hangoutId");
        synchronized (server.store()) {
            Store.Hangout h = server.store().hangouts.get(id);
            assertEquals("Sundowner", h.title);
            assertEquals("On the roof", h.description);
            assertEquals(place, h.placeId);
            // Builds the expected instant in the default time zone, as pickDateTime's dialogs use
            // it; seconds and milliseconds are zero because the pickers set only hour and minute.
            assertEquals(new Calendar.Builder().setDate(2030, Calendar.MAY, 17).setTimeOfDay(19, 30, 0).build().getTimeInMillis(), h.time);
        }
        // The detail screen loads the new hangout from the server, so its title is awaited rather
        // than read at once.
        awaitText(detail, R.id.hangout_title, "Sundowner");
    }

    @Test
    public void editMyHangout() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        int id = hangout(host, place, "Brunch", "Eggs", inDays(2));
        MainActivity activity = launchAs(host);
        HangoutDetailFragment detail = open(activity, place, id, "Brunch");
        HangoutEditFragment edit;
        synchronized (server.store()) {     // the server answers the hangout's load only after a date is picked
            // The second fab of the host's fab menu opens the edit screen for this hangout.
            tapFab(detail, R.id.fab_second);
            edit = awaitFragment(activity, HangoutEditFragment.class);
            tap(edit, R.id.hangout_date);
            // Confirms the date dialog with the date it opens on; only then is the lock released
            // so the load can be answered.
            click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        // Once the lock is released, the loaded title and description fill the form.
        awaitText(edit, R.id.hangout_title, "Brunch");
        awaitText(edit, R.id.hangout_description, "Eggs");
        type(edit, R.id.hangout_title, "Late brunch");
        tap(edit, R.id.save);
        assertTrue(awaitFragment(activity, HangoutDetailFragment.class) == detail);   // back; it loaded once, in onCreate
        // Opening the hangout again fetches it afresh, so the new title shows while the untouched
        // description stays "Eggs".
        open(activity, place, id, "Late brunch");
        // shown returns the detail screen that open has just pushed.
        assertEquals("Eggs", text(shown(activity), R.id.hangout_description));
    }

    @Test
    public void viewHangoutAsHostAttendeeAndOther() {
        Peer other = new Peer("Otto", "Other");
        Peer me = new Peer("Mia", "Meyer");
        int place = place(other, "Elbe Cafe");
        // Three hangouts cover the three roles: hosted by me, attended after joining, and foreign
        // with no link to me.
        int hosted = hangout(me, place, "My party", "", inDays(1));
        long time = inDays(2);
        int attended = hangout(other, place, "Brunch", "Eggs and coffee", time);
        // Joining on the server before launch makes me an attendee of the brunch.
        me.call("joinHangout", "hangoutId", attended);
        int foreign = hangout(other, place, "Walk", "", inDays(3));
        MainActivity activity = launchAs(me);

        View host = open(activity, place, hosted, "My party").getView();
        // A host gets the fab menu and no separate chat button.
        assertEquals(View.VISIBLE, host.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.chat_fab).getVisibility());

        View attendee = open(activity, place, attended, "Brunch").getView();
        // An attendee gets the chat button instead of the fab menu, and the attend button offers
        // leaving.
        assertEquals(View.GONE, attendee.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(View.VISIBLE, attendee.findViewById(R.id.chat_fab).getVisibility());
        assertEquals("Leave hangout", text(attendee, R.id.hangout_attend));
        assertEquals(dateTime(time), text(attendee, R.id.hangout_date));
        assertEquals("Eggs and coffee", text(attendee, R.id.hangout_description));
        // The location text is the place name, then on its own line the street, number, zip, city
        // and country that place() sends.
        assertEquals("Elbe Cafe\nElbchaussee, 1, 22763, Hamburg, Germany", text(attendee, R.id.hangout_location));
        RecyclerView attendees = (RecyclerView) attendee.findViewById(R.id.hangout_friendslist);
        // Two attendees: the host Otto, then me.
        assertEquals(2, attendees.getChildCount());
        assertEquals("Otto", text(attendees.getChildAt(0), R.id.profile_name).trim());      // attendees come without last names
        assertEquals("Me", text(attendees.getChildAt(1), R.id.profile_name));         // oneself

        View foreignView = open(activity, place, foreign, "Walk").getView();
        assertEquals(View.GONE, foreignView.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(View.GONE, foreignView.findViewById(R.id.chat_fab).getVisibility());
        // Someone neither hosting nor attending sees neither button and is offered to attend.
        assertEquals("Attend", text(foreignView, R.id.hangout_attend));
    }

    @Test
    public void attendHangout() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        int id = hangout(host, place, "Brunch", "", inDays(2));
        Peer guest = new Peer("Gina", "Guest");
        MainActivity activity = launchAs(guest);
        // Attending takes the guest straight to the hangout's chat.
        tap(open(activity, place, id, "Brunch"), R.id.hangout_attend);
        ChatFragment chat = awaitFragment(activity, ChatFragment.class);
        assertEquals(id, chat.getArguments().getInt("hangoutId"));
        synchronized (server.store()) {
            Store.Hangout h = server.store().hangouts.get(id);
            assertEquals(h.conversationId, chat.getArguments().getInt("conversationId"));
            // Attending is stored as membership in the hangout's conversation.
            assertTrue(server.store().conversations.get(h.conversationId).members.containsKey(guest.id));
        }
    }

    @Test
    public void leaveHangoutAfterConfirmation() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        final int id = hangout(host, place, "Brunch", "", inDays(2));
        final Peer guest = new Peer("Gina", "Guest");
        guest.call("joinHangout", "hangoutId", id);
        MainActivity activity = launchAs(guest);
        // Reaching the detail through a list row means going back after leaving returns to that
        // list.
        tapHome(activity, R.id.feed, CockpitFragment.class);
        activity.showFragment(HangoutListFragment.newInstance(place));
        click(awaitList(awaitFragment(activity, HangoutListFragment.class), 1).getChildAt(0));
        HangoutDetailFragment detail = awaitFragment(activity, HangoutDetailFragment.class);
        awaitText(detail, R.id.hangout_title, "Brunch");

        tap(detail, R.id.hangout_attend);
        // Cancelling the confirmation dialog leaves the detail screen in place and the guest still
        // attending.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity) == detail);

        tap(detail, R.id.hangout_attend);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming leaves the hangout and goes back to the list.
        awaitFragment(activity, HangoutListFragment.class);
        // The server removes the member asynchronously, so the conversation is polled until the
        // guest is gone.
        await("the guest gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.store()) {
                    Store.Hangout h = server.store().hangouts.get(id);
                    return !server.store().conversations.get(h.conversationId).members.containsKey(guest.id);
                }
            }
        });
    }

    @Test
    public void openHangoutChat() {
        Peer other = new Peer("Otto", "Other");
        Peer me = new Peer("Mia", "Meyer");
        int place = place(other, "Elbe Cafe");
        int hosted = hangout(me, place, "My party", "", inDays(1));
        int attended = hangout(other, place, "Brunch", "", inDays(2));
        me.call("joinHangout", "hangoutId", attended);
        MainActivity activity = launchAs(me);

        HangoutDetailFragment host = open(activity, place, hosted, "My party");
        // The host reaches the chat through the first fab of the fab menu.
        tapFab(host, R.id.fab_first);
        assertEquals(hosted, awaitFragment(activity, ChatFragment.class).getArguments().getInt("hangoutId"));

        // An attendee reaches the chat through the separate chat button.
        tap(open(activity, place, attended, "Brunch"), R.id.chat_fab);
        ChatFragment chat = awaitFragment(activity, ChatFragment.class);
        assertEquals(attended, chat.getArguments().getInt("hangoutId"));
        synchronized (server.store()) {
            assertEquals(server.store().hangouts.get(attended).conversationId, chat.getArguments().getInt("conversationId"));
        }
    }

    @Test
    public void inviteCrewMember() throws Exception {
        Peer host = new Peer("Hanna", "Host");
        Peer friend = new Peer("Fritz", "Friend");
        // The friendship makes the friend the only entry in the host's crew list.
        befriend(host, friend);
        int place = place(host, "Elbe Cafe");
        int id = hangout(host, place, "Brunch", "", inDays(2));
        MainActivity activity = launchAs(host);
        tap(open(activity, place, id, "Brunch"), R.id.hangout_invite);
        RecyclerView crew = awaitList(awaitFragment(activity, SelectCrewFragment.class), 1);
        assertEquals("Fritz Friend", text(crew.getChildAt(0), R.id.profile_name));
        // Selecting a crew member sends the invitation and returns to the detail screen.
        click(crew.getChildAt(0));
        awaitFragment(activity, HangoutDetailFragment.class);

        // Asks the server as the friend for their invites with each hangout's title; the one
        // invite sent is at index 0.
        JSONObject invite = friend.get("usersById", friend.id, "userHangoutInvites", "hangout", "title")
                .getJSONObject("usersById").getJSONObject(String.valueOf(friend.id)).getJSONArray("userHangoutInvites").getJSONObject(0);
        assertEquals("Brunch", invite.getJSONObject("hangout").getString("title"));
    }

    @Test
    public void reportHangout() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        int id = hangout(host, place, "Brunch", "", inDays(2));
        Peer reporter = new Peer("Rita", "Reporter");
        MainActivity activity = launchAs(reporter);
        View report = open(activity, place, id, "Brunch").getView().findViewById(R.id.report);
        click(report);
        awaitSnackbar(activity, "Thank you. Hangout reported.");
        synchronized (server.store()) {
            // Reports are appended, so the last entry is the one this tap created.
            JSONObject last = server.store().reports.get(server.store().reports.size() - 1);
            assertEquals(id, last.optInt("contentId"));
            assertEquals("hangout", last.optString("contentType"));
            assertEquals(reporter.id, last.optInt("reporterId"));
        }
        // a second report of the same hangout is refused
        click(report);
        awaitSnackbar(activity, "Something went wrong. Please try again.");
    }

    @Test
    public void shareHangoutLink() {
        Peer host = new Peer("Hanna", "Host");
        int place = place(host, "Elbe Cafe");
        int id = hangout(host, place, "Brunch", "", inDays(2));
        MainActivity activity = launchAs(host);
        open(activity, place, id, "Brunch");
        // The shared link holds the hangout id, then the place id, and is offered with the given
        // message.
        assertEquals("https://server.example/share/hangout/" + id + "/hangoutplaceid/" + place, shared(activity, "Join my hangout!"));
    }

    @Test
    public void answerHangoutInvitations() {
        Peer host = new Peer("Hanna", "Host");
        final Peer guest = new Peer("Gina", "Guest");
        int place = place(host, "Elbe Cafe");
        final int brunch = hangout(host, place, "Brunch", "", inDays(2));
        final int walk = hangout(host, place, "Walk", "", inDays(3));
        host.call("addHangoutInvite", "receiverId", guest.id, "hangoutId", brunch);
        host.call("addHangoutInvite", "receiverId", guest.id, "hangoutId", walk);
        MainActivity activity = launchAs(guest);
        // Opens the inbox and waits for the two invitation rows.
        RecyclerView rows = InboxJobsTest.openInbox(activity, 2);
        // newest first
        assertEquals("Hanna Host invited you to the hangout Walk", text(rows.getChildAt(0), R.id.profile_name));
        assertEquals("Elbe Cafe", text(rows.getChildAt(0), R.id.place_info));
        // Declines the walk in row 0 and accepts the brunch in row 1.
        click(rows.getChildAt(0).findViewById(R.id.decline));
        click(rows.getChildAt(1).findViewById(R.id.accept));
        // Answers reach the server asynchronously, so the test polls until no invite to the guest
        // is pending.
        await("both answered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.store()) {
                    for (Store.Invite r : server.store().hangoutInvites.values()) {
                        if (r.receiverId == guest.id && r.pending()) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        });
        synchronized (server.store()) {
            Store.Conversation brunchChat = server.store().conversations.get(server.store().hangouts.get(brunch).conversationId);
            Store.Conversation walkChat = server.store().conversations.get(server.store().hangouts.get(walk).conversationId);
            // Accepting adds the guest to the brunch's conversation, while declining leaves the
            // walk's conversation without them.
            assertTrue(brunchChat.members.containsKey(guest.id));
            assertFalse(walkChat.members.containsKey(guest.id));
        }
        // Row 1 still shows the brunch invitation, which opens the hangout as one the guest now
        // attends.
        click(rows.getChildAt(1));
        HangoutDetailFragment detail = awaitFragment(activity, HangoutDetailFragment.class);
        awaitText(detail, R.id.hangout_title, "Brunch");
        assertEquals("Leave hangout", text(detail, R.id.hangout_attend));
    }

    // ---- input checks and error paths

    @Test
    public void newHangoutNeedsTimeAndTitle() {
        Peer host = new Peer("Hanna", "Host");
        MainActivity activity = launchAs(host);
        HangoutEditFragment edit = newHangoutScreen(activity, place(host, "Elbe Cafe"));
        awaitPlace(edit);
        // A title without a time is refused.
        type(edit, R.id.hangout_title, "Sundowner");
        tap(edit, R.id.save);
        awaitSnackbar(activity, "Please enter a title and a time for the hangout.");
        // A time without a title is refused too, after the title is cleared.
        type(edit, R.id.hangout_title, "");
        pickDateTime(edit, 2030, Calendar.MAY, 17, 19, 30);
        tap(edit, R.id.save);
        awaitSnackbar(activity, "Please enter a title and a time for the hangout.");
        assertTrue(shown(activity) == edit);
        // No hangout by the host exists in the store, so neither refused save reached the server.
        synchronized (server.store()) {
            for (Store.Hangout h : server.store().hangouts.values()) {
                assertTrue(h.creatorId != host.id);
            }
        }
    }

    @Test
    public void hangoutTheServerRefusesShowsUpdateError() {
        MainActivity activity = launchAs(new Peer("Hanna", "Host"));
        // No awaitPlace here, since the place never loads and so the form never reaches that
        // state.
        HangoutEditFragment edit = newHangoutScreen(activity, 999999);   // a place unknown to the server, e.g. from an old link
        type(edit, R.id.hangout_title, "Sundowner");
        pickDateTime(edit, 2030, Calendar.MAY, 17, 19, 30);
        tap(edit, R.id.save);
        awaitSnackbar(activity, "Saving failed. Please try again.");
        // After the server refuses, the edit screen stays open so the user can try again.
        assertTrue(shown(activity) == edit);
    }

    // ---- helpers

    static long inDays(int days) {
        // Multiplying by a long constant keeps the sum in long arithmetic; for example, 2 days
        // adds 172,800,000 ms to the current time.
        return System.currentTimeMillis() + days * 86400_000L;
    }

    static int place(Peer owner, String name) {
        // Creates a place with a fixed address and coordinates as the given owner, and returns the
        // id the server answers with.
        return (Integer) owner.call("addPlace", "name", name, "street", "Elbchaussee", "streetNumber", "1", "zip", "22763",
                "city", "Hamburg", "country", "Germany", "typeId", 1, "location", params("lat", 53.54, "lng", 9.93));
    }

    static int hangout(Peer host, int place, String title, String description, long time) {
        // Creates a hangout at the place as the given host, and returns the server's id for it.
        return (Integer) host.call("addHangout", "placeId", place, "title", title, "description", description, "time", time);
    }

    static HangoutEditFragment newHangoutScreen(MainActivity activity, int place) {
        // Like open, switches to the feed first, then shows the place's hangout list, whose add
        // fab opens an empty edit screen.
        tapHome(activity, R.id.feed, CockpitFragment.class);
        activity.showFragment(HangoutListFragment.newInstance(place));
        tap(awaitFragment(activity, HangoutListFragment.class), R.id.add_fab);
        return awaitFragment(activity, HangoutEditFragment.class);
    }

    /** The form fills in once the place has loaded (for a new hangout: no rating bar). */
    static void awaitPlace(final HangoutEditFragment edit) {
        await("the place", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getView().findViewById(R.id.hangout_edit_ratingbar).getVisibility() == View.GONE;
            }
        });
    }

    /** The date button, then the date and the time dialogs that follow it. */
    static void pickDateTime(HangoutEditFragment edit, int year, int month, int day, int hour, int minute) {
        // Confirming the date dialog opens the time dialog, so the second getLatestDialog call
        // returns the time picker.
        tap(edit, R.id.hangout_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A time as the app shows date and time. */
    static String dateTime(long ms) {
        // Uses the default time zone and the application's own date-time format, so the result
        // matches the app's displayed text.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return DateUtils.formatWith(cal, LayoverApplication.instance.dateTimeFormat);
    }

    /** Opens the hangout's screen, as the list, the feed or the inbox do, and waits for its title. */
    static HangoutDetailFragment open(MainActivity activity, int place, int id, String title) {
        // A fullscreen activity is first switched to the feed, so the pushed fragment shows in the
        // normal content area.
        if (activity.isFullscreen()) {
            tapHome(activity, R.id.feed, CockpitFragment.class);
        }
        activity.showFragment(HangoutDetailFragment.newInstance(place, id));
        HangoutDetailFragment detail = awaitFragment(activity, HangoutDetailFragment.class);
        // Waiting for the title ensures the hangout has loaded from the server before the caller
        // reads any other field.
        awaitText(detail, R.id.hangout_title, title);
        return detail;
    }
}
