/*
 * Tests the inbox against the replacement server. Peers set up requests, invites and chats through
 * the server's calls before the app is launched as one of them. The tests then read rows, badges
 * and snackbars, and tap them. start(..) hangs a listener on the activity's content view that
 * records each added child in the static snackbars list, and awaitSnackbar(String) reads that
 * list. opens(..) taps a view, reads the new screen's arguments, then presses back so the next tap
 * starts from the inbox again. The static snackbars list outlives a test and is only cleared by
 * start(..).
 */
package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.InboxFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;

import q.rorbin.badgeview.QBadgeView;

/** The inbox, its live counter, the chat snackbar, starting a chat from a profile. */
public class InboxJobsTest extends LayoverTestBase {
    /** Snackbars shown since start(..): "title|text" for the chat snackbar, else the text. */
    static final List<String> snackbars = new ArrayList<>();
    /**
     * The child most recently added to the content view, set by start's listener; tests click it
     * to follow the last snackbar.
     */
    static View lastSnackbar;

    /** Launches as the peer and records every snackbar the activity adds. */
    static MainActivity start(Peer peer) {
        MainActivity activity = launchAs(peer);
        // The list is static, so entries from an earlier test are dropped here; the listener is
        // installed only after launch, so nothing from launching is recorded either.
        snackbars.clear();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                lastSnackbar = child;
                // A child with R.id.title is taken as the chat snackbar and recorded as title and
                // R.id.text joined by "|", for example "Dora Lind|Are you at the hotel?"; any
                // other child is read through the support snackbar's text.
                TextView title = (TextView) child.findViewById(R.id.title);
                TextView text = (TextView) child.findViewById(android.support.design.R.id.snackbar_text);
                snackbars.add(title != null ? title.getText() + "|" + ((TextView) child.findViewById(R.id.text)).getText() : text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return activity;
    }

    /**
     * Matches the list that start's listener fills, so it works only after start(..); then
     * snackbarGone idles the looper eight times 500 ms so this bar's time runs out before the next
     * one is shown.
     */
    static void awaitSnackbar(final String shown) {
        await("snackbar " + shown, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbars.contains(shown);
            }
        });
        snackbarGone();
    }

    /** Leaves Home by its feed tile and taps the Inbox tab; waits for n rows. */
    static RecyclerView openInbox(MainActivity activity, int n) {
        tapHome(activity, R.id.feed, CockpitFragment.class);
        tab(activity, R.id.inbox, InboxFragment.class);
        return inboxRows(activity, n);
    }

    /**
     * Awaits the InboxFragment being shown again with exactly n child views; tests call it after
     * each opens(..) rather than keep row references from before the back press.
     */
    static RecyclerView inboxRows(MainActivity activity, int n) {
        return awaitList(awaitFragment(activity, InboxFragment.class), n);
    }

    /** The badge QBadgeView put beside its target; "" when hidden. */
    static String badge(View target) {
        // Expects the QBadgeView to be the last child of the target's parent; this holds for the
        // bottom bar tab and for a row's container alike.
        ViewGroup frame = (ViewGroup) target.getParent();
        QBadgeView badge = (QBadgeView) frame.getChildAt(frame.getChildCount() - 1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    static void awaitTabBadge(final MainActivity activity, final String count) {
        await("inbox tab badge " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge(activity.findViewById(R.id.inbox)).equals(count);
            }
        });
    }

    /** The screen a tap opens, as "Name{argument=value, ...}"; then back to the inbox. */
    static String opens(MainActivity activity, View view) {
        // The inbox fragment is kept so the wait below can tell a new screen by identity.
        final Fragment inbox = shown(activity);
        click(view);
        await("a new screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity) != inbox && shown(activity).getView() != null;
            }
        });
        Fragment f = shown(activity);
        Bundle args = f.getArguments();
        // A TreeMap sorts the keys, so the text is stable, for example
        // "ChatFragment{conversationId=7, hangoutId=-1, receiverId=-1}".
        TreeMap<String, Object> values = new TreeMap<>();
        for (String key : args.keySet()) {
            values.put(key, args.get(key));
        }
        // Back to the inbox, which the next call to inboxRows(..) waits for.
        activity.onBackPressed();
        return f.getClass().getSimpleName() + values;
    }

    /**
     * Returns the conversation id it was given, so calls can nest, as in say(bob, group(bob, "Crew
     * night", anna), "Pizza").
     */
    static int say(Peer from, int conversationId, String text) {
        from.call("addMessageToConversation", "conversationId", conversationId, "type", "standard", "text", text);
        return conversationId;
    }

    static int startChat(Peer from, Peer to, String text) {
        // The server's answer is the id of the new conversation.
        return (Integer) from.call("startConversationWithMessage", "receiverId", to.id, "message", params("type", "standard", "text", text));
    }

    static int group(Peer creator, String name, Peer... members) {
        JSONArray ids = new JSONArray();
        for (Peer m : members) {
            ids.put(m.id);
        }
        // Member ids go to the server as a JSONArray; the answer is the group conversation's id.
        return (Integer) creator.call("addGroupChat", "userIds", ids, "name", name);
    }

    @Test
    public void inboxListsRequestsInvitesAndConversationsNewestFirst() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer carl = new Peer("Carl", "Wolf");
        Peer dora = new Peer("Dora", "Lind");
        bob.call("addFriendRequest", "receiverId", anna.id);
        int place = (Integer) carl.call("addPlace", "name", "Harbour Bar", "typeId", 1);
        int hangout = (Integer) carl.call("addHangout", "placeId", place, "title", "Fish market");
        carl.call("addHangoutInvite", "hangoutId", hangout, "receiverId", anna.id);
        startChat(dora, anna, "Hi Anna");
        startChat(anna, carl, "See you");

        // Four rows: Bob's friend request, Carl's invite, and the chats with Carl and Dora, the
        // later-started chat with Carl first.
        RecyclerView list = openInbox(launchAs(anna), 4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(text(list.getChildAt(i), R.id.profile_name));
        }
        assertEquals("[Bob Stein, Carl Wolf invited you to the hangout Fish market, Carl Wolf, Dora Lind]", rows.toString());
        View carlRow = list.getChildAt(2), doraRow = list.getChildAt(3);
        assertEquals("See you", text(carlRow, R.id.last_message));
        // Anna wrote the last message to Carl, so that row has no unread badge; Dora's message to
        // her shows "1".
        assertEquals("", badge(carlRow.findViewById(R.id.container)));
        assertEquals("Hi Anna", text(doraRow, R.id.last_message));
        assertEquals("1", badge(doraRow.findViewById(R.id.container)));
        assertFalse(text(doraRow, R.id.last_contact_time).isEmpty());
    }

    @Test
    public void rowsOpenTheChatAndPicturesTheirScreens() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        int place = (Integer) bob.call("addPlace", "name", "Harbour Bar", "typeId", 1);
        int hangout = (Integer) bob.call("addHangout", "placeId", place, "title", "Fish market");
        anna.call("joinHangout", "hangoutId", hangout);
        // The hangout's conversation id is read from the server through the path hangoutsById, id,
        // conversation, _id.
        int hangoutChat = anna.get("hangoutsById", hangout, "conversation", "_id").optJSONObject("hangoutsById")
                .optJSONObject(String.valueOf(hangout)).optJSONObject("conversation").optInt("_id");
        say(bob, hangoutChat, "Meet at 7");
        int single = startChat(dora, anna, "Hi");
        int crewNight = say(bob, group(bob, "Crew night", anna), "Pizza");
        int layover = say(anna, group(anna, "Layover", bob), "Who is in?");

        MainActivity activity = launchAs(anna);
        RecyclerView list = openInbox(activity, 4);
        // Newest first: Layover row 0, Crew night row 1, Dora row 2, the hangout chat row 3. The
        // picture of a group Anna created opens the edit screen; Bob's group opens the info screen
        // instead.
        assertEquals("GroupChatEditFragment2{conversationId=" + layover + "}", opens(activity, list.getChildAt(0).findViewById(R.id.profile_picture)));
        list = inboxRows(activity, 4);
        assertEquals("GroupChatInfoFragment{conversationId=" + crewNight + "}", opens(activity, list.getChildAt(1).findViewById(R.id.profile_picture)));
        list = inboxRows(activity, 4);
        // Tapping the row itself opens the chat, with -1 for a hangout or receiver the
        // conversation lacks.
        assertEquals("ChatFragment{conversationId=" + crewNight + ", hangoutId=-1, receiverId=-1}", opens(activity, list.getChildAt(1)));
        list = inboxRows(activity, 4);
        assertEquals("ProfileFragment{userId=" + dora.id + "}", opens(activity, list.getChildAt(2).findViewById(R.id.profile_picture)));
        list = inboxRows(activity, 4);
        assertEquals("ChatFragment{conversationId=" + single + ", hangoutId=-1, receiverId=" + dora.id + "}", opens(activity, list.getChildAt(2)));
        list = inboxRows(activity, 4);
        assertEquals("HangoutDetailFragment{hangoutId=" + hangout + ", placeId=" + place + "}", opens(activity, list.getChildAt(3).findViewById(R.id.profile_picture)));
        list = inboxRows(activity, 4);
        assertEquals("ChatFragment{conversationId=" + hangoutChat + ", hangoutId=" + hangout + ", receiverId=-1}", opens(activity, list.getChildAt(3)));
    }

    @Test
    public void draggingTheBadgeAwayMarksTheConversationRead() {
        final Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        final int chat = startChat(dora, anna, "Hi Anna");

        View target = openInbox(launchAs(anna), 1).getChildAt(0).findViewById(R.id.container);
        ViewGroup frame = (ViewGroup) target.getParent();
        // The badge is the last child beside the container, as in badge(View).
        View badge = frame.getChildAt(frame.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // A press at (10,10) and a release at (10,300) 100 ms later drag the badge far from where
        // it started.
        badge.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 300, 0));
        // The badge is hidden in the row right away; the server's unread flag follows
        // asynchronously, hence the wait below.
        assertEquals("", badge(target));
        await("the conversation read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The answer is matched as text: it holds "false" once the conversation counts as
                // read for Anna.
                return anna.get("conversationsById", chat, "hasUnreadMessagesForUserId", anna.id).toString().contains("false");
            }
        });
    }

    @Test
    public void inboxTabCounterFollowsNewMessagesLiveUntilTheActivityIsGone() {
        Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        Peer bob = new Peer("Bob", "Stein");
        startChat(dora, anna, "Hi Anna");
        MainActivity activity = launchAs(anna);
        // The first "1" comes from loading; the counts after it arrive over the live connection.
        awaitTabBadge(activity, "1");     // loaded: from here on each change comes live
        startChat(bob, anna, "Hello");
        awaitTabBadge(activity, "2");
        // Anna's own reply makes Bob's chat read for her, so the counter drops from 2 to 1.
        startChat(anna, bob, "Hi Bob");
        awaitTabBadge(activity, "1");

        // its subscriptions are disposed: nothing more is delivered (no pause first, whose timer
        // would close the shared connection ten seconds later, in another test)
        controller.destroy();
        // Carl's chat comes after destroy; idling 1.5 s gives a delivery time to show up, and the
        // badge must still read "1".
        startChat(new Peer("Carl", "Wolf"), anna, "Hi");
        idle(1500);
        assertEquals("1", badge(activity.findViewById(R.id.inbox)));
    }

    @Test
    public void anotherUsersMessageShowsASnackbarThatOpensTheChat() {
        Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        Peer bob = new Peer("Bob", "Stein");
        int single = startChat(anna, dora, "Hi Dora");
        int crew = say(bob, group(bob, "Crew night", anna), "Welcome");
        MainActivity activity = start(anna);
        tapHome(activity, R.id.feed, CockpitFragment.class);
        // Only the crew group is unread: Anna started the chat with Dora herself.
        awaitTabBadge(activity, "1");

        say(dora, single, "Are you at the hotel?");
        awaitSnackbar("Dora Lind|Are you at the hotel?");
        say(bob, crew, "Pizza at 8");
        // A group message's title is the group's name, and its text is prefixed with the sender's
        // name.
        awaitSnackbar("Crew night|Bob Stein: Pizza at 8");
        // The last bar recorded is the group's; tapping it opens that chat with Bob as receiver.
        click(lastSnackbar);
        ChatFragment chat = awaitFragment(activity, ChatFragment.class);
        assertEquals(crew, chat.getArguments().getInt("conversationId"));
        assertEquals(bob.id, chat.getArguments().getInt("receiverId"));
    }

    @Test
    public void noSnackbarForTheOpenChatOwnMessagesOrAnEmptyText() {
        Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        Peer bob = new Peer("Bob", "Stein");
        int withDora = startChat(anna, dora, "Hi Dora");
        int withBob = startChat(anna, bob, "Hi Bob");
        MainActivity activity = start(anna);
        // The chat with Dora is opened directly, so her next message lands in the open chat.
        activity.closeFullscreen();
        activity.showFragment(ChatFragment.newInstance(-1, dora.id, withDora));
        ChatJobsTest.messages(activity, 1);     // by now the counter has loaded too
        awaitTabBadge(activity, "");

        // The counter still rises to 1, but no snackbar may be recorded for the open chat.
        say(dora, withDora, "In the open chat");
        awaitTabBadge(activity, "1");
        idle(1000);       // the reloads the message started run out
        // An image message with empty text: the counter rises to 2, with no snackbar.
        bob.call("addMessageToConversation", "conversationId", withBob, "type", "image", "text", "", "data", upload(bob, jpeg("bob.jpg")));
        awaitTabBadge(activity, "2");
        idle(1000);
        // Anna's own message from elsewhere marks Bob's chat read, so the counter drops to 1,
        // again with no bar.
        say(anna, withBob, "From my other phone");
        awaitTabBadge(activity, "1");
        idle(1000);
        say(bob, withBob, "Last one");
        awaitSnackbar("Bob Stein|Last one");
        // Of the four messages, only Bob's last text one produced a snackbar.
        assertEquals("[Bob Stein|Last one]", snackbars.toString());
    }

    @Test
    public void privateChatFromAProfile() {
        Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        // Dora and Anna are made friends through the server's request and accept calls before the
        // profile is opened.
        befriend(dora, anna);
        int withDora = startChat(dora, anna, "Hi");

        MainActivity activity = launchAs(anna);
        click(openInbox(activity, 1).getChildAt(0).findViewById(R.id.profile_picture));
        ProfileFragment profile = awaitFragment(activity, ProfileFragment.class);
        awaitTitle(activity, "Dora Lind");
        // The profile's second FAB item opens the private chat, which reuses the conversation Dora
        // already started.
        tapFab(profile, R.id.fab_second);
        ChatFragment chat = awaitFragment(activity, ChatFragment.class);
        assertEquals(dora.id, chat.getArguments().getInt("receiverId"));
        assertEquals(withDora, chat.getArguments().getInt("conversationId"));
    }
}
