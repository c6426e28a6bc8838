package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.auth.CredentialAuthProvider;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The data client, sign-in and upload as SessionManager joins them, against the replacement server. */
public class ClientServerTest extends LayoverTestBase {

    private CredentialAuthProvider provider() {
        SessionManager.instance.connection.connect();
        return SessionManager.instance.repository.getDefaultProvider();
    }

    @Test
    public void registerThenLogInAndLogInAgainWithTheStoredLogin() throws Exception {
        String mail = newMail("clara");
        JSONObject data = params("firstname", "Clara", "lastname", "Vogt", "mail", mail);
        result(provider().register(mail, "secret-pass", data));
        int id = (Integer) result(provider().loginWithCredentials(mail, "secret-pass", null));
        assertTrue(id > 0);

        SessionManager.instance.connection.disconnect();
        SessionManager.instance.connection.connect();
        assertTrue(SessionManager.instance.repository.isLoggedIn());
        assertEquals(id, result(SessionManager.instance.repository.login(null)));
        JSONObject me = result(SessionManager.instance.connection.get(new ApiRequest("usersById", id, "firstname")));
        assertEquals("Clara", new ApiResponses(me).read("", "usersById", id, "firstname"));
    }

    @Test
    public void unknownIdentifierAndWrongPasswordGiveTheTextsTheLoginMatches() {
        Peer anna = new Peer("Anna", "Berg");
        String unknown = failure(provider().loginWithCredentials(newMail("nobody"), "password123", null));
        assertTrue(unknown, unknown.contains("authIdentifier not found"));
        String wrong = failure(provider().loginWithCredentials(anna.mail, "not-her-password", null));
        assertFalse(wrong.contains("authIdentifier not found") || wrong.contains("authIdentifier not confirmed"));
        assertFalse(SessionManager.instance.repository.isLoggedIn());
    }

    @Test
    public void aSubscriptionDeliversAgainWhenAnotherSessionChangesItsData() {
        final Peer anna = new Peer("Anna", "Berg");
        Peer ben = new Peer("Ben", "Kurz");
        storeLogin(anna);
        final List<Integer> counts = new CopyOnWriteArrayList<>();
        ApiClient.Disposable subscription = SessionManager.instance.connection.subscribe(new QueryListener() {
            @Override
            public void onResult(ApiResponses responses) {
                counts.add(responses.read(-1, "usersById", anna.id, "unreadInboxCount"));
            }

            @Override
            public void onError(Exception e) {
            }
        }, new ApiRequest("usersById", anna.id, "unreadInboxCount"));
        awaitCount(counts, 1);
        assertEquals(0, (int) counts.get(0));

        ben.call("addFriendRequest", "receiverId", anna.id);
        awaitCount(counts, 2);
        assertEquals(1, (int) counts.get(1));

        subscription.dispose();
        Peer carl = new Peer("Carl", "Hahn");
        carl.call("addFriendRequest", "receiverId", anna.id);
        idle(1500);     // a quiet moment
        assertEquals(2, counts.size());
    }

    @Test
    public void anUploadGivesATicketThatBecomesAServedPicture() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        storeLogin(anna);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String ticket = result(SessionManager.instance.httpClient.upload(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file), SessionManager.instance.connection.uploadUrl, 1000, "photo.png"));
        assertFalse(ticket.isEmpty());

        result(SessionManager.instance.connection.request(new ApiRequest("updateUserPicture"), params("ticketId", ticket)));
        JSONObject graph = result(SessionManager.instance.connection.get(
                new ApiRequest("usersById", anna.id, "picture", "size", "original")));
        String path = new ApiResponses(graph).read("", "usersById", anna.id, "picture", "size", "original");
        try (InputStream in = new URL(ApiClient.resolveUrl("https://media.example" + path)).openStream()) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            assertEquals(0xff, head[0] & 0xff);
            assertEquals(0xd8, head[1] & 0xff);
        }
    }

    private static void awaitCount(final List<Integer> counts, final int size) {
        await(size + " deliveries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return counts.size() >= size;
            }
        });
    }
}
