/*
 * Drives MainActivity under Robolectric against the stub server for the jobs before and around
 * sign-in. These cover the session lifecycle, stored login, login and registration with their
 * error snackbars, password reset, airline domain requests, Home navigation, shared links and
 * permission requests. Most tests start from launch or launchAs, reach a screen through openLogin
 * or openRegister, fill fields with type, tap, then wait for the app's asynchronous reply with
 * awaitFragment or awaitSnackbar. Server state is read inside synchronized blocks on the store.
 * serverSession and dialogMessage are also used by the settings tests.
 */
package hamburg.appbase.layover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.text.InputType;
import android.webkit.WebView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.AviatorsFragment;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.CrewFragment;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.fragments.InboxFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.NavigatorFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.fragments.SettingsFragment;
import hamburg.appbase.layover.fragments.DomainRequestFragment;
import hamburg.appbase.layover.fragments.LegalTermsFragment;
import hamburg.appbase.layover.fragments.PasswordResetFragment;
import hamburg.appbase.layover.fragments.ProfileEditFragment;
import hamburg.appbase.layover.fragments.HomeFragment;
import hamburg.appbase.layover.fragments.LoginFragment;
import hamburg.appbase.layover.fragments.RegisterFragment;
import hamburg.appbase.layover.fragments.WelcomeFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.services.LocationBackgroundService;
import hamburg.appbase.lib.auth.PrefsStore;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.RequestOptions;

import hamburg.appbase.stubserver.Sessions;
import hamburg.appbase.stubserver.Store;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.jdeferred.Promise;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Start, sign-in, registration, Home, links and permissions, through MainActivity. */
public class SignInJobsTest extends LayoverTestBase {

