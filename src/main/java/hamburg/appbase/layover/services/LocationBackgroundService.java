/*
 * Sends the device's last known position to a backend while location updates arrive, using a
 * short-lived API connection. A location change creates a client and auth manager if none is open,
 * and keeps the client only when a stored login exists. It also re-arms a one-minute timer that
 * drops the connection when no further update follows. When the client reports READY, the service
 * logs in and, on success, posts latitude and longitude as an updateLocation request, then
 * disconnects. The connection field is shared by the GPS callback, the timer task and the promise
 * callbacks, and each of them clears it to null when it abandons a connection.
 */
package hamburg.appbase.layover.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.AuthProvider;
import hamburg.appbase.lib.auth.CredentialAuthProvider;
import hamburg.appbase.lib.auth.PrefsStore;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

public class LocationBackgroundService extends Service
        implements ApiClient.StateListener, GpsHelper.LocationListener
{
    /**
     * This is null whenever no connection is in use. It is set in setupServices and cleared after
     * sending, on login failure, on timeout, when no location is available, or when no login is
     * stored.
     */
    private ApiClient connection;
    private AuthManager session;
    /**
     * This is the pending timeout for the current connection. Every location change replaces it,
     * so only the timeout from the latest update can fire.
     */
    private TimerTask timeoutTask;

    /**
     * The timer is created once with the service, and its tasks run on the timer's own background
     * thread rather than the main thread.
     */
    private final Timer timer = new Timer();

    @Override
    public void onCreate()
    {
        super.onCreate();

        logCall("onCreate");

        // The service registers for updates only when fine location permission is granted. Without
        // it, the service stays idle and never sends anything.
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED) {
            GpsHelper.INSTANCE.addListener(this, getApplicationContext(), -1);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregisters from the singleton GPS helper so it no longer calls back into a destroyed
        // service.
        GpsHelper.INSTANCE.removeListener(this);
        super.onDestroy();
    }

    private void setupServices()
    {
        // A client is built only when none exists, so further location updates during login reuse
        // the connection already being set up.
        if (connection == null) {
            final PrefsStore prefs =
                    new PrefsStore(getSharedPreferences("LAYOVER", MODE_PRIVATE));
            connection = new ApiClient("https://app.backend.example", prefs);

            session = new AuthManager(connection, prefs, new ArrayList<AuthProvider>() {{
                add(new CredentialAuthProvider(prefs, true));
            }});

            // With no stored login, the client is discarded and nothing is sent. The next location
            // change builds and tries again.
            if (!session.isLoggedIn()) {
                connection = null;
            } else {
                // The listener is registered before connect so that the READY state reaches
                // onStateChanged, which drives the login and send.
                connection.addStateListener(this);
                connection.connect();
            }
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) { return null; }

    // Used to keep track of method calls.
    private void logCall(Object... info) {
        AppSetup.log(this.getClass().getSimpleName(), info);
    }

    private void sendLocation()
    {
        // Reads the helper's cached last location, not the location passed to onLocationChanged.
        Location location = GpsHelper.INSTANCE.getLastLocation();
        JSONObject json = null;

        // If the location is missing or building the JSON throws, json stays null. The code below
        // then closes the connection without sending anything.
        if (location != null) {
            try {
                json = new JSONObject();
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
        }

        if (connection != null) {
            if (json != null) {
                final ApiRequest request = new ApiRequest("updateLocation");
                // The timeout task may null the field while the request is pending, but this local
                // still refers to the client that sent the update.
                final ApiClient sent = connection;
                sent.request(request, json).always(new AlwaysCallback<Object, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Object output, Exception error)
                    {
                        if (error != null)
                            error.printStackTrace();

                        // The connection that sent closes whether or not the request failed, so
                        // each connection carries at most one update. A newer one stays open.
                        sent.disconnect();
                        if (connection == sent)
                            connection = null;
                    }
                });
            } else {
                // There is nothing to send, so the connection opened for this update is closed
                // right away.
                connection.disconnect();
                connection = null;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        logCall("onLocationChange");

        // The connection is set up before the timeout is armed, so the new timer covers it.
        setupServices();

        // The previous timeout is cancelled, which pushes the deadline back on every update. For
        // example, updates at 0 s and 40 s mean the connection is dropped at 100 s if nothing else
        // arrives.
        if (timeoutTask != null)
            timeoutTask.cancel();

        // Get rid of the connection if we don't get a location update after a while.
        timeoutTask = new TimerTask() {
            @Override
            public void run()
            {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        };
        timer.schedule(timeoutTask, 60_000L);
    }

    @Override
    public void onStateChanged(ApiClient.State s)
    {
        // Only the READY state triggers work, and only while both a connection and a session
        // exist.
        if (s == ApiClient.State.READY && connection != null && session != null) {
            if (session.isLoggedIn()) {
                // The listener is removed first, so later state changes of this client cannot
                // start a second login and send.
                connection.removeStateListener(this);
                // On success the location is sent over whatever connection is current. On failure
                // that connection is closed and dropped.
                session.login(null).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object output) {
                        sendLocation();
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                    }
                });
            }
        }
    }
}
