/*
 * Checks the chat and group chat screens under Robolectric against the stub server. Covered:
 * paging and reading messages, sending text and gallery pictures, creating, renaming,
 * re-picturing, editing members, leaving and deleting groups, input checks, and error snackbars
 * when a group vanishes mid-edit. Setup happens through peer server calls (start, startChat, group
 * and say come from InboxJobsTest). The app is launched as one peer and screens are opened with
 * open. Results are read back as a peer through stored, which flattens a conversation into one
 * comparable string. UI checks poll with await, because data and layout arrive asynchronously.
 */
package hamburg.appbase.layover;

import static hamburg.appbase.layover.InboxJobsTest.group;
import static hamburg.appbase.layover.InboxJobsTest.openInbox;
import static hamburg.appbase.layover.InboxJobsTest.say;
import static hamburg.appbase.layover.InboxJobsTest.start;
import static hamburg.appbase.layover.InboxJobsTest.startChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.fragments.GroupChatEditFragment;
import hamburg.appbase.layover.fragments.GroupChatEditFragment2;
import hamburg.appbase.layover.fragments.GroupChatInfoFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.fragments.SelectCrewFragment;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Reading and writing in a chat, and group chats. */
public class ChatJobsTest extends LayoverTestBase {

    /** Opens a screen the way other tests reach it (inbox row or picture taps). */
    static <F extends Fragment> F open(MainActivity activity, Fragment screen, Class<F> type) {
        activity.closeFullscreen();
        activity.showFragment(screen);
        // Returns the fragment once it is the shown screen of the given type, so tests can reach
        // its views directly.
        return awaitFragment(activity, type);
    }

