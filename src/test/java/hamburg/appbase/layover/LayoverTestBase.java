package hamburg.appbase.layover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.AuthProvider;
import hamburg.appbase.lib.auth.CredentialAuthProvider;
import hamburg.appbase.lib.auth.PrefsStore;
import hamburg.appbase.lib.androidutilities.RootContainerFragment;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.stubserver.ReplacementServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the replacement server once per test JVM (surefire forks one per class) and points the
 * app at it; runs the app's main looper while waiting for its asynchronous work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LayoverTestBase {
    protected static ReplacementServer server;
    private static final AtomicInteger mails = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ReplacementServer.start(0);
            System.setProperty("layover.server", server.baseUrl());
        }
    }

    /** The session lives in static fields: each test starts logged out, as after a log out. */
    @Before
    public void loggedOut() {
        SessionManager.instance.repository.logout();
        SessionManager.instance.setUserId(-1);
        SessionManager.instance.connection.disconnect();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a promise that settles on the main thread; a rejection fails with its text. */
    public static <D> D result(Promise<D, Exception, ?> promise) {
        final AtomicReference<Object[]> outcome = new AtomicReference<>();
        promise.done(new DoneCallback<D>() {
            @Override
            public void onDone(D result) {
                outcome.set(new Object[] {result, null});
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                outcome.set(new Object[] {null, e});
            }
        });
        await("a promise", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.get() != null;
            }
        });
        if (outcome.get()[1] != null) {
            throw new AssertionError(((Exception) outcome.get()[1]).getMessage());
        }
        @SuppressWarnings("unchecked") D d = (D) outcome.get()[0];
        return d;
    }

    /** The text of a promise's rejection, or null when it resolves. */
    public static String failure(Promise<?, Exception, ?> promise) {
        try {
            result(promise);
            return null;
        } catch (AssertionError e) {
            return e.getMessage();
        }
    }

    public static String newMail(String name) {
        return name + mails.incrementAndGet() + "-" + System.nanoTime() % 100000 + "@hanseatic-air.example";
    }

    /**
     * Another user of the server, through the app's own client library (its own connection and
     * store, as LocationBackgroundService builds them).
     */
    public static class Peer {
        public final String mail;
        public final String password = "password123";
        public final ApiClient client;
        public final AuthManager auth;
        public int id;

        public Peer(String first, String last) {
            mail = newMail(first.toLowerCase());
            Context context = RuntimeEnvironment.getApplication();
            final PrefsStore store = new PrefsStore(context.getSharedPreferences("peer-" + mail, Context.MODE_PRIVATE));
            client = new ApiClient("https://api.service.example", store);
            auth = new AuthManager(client, store, new ArrayList<AuthProvider>() {{
                add(new CredentialAuthProvider(store, false));
            }});
            client.connect();
            JSONObject data = new JSONObject();
            try {
                data.put("firstname", first);
                data.put("lastname", last);
                data.put("mail", mail);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            result(auth.getDefaultProvider().register(mail, password, data));
            id = (Integer) result(auth.getDefaultProvider().loginWithCredentials(mail, password, null));
        }

        public Object call(String function, Object... keysAndValues) {
            return result(client.request(new ApiRequest(function), params(keysAndValues)));
        }

        public JSONObject get(Object... path) {
            return result(client.get(new ApiRequest(path)));
        }
    }

    public static JSONObject params(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /** Stores the peer's login in the app, as LoginFragment does, so the app starts logged in. */
    public static void storeLogin(Peer peer) {
        SessionManager.instance.connection.connect();
        result(SessionManager.instance.repository.getDefaultProvider().loginWithCredentials(peer.mail, peer.password, null));
    }

    /** Launches the program as its host does and waits until its first screen is up. */
    public static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        await("the first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getCurrentFragment() != null;
            }
        });
        return activity;
    }

    /** Launches with the peer's stored login and waits for Home. */
    public static MainActivity launchAs(Peer peer) {
        storeLogin(peer);
        final MainActivity activity = launch();
        awaitFragment(activity, hamburg.appbase.layover.fragments.HomeFragment.class);
        return activity;
    }

    /** The screen the user sees: the fullscreen fragment, or the top fragment of the shown tab. */
    public static Fragment shown(MainActivity activity) {
        if (activity.isFullscreen()) {
            return activity.getCurrentFragment();
        }
        for (Fragment root : activity.getSupportFragmentManager().getFragments()) {
            if (root instanceof RootContainerFragment && !root.isHidden()) {
                return root.getChildFragmentManager().findFragmentById(hamburg.appbase.lib.androidutilities.R.id.rootContent);
            }
        }
        return null;
    }

    public static <F extends Fragment> F awaitFragment(final MainActivity activity, final Class<F> type) {
        await(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = shown(activity);
                return f != null && type.isInstance(f) && f.getView() != null;
            }
        });
        return type.cast(shown(activity));
    }

    /**
     * Waits for a snackbar with the text, then lets its time run out. The support library holds a
     * bar that waits behind another one only weakly (a collection can drop it), so a test shows
     * the next one only after this one is gone.
     */
    public static void awaitSnackbar(final Activity activity, final String text) {
        await("snackbar " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbarShows(activity.getWindow().getDecorView(), text);
            }
        });
        snackbarGone();
    }

    public static void snackbarGone() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static boolean snackbarShows(View view, String text) {
        if (view.getId() == android.support.design.R.id.snackbar_text && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (snackbarShows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
