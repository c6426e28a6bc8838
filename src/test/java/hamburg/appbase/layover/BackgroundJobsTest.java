/*
 * Runs the app under Robolectric against the stub server and checks four things: push-route
 * registration, push notifications, the background location service, and what starts that service.
 * Each test creates peers, launches the activity or builds app components directly, then polls
 * with await until the server's store or session list shows the expected state. Every read of
 * store fields happens inside a synchronized block on server.store(). startLocationService
 * collects the services it builds in services, so the @After method can unregister them from the
 * shared GpsHelper. The helpers at the end wrap Robolectric shadows as simple queries: next
 * started service, notifications, routes per user and session counts.
 */
package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.extras.GCMMessageService;
import hamburg.appbase.layover.extras.GCMTokenListenerService;
import hamburg.appbase.layover.fragments.InboxFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.services.LocationBackgroundService;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.auth.CredentialAuthProvider;
import hamburg.appbase.lib.auth.PrefsStore;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.stubserver.Sessions;
import hamburg.appbase.stubserver.Store;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages, background location, and its start after boot and at app start. */
public class BackgroundJobsTest extends LayoverTestBase {
    /**
     * Every LocationBackgroundService this test built, in build order. JUnit 4 makes a new test
     * instance for each test method, so the list starts empty in every test.
     */
    private final List<LocationBackgroundService> services = new ArrayList<>();

    /** GpsHelper is static: drop this test's service so the next test's gets a fresh client. */
    @After
    public void dropLocationListeners() {
        // Without this, a service from an earlier test would still be registered with
        // GpsHelper.INSTANCE and would receive the fixes simulated by later tests.
        for (LocationBackgroundService service : services) {
            GpsHelper.INSTANCE.removeListener(service);
        }
    }

    // ---- 85–87 push messages

    @Test
    public void loginRegistersPushRouteOnce() {
        Peer anna = new Peer("Anna", "Berg");
        launchAs(anna);
        String token = runTokenService();
        // routesOf returns every token the server maps to the user. Comparing it with a
        // one-element list fails if the login registered no token or an extra one.
        assertEquals(Collections.singletonList(token), routesOf(anna.id));
    }

