/*
 * Drives the Settings screen end to end: each test starts the app signed in as a fresh peer, opens
 * Settings from the Cockpit tab and checks three things. These are what the screen shows, what
 * SessionManager stores, and what the stub server's store or the Robolectric shadows record.
 * Feedback goes through a dialog filled by sendFeedback, and the server reply shows up as a
 * snackbar. The server is shared by every test, so reads of its store take the store's lock and
 * look only at entries added after the test began.
 */
package hamburg.appbase.layover;

import static hamburg.appbase.layover.SignInJobsTest.dialogMessage;
import static hamburg.appbase.layover.SignInJobsTest.serverSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.SettingsFragment;
import hamburg.appbase.layover.fragments.WelcomeFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.services.LocationBackgroundService;
import hamburg.appbase.layover.views.HeadlinedEditTextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The Settings screen, through MainActivity. */
public class SettingsJobsTest extends LayoverTestBase {

    @Test
    public void settingsShowsTheVersion() {
        // The version line must read exactly this text, the same version the feedback test expects
        // the server to record.
        SettingsFragment settings = openSettings(launchAs(new Peer("Olga", "Paul")));
        assertEquals("Version 3.1.5", text(settings, R.id.version));
    }

    @Test
    public void foregroundGpsSwitchIsStoredAndReadBack() {
        MainActivity activity = launchAs(new Peer("Pia", "Quast"));
        SettingsFragment settings = openSettings(activity);
        // The foreground switch starts checked; one tap must uncheck it and write false to
        // SessionManager right away, before the screen is left.
        assertTrue(((Switch) settings.getView().findViewById(R.id.share_gps_foreground)).isChecked());
        tap(settings, R.id.share_gps_foreground);
        assertFalse(SessionManager.instance.isUseGpsForeground());
        // Back leads to the Cockpit, and the action bar button builds a new SettingsFragment, so
        // the unchecked switch at the end can only come from the stored setting.
        activity.onBackPressed();
        awaitFragment(activity, CockpitFragment.class);
        click(activity.findViewById(R.id.actionbarImageButton));
        settings = awaitFragment(activity, SettingsFragment.class);
        assertFalse(((Switch) settings.getView().findViewById(R.id.share_gps_foreground)).isChecked());
    }

    @Test
    public void backgroundSwitchStopsAndStartsTheLocationService() {
        SettingsFragment settings = openSettings(launchAs(new Peer("Rolf", "Sand")));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clears services started during launch, so the started-service check after the second tap
        // sees the start caused by that tap.
        app.clearStartedServices();
        // Each tap toggles the switch: the first turns background sharing off and must stop
        // LocationBackgroundService, and the second turns it back on and must start it again.
        tap(settings, R.id.share_gps_background);
        assertFalse(SessionManager.instance.isUseGpsBackground());
        assertEquals(LocationBackgroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        tap(settings, R.id.share_gps_background);
        assertTrue(SessionManager.instance.isUseGpsBackground());
        assertEquals(LocationBackgroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void termsUnrollInsideSettings() {
        SettingsFragment settings = openSettings(launchAs(new Peer("Sara", "Tell")));
        // The terms unroll inside the Settings view rather than on a new fragment: the web view
        // becomes visible, loads the terms link and hides the logout button.
        tap(settings, R.id.terms_and_conditions);
        WebView web = (WebView) settings.getView().findViewById(R.id.webview_terms_and_conditions);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(settings.getString(R.string.legal_terms_link), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, settings.getView().findViewById(R.id.logout).getVisibility());
    }

    @Test
    public void sendFeedback() {
        Peer tom = new Peer("Tom", "Ulm");
        MainActivity activity = launchAs(tom);
        sendFeedback(openSettings(activity), "Great app");
        awaitSnackbar(activity, activity.getString(R.string.feedback_snackbar));
        // Holds the store's lock while reading, so the feedback list is not read while another
        // lock holder changes it.
        synchronized (server.store()) {
            // The newest entry is taken because the shared server may already hold feedback from
            // other tests.
            JSONObject stored = server.store().feedback.get(server.store().feedback.size() - 1);
            assertEquals("Great app", stored.optString("message"));
            assertEquals("3.1.5", stored.optString("appVersion"));
            assertEquals(tom.id, stored.optInt("userId"));
        }
    }

    @Test
    public void feedbackChecksAndServerError() {
        MainActivity activity = launchAs(new Peer("Uwe", "Voss"));
        SettingsFragment settings = openSettings(activity);
        // Counted before sending, so the size check after the empty message shows that nothing
        // reached the server.
        int stored = server.store().feedback.size();
        sendFeedback(settings, "");
        awaitSnackbar(activity, activity.getString(R.string.empty_message));
        assertEquals(stored, server.store().feedback.size());

        final String session = SessionManager.instance.connection.sessionId;
        server.sessions().all().remove(serverSession(session));     // the server forgot the session
        // With its session gone the request fails, and the app must answer with unknown_error.
        sendFeedback(settings, "Lost?");
        awaitSnackbar(activity, activity.getString(R.string.unknown_error));
    }

    @Test
    public void logOutRemovesRouteAndLoginAndShowsWelcome() {
        Peer vera = new Peer("Vera", "Wolf");
        MainActivity activity = launchAs(vera);
        // The push route is registered under this token; after logout the server must no longer
        // hold a route for it.
        final String token = runTokenService();
        final String session = SessionManager.instance.connection.sessionId;
        tap(openSettings(activity), R.id.logout);
        // Logout finishes this activity and clears the stored login at once, while the route
        // removal and session close reach the server later, hence the await.
        assertTrue(activity.isFinishing());
        assertFalse(SessionManager.instance.authManager.isLoggedIn());
        await("the route removed and the session closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.store()) {
                    return !server.store().pushRoutes.containsKey(token) && serverSession(session) == null;
                }
            }
        });
        // Logout starts a new MainActivity; building it from that intent shows where the app
        // restarts: on Welcome, where Back asks before exiting.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        awaitFragment(next, WelcomeFragment.class);
        next.onBackPressed();
        assertEquals(next.getString(R.string.exit_dialog_message), dialogMessage());
    }

    // ---- helpers

    /** From Home through the Cockpit tab's settings icon. */
    private static SettingsFragment openSettings(MainActivity activity) {
        // Taps the feed tile on Home to reach the Cockpit, whose action bar button opens Settings.
        tapHome(activity, R.id.feed, CockpitFragment.class);
        click(activity.findViewById(R.id.actionbarImageButton));
        return awaitFragment(activity, SettingsFragment.class);
    }

    /**
     * Taps the feedback entry, fills the dialog's input with the message (an empty message is
     * allowed) and confirms with the positive button; the caller waits for the resulting snackbar.
     */
    private static void sendFeedback(SettingsFragment settings, String message) {
        tap(settings, R.id.settings_feedback);
        ((HeadlinedEditTextView) awaitDialog().findViewById(R.id.feedbackInput)).setTextContent(message);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