    /** Taps the action bar button once the chat titled so has put its own header there (it loads with the users). */
    static void clickChatHeader(final MainActivity activity, final String title) {
        final View button = activity.findViewById(R.id.actionbarImageButton);
        await("the header of " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The listener's class name must start with ChatFragment's name, so it matches
                // ChatFragment and its nested or anonymous classes such as ChatFragment$1.
                // Requiring both the title and this listener keeps the test from tapping a header
                // left over from another screen.
                View.OnClickListener listener = shadowOf(button).getOnClickListener();
                return title.equals(title(activity))
                        && listener != null && listener.getClass().getName().startsWith(ChatFragment.class.getName());
            }
        });
        click(button);
    }

    /** The shown chat's message list once it holds n messages. */
    static RecyclerView messages(MainActivity activity, final int n) {
        // The list is looked up once, in the ChatFragment shown when the method is called. Each
        // poll then re-reads its adapter.
        final RecyclerView list = (RecyclerView) awaitFragment(activity, ChatFragment.class).getView().findViewById(R.id.recyclerview);
        await(n + " messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must be exactly n, so a list holding more messages keeps the wait
                // failing rather than passing.
                return list.getAdapter().getItemCount() == n;
            }
        });
        return list;
    }

    /** Waits until n messages show and the last one is this bubble (its sender's users may load later). */
    static void awaitBubble(final MainActivity activity, final int n, final String bubble) {
        await(bubble, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // messages waits inside the outer poll. The last bubble is re-read on each try, so
                // a bubble whose sender loads later can still match.
                return lastBubble(messages(activity, n)).equals(bubble);
            }
        });
    }

    /** The bubble layout and text of the last message shown. */
    static String lastBubble(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolling to the last position and idling the main looper makes the layout manager bind
        // a view there. Without that, findViewByPosition would return null.
        list.scrollToPosition(last);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View bubble = list.getLayoutManager().findViewByPosition(last);
        View textView = bubble.findViewById(R.id.messageText);
        // The adapter's view types are layout resource ids, so getResourceEntryName turns them
        // into layout names. A text bubble gives its layout name, a colon and the text. An image
        // bubble has no messageText view and gives only a name such as
        // "list_item_message_image_headless_send".
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(list.getAdapter().getItemViewType(last))
                + (textView != null ? ":" + text(bubble, R.id.messageText) : "");
    }

    static JSONObject conversation(Peer reader, int id, Object... path) {
        // Prefixes the path with "conversationsById" and the id. For example, conversation(p, 7,
        // "messages", "length") queries conversationsById, 7, messages, length as that peer. The
        // result is null when the server returns no object for the id.
        Object[] full = new Object[path.length + 2];
        full[0] = "conversationsById";
        full[1] = id;
        System.arraycopy(path, 0, full, 2, path.length);
        return reader.get(full).optJSONObject("conversationsById").optJSONObject(String.valueOf(id));
    }

    /** What a member's later read shows of a conversation: name, members, picture, last message. */
    static String stored(Peer reader, int id) {
        JSONObject c = conversation(reader, id, hamburg.appbase.lib.data.ApiRequest.fields("name", "users", "picture", "lastMessage"));
        if (c == null) {
            // A missing conversation, such as a deleted group, is reported as "gone" so tests can
            // compare it like any other state.
            return "gone";
        }
        StringBuilder users = new StringBuilder();
        // Members are joined by first name only, with commas and no spaces.
        for (int i = 0; i < c.optJSONArray("users").length(); i++) {
            users.append(users.length() == 0 ? "" : ",").append(c.optJSONArray("users").optJSONObject(i).optString("firstname"));
        }
        JSONObject last = c.optJSONObject("lastMessage");
        // The result is the name, the members in brackets, " picture" if the conversation has one,
        // then the last message as " type:text" plus " picture" if that message has one. A group
        // "Crew" with members A and B, a picture and a standard message "Hi" gives "Crew [A,B]
        // picture standard:Hi". An image message with empty text ends in "image: picture".
        return c.optString("name") + " [" + users + "]" + (c.has("picture") ? " picture" : "")
                + (last == null ? "" : " " + last.optString("type") + ":" + last.optString("text") + (last.has("picture") ? " picture" : ""));
    }

    /** Waits until the picked picture's upload has reached the app (the server holds one more file). */
    static void awaitUpload(final int filesBefore) {
        await("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.store()) {
                    return server.store().files.size() > filesBefore;
                }
            }
        });
        // A server file count that has gone up shows the upload arrived at the server. The extra
        // second lets the app handle the server's answer before the test continues.
        idle(1000);
    }

    static int files() {
        synchronized (server.store()) {
            return server.store().files.size();
        }
    }

    static void awaitLeft(final MainActivity activity, final Class<?> screen) {
        await("back from " + screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the shown screen is no longer of the given type, whatever screen
                // replaced it.
                return !screen.isInstance(shown(activity));
            }
        });
    }

    /** Waits for n "unknown error" snackbars, and no other. */
    static void awaitSnackbars(MainActivity activity, final int n) {
        final java.util.List<String> expected = java.util.Collections.nCopies(n, activity.getString(R.string.unknown_error));
        await(n + " error snackbars", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The equality check fails on any other message or any extra snackbar. Because of
                // that, the last test passes cumulative counts 1 to 6, one more for each failing
                // action.
                return InboxJobsTest.snackbars.equals(expected);
            }
        });
        snackbarGone();
    }

    static GroupChatEditFragment2 editGroup(MainActivity activity, int group, String name) {
        GroupChatEditFragment2 edit = open(activity, GroupChatEditFragment2.newInstance(group), GroupChatEditFragment2.class);
        // Waiting for the name field to show the group's current name ensures the group has loaded
        // before the test edits or taps anything.
        awaitText(edit, R.id.hfgroupchatname, name);
        return edit;
    }

    /** Answers the picker the fragment started with a picture file, as the gallery would. */
    static void pickImage(MainActivity activity, File image) {
        // The fragment must already have started its picker for result. receiveResult answers that
        // request with RESULT_OK and the file's URI as data.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void readAPrivateChatLoadsFiftyMoreAtTheTopAndMarksItRead() {
        final Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        final int chat = startChat(dora, anna, "Message 1");
        for (int i = 2; i <= 60; i++) {
            say(dora, chat, "Message " + i);
        }
        MainActivity activity = launchAs(anna);
        open(activity, ChatFragment.newInstance(-1, dora.id, chat), ChatFragment.class);
        // Of the 60 messages, the first load shows 51, and the newest is last.
        RecyclerView list = messages(activity, 51);
        assertEquals("list_item_message_text_headless_receive:Message 60", lastBubble(list));
        // The first arrival at the top is let pass (atStartPending); the user scrolls up again.
        list.scrollToPosition(0);
        // The first scroll to the top only lets the pending arrival pass. Scrolling away and back
        // gives the second arrival at the top, which loads the rest of the 60.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.scrollToPosition(1);
        list.scrollToPosition(0);
        messages(activity, 60);
        assertEquals("Dora  Lind", title(activity));
        await("the chat read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the unread flag for the reading peer on the server until the serialized
                // answer contains false.
                return conversation(anna, chat, "hasUnreadMessagesForUserId", anna.id).toString().contains("false");
            }
        });
        click(activity.findViewById(R.id.actionbarRightProfileImage));
        // The profile image in the action bar opens the other member's profile. The check is the
        // userId argument of the opened ProfileFragment.
        assertEquals(dora.id, awaitFragment(activity, ProfileFragment.class).getArguments().getInt("userId"));
    }

    @Test
    public void groupChatHeaderOpensEditForTheCreatorAndInfoForOthers() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        // say returns the conversation id it wrote to, so the group can be created and given a
        // message in one expression.
        int own = say(anna, group(anna, "Layover", bob), "Hi all");
        int bobs = group(bob, "Crew night", anna);
        bob.call("addMessageToConversation", "conversationId", bobs, "type", "location", "text", "");   // a type with no bubble
        say(bob, bobs, "Pizza");
        MainActivity activity = launchAs(anna);
        open(activity, ChatFragment.newInstance(-1, -1, own), ChatFragment.class);
        awaitBubble(activity, 1, "list_item_message_text_headless_send:Hi all");
        clickChatHeader(activity, "Layover");
        // The group's creator opens the edit screen for the same conversation from the header.
        assertEquals(own, awaitFragment(activity, GroupChatEditFragment2.class).getArguments().getInt("conversationId"));
        open(activity, ChatFragment.newInstance(-1, -1, bobs), ChatFragment.class);
        awaitBubble(activity, 2, "list_item_message_text_receive:Pizza");
        clickChatHeader(activity, "Crew night");
        // A member who did not create the group gets the read-only info screen instead.
        assertEquals(bobs, awaitFragment(activity, GroupChatInfoFragment.class).getArguments().getInt("conversationId"));
    }

    @Test
    public void sendATextAndStartAConversationWithTheFirst() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        int chat = startChat(dora, anna, "Hi Anna");
        MainActivity activity = launchAs(anna);
        ChatFragment fragment = open(activity, ChatFragment.newInstance(-1, dora.id, chat), ChatFragment.class);
        messages(activity, 1);
        type(fragment, R.id.message_input, "Hi Dora");
        tap(fragment, R.id.message_send);
        awaitBubble(activity, 2, "list_item_message_text_headless_send:Hi Dora");
        assertEquals("Anna Berg [Dora,Anna] picture standard:Hi Dora", stored(dora, chat));

        // A conversation id of -1 with only the other user's id opens an empty chat. The first
        // message sent there starts the conversation on the server.
        fragment = open(activity, ChatFragment.newInstance(-1, bob.id, -1), ChatFragment.class);
        type(fragment, R.id.message_input, "Hello Bob");
        tap(fragment, R.id.message_send);
        awaitBubble(activity, 1, "list_item_message_text_headless_send:Hello Bob");
        controller.recreate();      // rebuilt, as when turned: the chat keeps the conversation it started
        awaitBubble(controller.get(), 1, "list_item_message_text_headless_send:Hello Bob");
        // The new conversation's id is read from the other user's side, through conversationWith
        // keyed by the sender's id.
        int started = bob.get("usersById", bob.id, "conversationWith", anna.id, "_id").optJSONObject("usersById")
                .optJSONObject(String.valueOf(bob.id)).optJSONObject("conversationWith").optJSONObject(String.valueOf(anna.id)).optInt("_id");
        assertEquals("Anna Berg [Anna,Bob] picture standard:Hello Bob", stored(bob, started));
    }

    @Test
    public void sendAPictureFromTheGallery() {
        Peer anna = new Peer("Anna", "Berg");
        Peer dora = new Peer("Dora", "Lind");
        int chat = startChat(dora, anna, "Show me");
        MainActivity activity = launchAs(anna);
        // The storage permission is granted before tapping send_image, so the fragment starts the
        // gallery picker that pickImage then answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatFragment fragment = open(activity, ChatFragment.newInstance(-1, dora.id, chat), ChatFragment.class);
        messages(activity, 1);
        tap(fragment, R.id.send_image);
        pickImage(activity, jpeg("harbour.jpg"));
        awaitBubble(activity, 2, "list_item_message_image_headless_send");
        assertTrue(stored(dora, chat).endsWith("image: picture"));
    }

    @Test
    public void createAGroupChatWithAPicture() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        // The eight extra contacts make the contact list long enough to scroll, so its rows get
        // recycled.
        befriend(bob, anna);
        befriend(dora, anna);
        for (int i = 1; i <= 8; i++) {
            befriend(new Peer("Crew", "Member" + i), anna);
        }
        MainActivity activity = start(anna);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openInbox(activity, 0);
        tapFab(shown(activity), R.id.fab_first);
        View screen = awaitFragment(activity, GroupChatEditFragment.class).getView();
        RecyclerView contacts = (RecyclerView) screen.findViewById(R.id.group_list);
        // Bob's row is looked up before scrolling, while it is still on screen, so its checkbox
        // can be clicked later.
        View bobRow = row(contacts, "Bob Stein");
        type(screen, R.id.hfgroupchatname, "Layover crew");
        // Server file count before the pick. awaitUpload waits for it to grow.
        int before = files();
        click(screen.findViewById(R.id.group_picture_edit));
        pickImage(activity, jpeg("crew.jpg"));
        awaitUpload(before);
        click(bobRow.findViewById(R.id.create_group_checkbox));
        // a row scrolled into view shows only its own contact as picked
        for (int i = 0; i < 8; i++) {
            contacts.scrollBy(0, 100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // After scrolling, every attached row's checkbox must be checked only if that row shows
        // the picked contact. A recycled row must not keep the checked state of another contact.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            assertEquals(text(row, R.id.profile_name).equals("Bob Stein"), ((CheckBox) row.findViewById(R.id.create_group_checkbox)).isChecked());
        }
        click(screen.findViewById(R.id.save));
        // Saving opens the new chat, and its conversationId argument is the created group's id.
        int created = awaitFragment(activity, ChatFragment.class).getArguments().getInt("conversationId");
        assertEquals("Layover crew [Anna,Bob] picture", stored(anna, created));
    }

    @Test
    public void renameAGroupChat() {
        final Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        int group = group(anna, "Layover", bob);
        MainActivity activity = launchAs(anna);
        View screen = editGroup(activity, group, "Layover").getView();
        type(screen, R.id.hfgroupchatname, "Layover Tokyo");
        click(screen.findViewById(R.id.save));
        // The server state is read only after the edit screen has been left.
        awaitLeft(activity, GroupChatEditFragment2.class);
        assertEquals("Layover Tokyo [Anna,Bob]", stored(bob, group));
    }

    @Test
    public void changeAGroupChatPicture() {
        final Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        final int group = group(anna, "Layover", bob);
        MainActivity activity = launchAs(anna);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(editGroup(activity, group, "Layover"), R.id.group_picture);
        pickImage(activity, jpeg("group.jpg"));
        // Polls, because the upload and the group's picture update finish asynchronously after the
        // pick.
        await("the picture stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(anna, group).equals("Layover [Anna,Bob] picture");
            }
        });
    }

    @Test
    public void addAMember() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        befriend(bob, anna);
        befriend(dora, anna);
        int group = group(anna, "Layover", bob);
        MainActivity activity = start(anna);
        tap(editGroup(activity, group, "Layover"), R.id.add_fab);
        RecyclerView crew = (RecyclerView) awaitFragment(activity, SelectCrewFragment.class).getView().findViewById(R.id.recyclerview);
        // Tapping a contact in the crew picker adds that contact and returns to the edit screen.
        click(row(crew, "Dora Lind"));
        awaitFragment(activity, GroupChatEditFragment2.class);
        assertEquals("Layover [Anna,Bob,Dora]", stored(anna, group));
    }

    @Test
    public void removeAMember() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        int group = group(anna, "Layover", bob, dora);
        MainActivity activity = start(anna);
        RecyclerView members = (RecyclerView) editGroup(activity, group, "Layover").getView().findViewById(R.id.group_list);
        // The user's own row, labelled "Me", hides its remove button.
        assertEquals(View.GONE, row(members, "Me").findViewById(R.id.remove_button).getVisibility());
        click(row(members, "Bob Stein").findViewById(R.id.remove_button));
        InboxJobsTest.awaitSnackbar(activity.getString(R.string.user_removed));
        assertEquals("Layover [Anna,Dora]", stored(anna, group));
    }

    @Test
    public void deleteAGroupChat() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        int group = group(anna, "Layover", bob);
        MainActivity activity = launchAs(anna);
        editGroup(activity, group, "Layover");
        // On the edit screen the action bar image button deletes the group, after which stored
        // reports "gone" for the other member.
        click(activity.findViewById(R.id.actionbarImageButton));
        awaitLeft(activity, GroupChatEditFragment2.class);
        assertEquals("gone", stored(bob, group));
    }

    @Test
    public void groupChatInfoShowsNamePictureAndMembers() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        // The group is created by another peer with an uploaded picture (ticketId), so the app's
        // user is a member but not the creator.
        int group = (Integer) bob.call("addGroupChat", "userIds", new org.json.JSONArray().put(anna.id).put(dora.id), "name", "Crew night",
                "ticketId", upload(bob, jpeg("night.jpg")));
        MainActivity activity = launchAs(anna);
        View screen = open(activity, GroupChatInfoFragment.newInstance(group), GroupChatInfoFragment.class).getView();
        RecyclerView members = (RecyclerView) screen.findViewById(R.id.group_list);
        row(members, "Dora Lind");
        assertEquals("Crew night", text(screen, R.id.hfgroupchatname));
        assertEquals("[Bob Stein, Me, Dora Lind]", names(members));
        click(screen.findViewById(R.id.group_picture));
        Intent image = shadowOf(activity).getNextStartedActivity();
        // The picture tap starts an activity whose "uri" extra is the picture's server-relative
        // path under /media/.
        assertTrue(image.getStringExtra("uri").startsWith("/media/"));
        click(row(members, "Dora Lind"));
        assertEquals(dora.id, awaitFragment(activity, ProfileFragment.class).getArguments().getInt("userId"));
    }

    @Test
    public void leaveAGroupChatFromItsInfo() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        int group = say(bob, group(bob, "Crew night", anna), "Pizza");
        MainActivity activity = launchAs(anna);
        open(activity, ChatFragment.newInstance(-1, -1, group), ChatFragment.class);
        messages(activity, 1);
        clickChatHeader(activity, "Crew night");
        tap(awaitFragment(activity, GroupChatInfoFragment.class), R.id.fab);
        // Confirms the leave dialog. The app then returns to CockpitFragment, and the remaining
        // member sees the group with only themself.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitFragment(activity, hamburg.appbase.layover.fragments.CockpitFragment.class);
        assertEquals("Crew night [Bob] standard:Pizza", stored(bob, group));
    }

    @Test
    public void inputChecksEmptyTextNoNameNoMemberAndAlreadyAMember() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        befriend(bob, anna);
        int chat = startChat(bob, anna, "Hi Anna");
        int group = group(anna, "Layover", bob);
        MainActivity activity = start(anna);
        View screen = open(activity, ChatFragment.newInstance(-1, bob.id, chat), ChatFragment.class).getView();
        messages(activity, 1);
        type(screen, R.id.message_input, "  ");
        click(screen.findViewById(R.id.message_send));
        // Whitespace-only text is not sent: the input keeps its text and the send loader stays
        // hidden.
        assertEquals("  ", text(screen, R.id.message_input));
        assertEquals(View.GONE, screen.findViewById(R.id.sendLoader).getVisibility());

        screen = open(activity, GroupChatEditFragment.newInstance(), GroupChatEditFragment.class).getView();
        row((RecyclerView) screen.findViewById(R.id.group_list), "Bob Stein");
        // Saving a new group without a name gives no_title. With a name but no picked member it
        // gives no_user_selected.
        click(screen.findViewById(R.id.save));
        InboxJobsTest.awaitSnackbar(activity.getString(R.string.no_title));
        type(screen, R.id.hfgroupchatname, "Layover crew");
        click(screen.findViewById(R.id.save));
        InboxJobsTest.awaitSnackbar(activity.getString(R.string.no_user_selected));

        tap(editGroup(activity, group, "Layover"), R.id.add_fab);
        click(row((RecyclerView) awaitFragment(activity, SelectCrewFragment.class).getView().findViewById(R.id.recyclerview), "Bob Stein"));
        // Picking someone who is already a member shows user_already_part_of_group and leaves the
        // members unchanged.
        InboxJobsTest.awaitSnackbar(activity.getString(R.string.user_already_part_of_group));
        // The private chat still holds its single message, which confirms the blank text never
        // reached the server.
        assertEquals(1, conversation(anna, chat, "messages", "length").optJSONObject("messages").optInt("length"));
        assertEquals("Layover [Anna,Bob]", stored(anna, group));
    }

    @Test
    public void groupChangesAfterTheGroupIsGoneShowAnError() {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Stein");
        Peer dora = new Peer("Dora", "Lind");
        befriend(dora, anna);
        int own = group(anna, "Layover", bob);
        int bobs = group(bob, "Crew night", anna);
        MainActivity activity = start(anna);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View info = open(activity, GroupChatInfoFragment.newInstance(bobs), GroupChatInfoFragment.class).getView();
        row((RecyclerView) info.findViewById(R.id.group_list), "Bob Stein");
        // The group is deleted on the server while its info screen is still open. Leaving it then
        // fails and shows the first error snackbar.
        bob.call("deleteGroupChat", "conversationId", bobs);
        click(info.findViewById(R.id.fab));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSnackbars(activity, 1);

        View edit = editGroup(activity, own, "Layover").getView();
        // The user's own group is deleted behind the open edit screen. Each following action
        // (remove, save, picture, add member, send) should add exactly one more error snackbar.
        anna.call("deleteGroupChat", "conversationId", own);
        click(row((RecyclerView) edit.findViewById(R.id.group_list), "Bob Stein").findViewById(R.id.remove_button));
        awaitSnackbars(activity, 2);
        click(edit.findViewById(R.id.save));
        awaitSnackbars(activity, 3);
        click(edit.findViewById(R.id.group_picture));
        pickImage(activity, jpeg("late.jpg"));
        awaitSnackbars(activity, 4);
        click(edit.findViewById(R.id.add_fab));
        click(row((RecyclerView) awaitFragment(activity, SelectCrewFragment.class).getView().findViewById(R.id.recyclerview), "Dora Lind"));
        awaitSnackbars(activity, 5);
        View chat = open(activity, ChatFragment.newInstance(-1, -1, own), ChatFragment.class).getView();
        type(chat, R.id.message_input, "Still there?");
        click(chat.findViewById(R.id.message_send));
        awaitSnackbars(activity, 6);
        // A failed send leaves the text in the input, so nothing typed is lost.
        assertEquals("Still there?", text(chat, R.id.message_input));
    }
}