    @Test
    public void aLoginAfterLogOutRegistersTheRouteForTheNewUser() {
        Peer anna = new Peer("Anna", "Berg");
        launchAs(anna);
        final String token = runTokenService();
        // Clearing the session logs the user out. The server should then drop the token's route.
        SessionManager.instance.clear();
        // Waiting for the removal first means the next await cannot be satisfied by the first
        // user's route, which is still keyed by the same token.
        await("the route removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return routes().get(token) == null;
            }
        });
        Peer bob = new Peer("Bob", "Kahn");
        launchAs(bob);
        await("the route of the new user", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return routes().get(token) != null;
            }
        });
        // The same device token now maps to the second user's id. The cast unboxes the Integer
        // taken from the routes map.
        assertEquals(bob.id, (int) routes().get(token));
    }

    @Test
    public void refreshedTokenIsRegistered() {
        Peer anna = new Peer("Anna", "Berg");
        launchAs(anna);
        String old = runTokenService();
        // the instance id drops its token; Play services then start the listener service
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .edit().clear().commit();
        // startCommand runs the listener service the way the system would after the token was
        // dropped. The next runTokenService call should then produce a different token.
        Robolectric.buildService(GCMTokenListenerService.class, new Intent()).create().startCommand(0, 1);
        String fresh = runTokenService();
        assertNotEquals(old, fresh);
        // The new token must be routed to the same, still logged-in user.
        assertEquals(anna.id, (int) routes().get(fresh));
    }

    @Test
    public void pushInBackgroundNotifiesAndOpensInbox() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        Peer bob = new Peer("Bob", "Kahn");
        MainActivity activity = launchAs(anna);
        String token = runTokenService();
        // pause().stop() moves the activity to the background before the message arrives. The
        // foreground test below leaves this step out and expects no notification.
        controller.pause().stop();

        // The server call creates the conversation, and the test expects a push for the token in
        // the server's pushOutbox. deliverPush throws on null if no entry for the token exists.
        bob.call("startConversationWithMessage", "receiverId", anna.id,
                "message", params("type", "standard", "text", "Hi Anna", "time", System.currentTimeMillis()));
        deliverPush(token);

        // notification() first asserts that exactly one notification was posted.
        Notification notification = notification();
        assertEquals("Bob Kahn", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi Anna", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Robolectric records the activity start fired by the pending intent instead of running
        // it, so getNextStartedActivity reads it back.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Restarting the stopped activity and handing it the tapped intent brings it back as the
        // system would. awaitFragment then checks that the inbox screen is shown.
        controller.restart().newIntent(tap).resume();
        awaitFragment(activity, InboxFragment.class);
    }

    @Test
    public void pushInForegroundShowsNoNotification() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        launchAs(anna);
        String token = runTokenService();
        new Peer("Bob", "Kahn").call("startConversationWithMessage", "receiverId", anna.id,
                "message", params("type", "standard", "text", "Hi Anna", "time", System.currentTimeMillis()));
        deliverPush(token);
        // The activity is still resumed here, so the push must produce no notification at all.
        assertEquals(0, notificationManager().getAllNotifications().size());
    }

    // ---- 88 background location

    @Test
    public void backgroundServiceSendsLatestFixUnderStoredLogin() throws Exception {
        Peer anna = new Peer("Anna", "Berg");
        storeLoginInPrefs(anna);
        final int id = anna.id;
        // storeLoginInPrefs connects and then disconnects its own client. The test waits until the
        // server counts exactly one session for the user, the same count the later await expects
        // after the service disconnects.
        await("the login's own connection closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sessionsOf(id) == 1;
            }
        });
        grantLocation();
        startLocationService();
        fix(53.55, 9.99);
        await("the fix on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.store()) {
                    Store.User u = server.store().users.get(id);
                    // lat is a boxed value, so it is checked for null first. Unboxing a null lat
                    // in the comparison would throw instead of letting the poll retry.
                    return u.lat != null && u.lat == 53.55 && u.lng == 9.99;
                }
            }
        });
        await("the service's disconnect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sessionsOf(id) == 1;
            }
        });
        // Reads back the place name the server stored for the user after receiving the
        // coordinates.
        assertEquals("Hamburg", anna.get("usersById", anna.id, ApiRequest.fields("locationName"))
                .getJSONObject("usersById").getJSONObject(String.valueOf(anna.id)).getString("locationName"));
        // once the system has destroyed the service, a fix after the update interval sends nothing
        services.get(0).onDestroy();
        // Moving the main looper's clock 7 hours ahead puts the next fix past the update interval.
        // If that fix still changes nothing, the cause is the destroyed service, not the interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
        fix(52.52, 13.40);
        idle(3000);
        synchronized (server.store()) {
            // A delta of 0 requires the exact first latitude: the second fix must not have reached
            // the server.
            assertEquals(53.55, server.store().users.get(id).lat, 0);
        }
    }

    @Test
    public void withoutStoredLoginOrPermissionNothingIsSent() {
        // no permission: no listener, so a fix reaches nothing
        startLocationService();
        // Without the fine-location permission the service registered no listener, so a simulated
        // fix would reach nothing.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // permitted, but no stored login: the fix opens no connection
        grantLocation();
        startLocationService();
        List<String> before = sessionIds();
        fix(53.55, 9.99);
        idle(1500);
        // The session ids are compared as sets, so sessions that closed in the meantime do not
        // fail the check. Only a session id that was not there before does.
        assertTrue(before.containsAll(sessionIds()));
    }

    // ---- 89, 90 starting the service

    @Test
    public void bootStartsBackgroundLocation() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle(0) runs the broadcast receivers queued on the main looper. assertStarted can then
        // read the service they started.
        idle(0);
        assertStarted(LocationBackgroundService.class);
    }

    @Test
    public void appStartStartsBackgroundLocationOnceLocationIsPermitted() {
        MainActivity activity = launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The launch only asks for the permission. Before the answer, no service has been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertStarted(LocationBackgroundService.class);
    }

    @Test
    public void disabledSettingOrDeniedPermissionStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // denied at the program's start
        MainActivity activity = launch();
        answerLocationRequest(activity, PackageManager.PERMISSION_DENIED);
        // peekNextStartedService does not consume the recorded start, so this null also holds for
        // the checks that follow.
        assertNull(shadowOf(app).peekNextStartedService());
        // turned off in the settings: neither boot nor the program's start starts it
        SessionManager.instance.setUseGpsBackground(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        grantLocation();
        launch();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    // ---- helpers

    private static Map<String, Integer> routes() {
        synchronized (server.store()) {
            // Copies the routes map while holding the store lock, so callers can iterate the copy
            // without holding the lock.
            return new HashMap<>(server.store().pushRoutes);
        }
    }

    private static List<String> routesOf(int userId) {
        List<String> tokens = new ArrayList<>();
        for (Map.Entry<String, Integer> r : routes().entrySet()) {
            // The map value is an Integer. Comparing it with the int parameter unboxes it, so ids
            // are compared by value.
            if (r.getValue() == userId) {
                tokens.add(r.getKey());
            }
        }
        return tokens;
    }

    /** Hands the newest outbox message of the token to GCMMessageService, as GCM would. */
    private static void deliverPush(String token) throws Exception {
        JSONObject push = null;
        synchronized (server.store()) {
            for (JSONObject p : server.store().pushOutbox) {
                if (p.getString("to").equals(token)) {
                    // No break: the last matching entry wins, so the newest push for the token is
                    // delivered.
                    push = p;
                }
            }
        }
        JSONObject data = push.getJSONObject("data");
        // The extras are what GCMMessageService reads: "from" is the app's configured sender id,
        // and title and body are copied from the push's data object.
        Intent intent = new Intent()
                .putExtra("from", RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId))
                .putExtra("title", data.getString("title"))
                .putExtra("body", data.getString("body"));
        Robolectric.buildService(GCMMessageService.class, intent).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification notification() {
        assertEquals(1, notificationManager().getAllNotifications().size());
        return notificationManager().getNotification(0);
    }

    private static Intent assertStarted(Class<?> service) {
        // getNextStartedService consumes the recorded start, so consecutive calls check
        // consecutive starts in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void answerLocationRequest(MainActivity activity, int grant) {
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted before the callback, so when the activity checks the real
            // permission state it agrees with the grant result passed in.
            grantLocation();
        }
        // The request code comes from LayoverApplication.getPermissionCode for fine location, so
        // the activity can match this answer to its request.
        activity.onRequestPermissionsResult(LayoverApplication.getPermissionCode(Manifest.permission.ACCESS_FINE_LOCATION),
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {grant});
        idle(0);
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void startLocationService() {
        // Builds the service through create and startCommand like a system start, and keeps the
        // instance so the test and the @After cleanup can reach it.
        services.add(Robolectric.buildService(LocationBackgroundService.class, new Intent()).create().startCommand(0, 1).get());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from the gps provider; the fused-location stand-in listens passively and hands it on. */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current wall-clock time and elapsed-realtime time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
    }

    /** The login as LoginFragment stores it, in the "LAYOVER" prefs of this test's application. */
    private static void storeLoginInPrefs(Peer peer) {
        final PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication().getSharedPreferences("LAYOVER", Context.MODE_PRIVATE));
        // A separate client and auth provider share the same prefs store, so the credential login
        // writes the stored login that LocationBackgroundService later reads.
        ApiClient client = new ApiClient("https://api.service.example", prefs);
        CredentialAuthProvider provider = new CredentialAuthProvider(prefs, false);
        provider.setApiClient(client);
        provider.setStore(prefs);
        client.connect();
        // result waits for the login's outcome. Only after that does disconnect close this
        // client's session, which the calling test then waits for.
        result(provider.loginWithCredentials(peer.mail, peer.password, null));
        client.disconnect();
    }

    private static List<String> sessionIds() {
        List<String> ids = new ArrayList<>();
        for (Sessions.Session s : server.sessions().all()) {
            ids.add(s.id);
        }
        return ids;
    }

    /**
     * Counts the server's sessions whose userId is this user, whether or not a client is still
     * attached.
     */
    private static int sessionsOf(int userId) {
        int n = 0;
        for (Sessions.Session s : server.sessions().all()) {
            if (s.userId == userId) {
                n++;
            }
        }
        return n;
    }
}