    @Test
    public void connectionFollowsTheForeground() {
        Peer anna = new Peer("Anna", "Berg");
        launchAs(anna);
        // The session id is captured now so it can be looked up on the server after pause and
        // resume.
        String session = SessionManager.instance.connection.sessionId;
        controller.pause();                          // a screen resumes within 10 s: the session stays
        // The pause lasts 5 s, under the 10 s limit, and then 6 s more pass after resume, 11 s
        // after the pause in all; the session surviving this shows the pending disconnect was
        // cancelled, not just delayed.
        idle(5000);
        controller.resume();
        idle(6000);
        assertEquals(anna.id, serverSession(session).userId);
        controller.pause();                          // none does: closed after 10 s, a new one on resume
        await("the disconnect 10 s after the pause", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverSession(session) == null;
            }
        });
        controller.resume();
        // A request made after resume must succeed, so the app has opened a new session; the next
        // assertion checks that its id differs from the closed one.
        JSONObject read = result(SessionManager.instance.connection.get(new ApiRequest("usersById", anna.id, "firstname")));
        assertEquals("Anna", new ApiResponses(read).read("", "usersById", anna.id, "firstname"));
        assertNotEquals(session, SessionManager.instance.connection.sessionId);
    }

    @Test
    public void storedLoginShowsHomeWithCockpitBehind() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        assertEquals(anna.id, SessionManager.instance.getUserId());
        // Home opens fullscreen over the Cockpit; closing it must reveal the Cockpit.
        activity.closeFullscreen();
        awaitFragment(activity, CockpitFragment.class);
    }

    @Test
    public void failedStoredLoginIsWipedAndWelcomeShows() {
        Peer ben = new Peer("Ben", "Cole");
        storeLogin(ben);
        synchronized (server.store()) {
            // Changing the hash on the server makes the stored login fail on the next start.
            server.store().users.get(ben.id).authHash = "changed on another device";
        }
        MainActivity activity = launch();
        awaitFragment(activity, WelcomeFragment.class);
        // The failed login must also be removed from the device, not only lead to Welcome.
        assertFalse(SessionManager.instance.authManager.isLoggedIn());
    }

    @Test
    public void welcomeLeadsToLoginAndRegister() {
        MainActivity activity = launch();
        tap(awaitFragment(activity, WelcomeFragment.class), R.id.login);
        awaitFragment(activity, LoginFragment.class);
        activity.onBackPressed();
        tap(awaitFragment(activity, WelcomeFragment.class), R.id.register);
        awaitFragment(activity, RegisterFragment.class);
    }

    @Test
    public void logInWithMailAndPassword() {
        Peer cleo = new Peer("Cleo", "Diaz");
        MainActivity activity = openLogin();
        LoginFragment login = awaitFragment(activity, LoginFragment.class);
        // The mail is upper-cased and padded with spaces; the login must still succeed, so the app
        // trims the mail and matches it regardless of case.
        type(login, R.id.username, "  " + cleo.mail.toUpperCase() + " ");
        type(login, R.id.password, cleo.password);
        // The password field must use text input with the password variation, which masks the
        // typed characters.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) login.getView().findViewById(R.id.password).findViewById(R.id.text)).getInputType());
        tap(login, R.id.login);
        awaitFragment(activity, HomeFragment.class);
        assertEquals(cleo.id, SessionManager.instance.getUserId());
        assertTrue(SessionManager.instance.authManager.isLoggedIn());
    }

    @Test
    public void loginChecks() {
        Peer dan = new Peer("Dan", "Eck");
        MainActivity activity = openLogin();
        String unconfirmed = newMail("unconfirmed");
        // Creates an account that never confirmed its mail, with auth turned off because no one is
        // signed in yet.
        result(SessionManager.instance.connection.request(new ApiRequest("registerWithValidation"),
                params("authIdentifier", unconfirmed, "passwordCrypt", "x"), RequestOptions.create().setAuthRequired(false)));
        LoginFragment login = awaitFragment(activity, LoginFragment.class);
        // The cases run in this order on the same screen: a mail without @, an unknown address,
        // the unconfirmed account, then a wrong password; each must produce its own snackbar.
        assertLoginSays(activity, login, "dan.example", "x", R.string.error_mail_invalid);
        assertLoginSays(activity, login, newMail("nobody"), "x", R.string.login_not_found);
        assertLoginSays(activity, login, unconfirmed, "x", R.string.mail_not_confirmed);
        assertLoginSays(activity, login, dan.mail, "wrong", R.string.wrong_password);
        // -1 is the user id while nobody is signed in, so no failed attempt may have signed anyone
        // in.
        assertEquals(-1, SessionManager.instance.getUserId());
    }

    /**
     * Types both fields over whatever the previous attempt left, taps login and waits for the
     * given message.
     */
    private void assertLoginSays(MainActivity activity, LoginFragment login, String mail, String password, int message) {
        type(login, R.id.username, mail);
        type(login, R.id.password, password);
        tap(login, R.id.login);
        awaitSnackbar(activity, activity.getString(message));
    }

    @Test
    public void resetPasswordFromLogin() {
        Peer emma = new Peer("Emma", "Falk");
        MainActivity activity = openLogin();
        LoginFragment login = awaitFragment(activity, LoginFragment.class);
        type(login, R.id.username, emma.mail);
        tap(login, R.id.forgot_password);
        PasswordResetFragment reset = awaitFragment(activity, PasswordResetFragment.class);
        // The mail typed on the login screen must be carried over into the reset field.
        assertEquals(emma.mail, text(reset, R.id.username_or_mail));
        tap(reset, R.id.send);
        awaitSnackbar(activity, activity.getString(R.string.pw_reset_info).replace("XXX", emma.mail));
        awaitFragment(activity, LoginFragment.class);
        // Exactly one reset mail of kind pwreset must be in the outbox; a second send would fail
        // this check.
        assertEquals(1, outbox(emma.mail, "pwreset"));
    }

    @Test
    public void changePasswordFromProfileEditor() {
        Peer finn = new Peer("Finn", "Gold");
        MainActivity activity = launchAs(finn);
        activity.closeFullscreen();
        activity.showFragment(ProfileEditFragment.newInstance(finn.id));
        tap(awaitFragment(activity, ProfileEditFragment.class), R.id.change_password);
        awaitFragment(activity, PasswordResetFragment.class);
    }

    @Test
    public void passwordResetChecks() {
        MainActivity activity = openLogin();
        tap(awaitFragment(activity, LoginFragment.class), R.id.forgot_password);
        PasswordResetFragment reset = awaitFragment(activity, PasswordResetFragment.class);
        // An empty field and a value without @ both get enter_mail; only a well-formed address
        // reaches the server.
        type(reset, R.id.username_or_mail, "");
        tap(reset, R.id.send);
        awaitSnackbar(activity, activity.getString(R.string.enter_mail));
        type(reset, R.id.username_or_mail, "nobody.example");
        tap(reset, R.id.send);
        awaitSnackbar(activity, activity.getString(R.string.enter_mail));
        String nobody = newMail("nobody");
        type(reset, R.id.username_or_mail, nobody);
        tap(reset, R.id.send);
        // The not-found message has XXX replaced by the address, and the screen stays on the reset
        // form.
        awaitSnackbar(activity, activity.getString(R.string.pw_reset_not_found).replace("XXX", nobody));
        awaitFragment(activity, PasswordResetFragment.class);
    }

    @Test
    public void registerAndStartOnHome() throws Exception {
        MainActivity activity = openRegister();
        String mail = newMail("gina");
        // The mail is padded and upper-cased; storedLogin must still return the mail as newMail
        // produced it, so registration trims it and restores its case.
        fillRegistration(activity, "Gina", "Hahn", " " + mail.toUpperCase() + " ", "secret123", "secret123");
        tap(awaitFragment(activity, RegisterFragment.class), R.id.register);
        // Registration shows a confirmation dialog, which must be accepted before Home opens.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitFragment(activity, HomeFragment.class);
        assertEquals(mail, storedLogin());
        synchronized (server.store()) {
            // The server looks the user up by the mail the app sent, inside the store's lock.
            Store.User gina = server.store().userByIdent(mail);
            assertEquals(gina.id, SessionManager.instance.getUserId());
            assertEquals("Gina Hahn", gina.fullName());
            assertEquals(1, gina.airlineId);
        }
    }

    @Test
    public void registrationChecks() {
        Peer hans = new Peer("Hans", "Ivers");
        MainActivity activity = openRegister();
        // The checks run in this order: an empty last name, a 6-character password (9 characters
        // pass), different confirmation, a mail ending in @, and the mail of an existing peer.
        assertRegistrationSays(activity, "Ida", "", newMail("ida"), "secret123", "secret123", R.string.error_empty_fields);
        assertRegistrationSays(activity, "Ida", "Jung", newMail("ida"), "secret", "secret", R.string.password_min);
        assertRegistrationSays(activity, "Ida", "Jung", newMail("ida"), "secret123", "secret124", R.string.error_password_missmatch);
        assertRegistrationSays(activity, "Ida", "Jung", "ida@", "secret123", "secret123", R.string.error_mail_invalid);
        assertRegistrationSays(activity, "Ida", "Jung", hans.mail, "secret123", "secret123", R.string.registration_error_user_exists);
        // With the session removed, the registration request fails and must end in unknown_error.
        server.sessions().all().remove(serverSession(SessionManager.instance.connection.sessionId));   // the server forgot the session
        assertRegistrationSays(activity, "Ida", "Jung", newMail("ida"), "secret123", "secret123", R.string.unknown_error);
        // No failed registration may have signed anyone in.
        assertEquals(-1, SessionManager.instance.getUserId());
    }

    /**
     * Refills every field on the same RegisterFragment, taps register and waits for the given
     * message.
     */
    private void assertRegistrationSays(MainActivity activity, String first, String last, String mail, String password, String confirmation, int message) {
        fillRegistration(activity, first, last, mail, password, confirmation);
        tap(awaitFragment(activity, RegisterFragment.class), R.id.register);
        awaitSnackbar(activity, activity.getString(message));
    }

    @Test
    public void requestAnAirlineDomain() {
        MainActivity activity = openRegister();
        fillRegistration(activity, "Jan", "Kurz", "jan@blue-wing.example", "secret123", "secret123");
        tap(awaitFragment(activity, RegisterFragment.class), R.id.register);
        // A mail whose domain has no airline is not registered: the app explains this and opens
        // the domain request screen.
        awaitSnackbar(activity, activity.getString(R.string.register_airline_info));
        DomainRequestFragment request = awaitFragment(activity, DomainRequestFragment.class);
        // The domain field is prefilled with the part of the mail after @.
        assertEquals("blue-wing.example", text(request, R.id.airline_domain));
        type(request, R.id.airline_name, "Blue Wing");
        tap(request, R.id.send);
        awaitSnackbar(activity, activity.getString(R.string.domain_request_succsess));
        awaitFragment(activity, WelcomeFragment.class);
        synchronized (server.store()) {
            // The newest domain request holds the airline name, the domain and the requester's
            // full mail.
            JSONObject stored = server.store().domainRequests.get(server.store().domainRequests.size() - 1);
            assertEquals("Blue Wing", stored.optString("airline"));
            assertEquals("blue-wing.example", stored.optString("domain"));
            assertEquals("jan@blue-wing.example", stored.optString("requesterMail"));
        }
    }

    @Test
    public void domainRequestChecks() {
        MainActivity activity = openRegister();
        fillRegistration(activity, "Kai", "Lang", "kai@other-wing.example", "secret123", "secret123");
        tap(awaitFragment(activity, RegisterFragment.class), R.id.register);
        DomainRequestFragment request = awaitFragment(activity, DomainRequestFragment.class);
        // Sending with no airline name gives no_airline and stays on the screen.
        tap(request, R.id.send);
        awaitSnackbar(activity, activity.getString(R.string.no_airline));
        type(request, R.id.airline_name, "hanseatic air");
        tap(request, R.id.send);
        // The test expects request_domain_exists for this name and a return to Welcome afterwards.
        awaitSnackbar(activity, activity.getString(R.string.request_domain_exists));
        awaitFragment(activity, WelcomeFragment.class);
    }

    @Test
    public void readTheLegalTermsFromRegistration() {
        MainActivity activity = openRegister();
        // The first name is typed so that it can be checked after the round trip to the terms.
        fillRegistration(activity, "Lea", "Mohr", "", "", "");
        tap(awaitFragment(activity, RegisterFragment.class), R.id.terms_and_conditions);
        LegalTermsFragment terms = awaitFragment(activity, LegalTermsFragment.class);
        WebView web = (WebView) terms.getView().findViewById(R.id.webView);
        assertEquals(activity.getString(R.string.legal_terms_link), shadowOf(web).getLastLoadedUrl());
        tap(terms, R.id.back);
        // The registration form must keep its input across the visit to the terms screen.
        assertEquals("Lea", text(awaitFragment(activity, RegisterFragment.class), R.id.firstname));
    }

    @Test
    public void homeTilesSwitchTabsAndBackAsksBeforeClosing() {
        MainActivity activity = launchAs(new Peer("Mia", "Nord"));
        tapTileAndBack(activity, R.id.feed, R.id.cockpit, CockpitFragment.class);
        tapTileAndBack(activity, R.id.who, R.id.aviators, AviatorsFragment.class);
        tapTileAndBack(activity, R.id.to_do, R.id.navigatior, NavigatorFragment.class);
        tapTileAndBack(activity, R.id.crew, R.id.crew, CrewFragment.class);
        // The settings tile on Home opens Settings with the Cockpit behind it, so Back leads to
        // the Cockpit, then Home, then the exit dialog.
        tap(awaitFragment(activity, HomeFragment.class), R.id.settings);
        awaitFragment(activity, SettingsFragment.class);
        activity.onBackPressed();
        awaitFragment(activity, CockpitFragment.class);
        activity.onBackPressed();
        awaitFragment(activity, HomeFragment.class);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_dialog_message), dialogMessage());
        // Declining the exit dialog must keep the activity alive on Home.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        awaitFragment(activity, HomeFragment.class);
        assertFalse(activity.isFinishing());
    }

    /** The tile opens its tab; Back at the tab's root shows Home again. */
    private static void tapTileAndBack(MainActivity activity, int tile, int tab, Class<? extends Fragment> screen) {
        tap(awaitFragment(activity, HomeFragment.class), tile);
        awaitFragment(activity, screen);
        // The bottom bar must select the tab's item; for the crew tile the tile and tab ids are
        // the same.
        assertEquals(tab, ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).getSelectedItemId());
        activity.onBackPressed();
    }

    @Test
    public void sharedLinksAndMessagePushOpenTheirScreens() {
        Peer nina = new Peer("Nina", "Ott");
        int place = (Integer) nina.call("addPlace", "name", "Harbour Bar", "typeId", 1);
        int crashpad = (Integer) nina.call("addPlace", "name", "Crew Flat", "typeId", 0);
        int hangout = (Integer) nina.call("addHangout", "placeId", place, "title", "Drinks");
        storeLogin(nina);
        // The first link arrives as the starting intent and later ones through newIntent on the
        // running activity, so both paths are covered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                link("https://social.example/share/profile/" + nina.id + "/")).setup();
        MainActivity activity = controller.get();
        assertEquals(nina.id, awaitFragment(activity, ProfileFragment.class).getArguments().getInt("userId"));
        controller.newIntent(link("https://app.placeshare.example/share/place/" + place + "?from=chat"));
        assertEquals(place, awaitFragment(activity, LocationDetailFragment.class).getArguments().getInt("placeId"));
        controller.newIntent(link("https://app.service.example/share/crashpad/" + crashpad));
        assertEquals(crashpad, awaitFragment(activity, CrashpadDetailFragment.class).getArguments().getInt("crashpadId"));
        controller.newIntent(link("https://server.example/share/hangout/" + hangout + "/hangoutplaceid/" + place + "/"));
        Bundle args = awaitFragment(activity, HangoutDetailFragment.class).getArguments();
        assertEquals(hangout, args.getInt("hangoutId"));
        assertEquals(place, args.getInt("placeId"));
        // An intent with the extra type set to message, as a message push would send, must open
        // the inbox.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("type", "message"));
        awaitFragment(activity, InboxFragment.class);
    }

    @Test
    public void permissionRequestsGrantedDeniedAndRationaleDeclined() {
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The location request at launch uses request code 36, and the test answers with that
        // code.
        assertEquals(36, asked.requestCode);
        assertArrayEquals(new String[] {location}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(36, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting location must start LocationBackgroundService.
        assertEquals(LocationBackgroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Asking again for a permission that is already granted resolves the promise, so failure
        // returns null.
        assertNull(failure(activity.requestPermissions(true, location)));

        Promise<Void, Exception, Void> storage = activity.requestPermissions(false, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This storage request uses code 32; a denial rejects its promise with the message
        // Permission denied.
        assertEquals(32, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(32, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", failure(storage));

        shadowOf(activity.getApplication()).denyPermissions(location);
        // With location denied and the rationale flag set, a new request first shows the
        // permission_gps dialog; declining it rejects the promise.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        Promise<Void, Exception, Void> again = activity.requestPermissions(true, location);
        assertEquals(activity.getString(R.string.permission_gps), dialogMessage());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Permission denied", failure(again));
    }

    // ---- helpers

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Scans every server session for the id and returns null when none matches; tests treat null
     * as a closed session.
     */
    static Sessions.Session serverSession(String id) {
        for (Sessions.Session s : server.sessions().all()) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Waits for the dialog now showing and returns the text of its standard message view.
     */
    static String dialogMessage() {
        return ((TextView) awaitDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Starts the app signed out and goes from Welcome to registration; the caller waits for
     * RegisterFragment.
     */
    private static MainActivity openRegister() {
        MainActivity activity = launch();
        tap(awaitFragment(activity, WelcomeFragment.class), R.id.register);
        return activity;
    }

    /**
     * Types all five fields in order; an empty string clears a field.
     */
    private static void fillRegistration(MainActivity activity, String first, String last, String mail, String password, String confirmation) {
        RegisterFragment register = awaitFragment(activity, RegisterFragment.class);
        type(register, R.id.firstname, first);
        type(register, R.id.lastname, last);
        type(register, R.id.mail_name, mail);
        type(register, R.id.password, password);
        type(register, R.id.password_confirm, confirmation);
    }

    /** The mail of the login the app keeps for its next start. */
    private static String storedLogin() throws Exception {
        // Reads SessionManager's private store field through reflection, since the stored login is
        // not exposed otherwise.
        Field store = SessionManager.class.getDeclaredField("store");
        store.setAccessible(true);
        return ((PrefsStore) store.get(SessionManager.instance)).getString("authIdentifier");
    }

    /** How many mails of the kind the server's outbox holds for the address. */
    private static int outbox(String mail, String kind) {
        int n = 0;
        synchronized (server.store()) {
            for (JSONObject m : server.store().mailOutbox) {
                // Each outbox mail adds one only when both its recipient and its kind match; the
                // store's lock is held for the whole count.
                n += m.optString("to").equals(mail) && m.optString("kind").equals(kind) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Starts the app signed out and goes from Welcome to the login screen.
     */
    private static MainActivity openLogin() {
        MainActivity activity = launch();
        tap(awaitFragment(activity, WelcomeFragment.class), R.id.login);
        return activity;
    }
}
