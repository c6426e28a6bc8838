package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.extras.GCMTokenService;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.AuthProvider;
import hamburg.appbase.lib.auth.CredentialAuthProvider;
import hamburg.appbase.lib.auth.PrefsStore;
import hamburg.appbase.lib.androidutilities.RootContainerFragment;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.upload.FileUploader;
import hamburg.appbase.stubserver.ReplacementServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowDialog;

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
        SessionManager.instance.authManager.logout();
        SessionManager.instance.setUserId(-1);
        SessionManager.instance.connection.disconnect();
    }

    /**
     * The support library's snackbar queue is process-wide too: a bar still current when the last
     * test ended never times out, and a new bar waiting behind it can be collected unseen.
     */
    @Before
    public void noSnackbarLeft() throws Exception {
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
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
            JSONObject data = params("firstname", first, "lastname", last, "mail", mail);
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
        result(SessionManager.instance.authManager.getDefaultProvider().loginWithCredentials(peer.mail, peer.password, null));
    }

    /** The lifecycle of the activity launched last. */
    public static ActivityController<MainActivity> controller;

    /** Launches the program as its host does and waits until its first screen is up. */
    public static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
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

    public static void tap(Fragment screen, int id) {
        click(screen.getView().findViewById(id));
    }

    /** Opens the screen's FAB menu and taps the item. */
    public static void tapFab(Fragment screen, int item) {
        tap(screen, R.id.fab_main);
        tap(screen, item);
    }

    /** Taps a tile of Home and waits for the screen it opens. */
    public static <F extends Fragment> F tapHome(MainActivity activity, int tile, Class<F> screen) {
        tap(shown(activity), tile);
        return awaitFragment(activity, screen);
    }

    /** A tab of the bottom bar. */
    public static <F extends Fragment> F tab(MainActivity activity, int id, Class<F> screen) {
        click(activity.findViewById(R.id.bottomBar).findViewById(id));
        return awaitFragment(activity, screen);
    }

    public static void type(Fragment screen, int id, String text) {
        type(screen.getView(), id, text);
    }

    /** Types into a headlined field or a plain EditText. */
    public static void type(View parent, int id, String text) {
        View field = parent.findViewById(id);
        if (field instanceof TextContentHolder) {
            ((TextContentHolder) field).setTextContent(text);
        } else {
            ((EditText) field).setText(text);
        }
    }

    public static String text(Fragment screen, int id) {
        return text(screen.getView(), id);
    }

    /** The text a field or label shows. */
    public static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextContentHolder ? ((TextContentHolder) view).getTextContent() : ((TextView) view).getText().toString();
    }

    public static void awaitText(final Fragment screen, final int id, final String text) {
        await(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(screen, id));
            }
        });
    }

    /** The action bar's title. */
    public static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.actionbarTitle)).getText().toString();
    }

    /** Waits for the action bar's title; a profile puts the user's name there once it has loaded. */
    public static void awaitTitle(final MainActivity activity, final String text) {
        await("title " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(title(activity));
            }
        });
    }

    /** The texts of the shown TextViews under the view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    public static void awaitText(final View v, final String text) {
        await("text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(v).contains(text);
            }
        });
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view holding the shown text (a list row, a label). */
    public static void clickText(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        click(v);
    }

    /** The screen's list once it shows n rows. */
    public static RecyclerView awaitList(Fragment screen, final int n) {
        final RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.recyclerview);
        await(n + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == n;
            }
        });
        return list;
    }

    /** The row that shows the name, once it is there. */
    public static View row(final RecyclerView list, final String name) {
        await("row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOrNull(list, name) != null;
            }
        });
        return rowOrNull(list, name);
    }

    private static View rowOrNull(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.profile_name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The names in the list's rows, top to bottom. */
    public static String names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.profile_name));
        }
        return names.toString();
    }

    public static Dialog awaitDialog() {
        await("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button of the dialog shown. */
    public static void answerDialog(int which) {
        Dialog dialog = awaitDialog();
        click(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which));
    }

    /** Taps the share icon in the action bar; the text of the link sent to the chooser. */
    public static String shared(MainActivity activity, String subject) {
        click(activity.findViewById(R.id.actionbarImageButton));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Once the screen's answers have had time to arrive, its loader (the last child of its LoaderFrameLayout) is hidden. */
    public static void assertLoaderGone(Fragment screen) {
        idle(1500);
        ViewGroup root = (ViewGroup) screen.getView();
        assertEquals(View.GONE, root.getChildAt(root.getChildCount() - 1).getVisibility());
    }

    /** Runs the main looper for the time given. */
    public static void idle(long ms) {
        final long end = System.currentTimeMillis() + ms;
        await(ms + " ms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * Runs the push token service that the login started, as the device would; its token, once
     * its route is on the server.
     */
    public static String runTokenService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(GCMTokenService.class.getName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(GCMTokenService.class, started).create().startCommand(0, 1);
        final String token;
        try {
            token = InstanceID.getInstance(RuntimeEnvironment.getApplication())
                    .getToken(RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId), "GCM", null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        await("the push route", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.store()) {
                    return server.store().pushRoutes.get(token) != null;
                }
            }
        });
        idle(300);
        return token;
    }

    /** a asks b into the crew and b accepts, through the server's calls. */
    public static void befriend(Peer a, Peer b) {
        a.call("addFriendRequest", "receiverId", b.id);
        int request = b.get("usersById", b.id, "userFriendRequests", "_id").optJSONObject("usersById").optJSONObject(String.valueOf(b.id))
                .optJSONArray("userFriendRequests").optJSONObject(0).optInt("_id");
        b.call("handleFriendRequest", "friendRequestId", request, "accept", true);
    }

    /** A small JPEG file in the app's cache folder, as a picker hands it over. */
    public static File jpeg(String name) {
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The peer uploads a picture through the app's FileUploader, as its own device would; the ticket. */
    public static String upload(Peer peer, File image) {
        return result(new FileUploader(server.baseUrl()).upload(RuntimeEnvironment.getApplication(), Uri.fromFile(image), peer.client.sessionId, 1000, image.getName()));
    }
}
