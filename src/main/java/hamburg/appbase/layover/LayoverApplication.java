/*
 * Application-wide singleton that loads the date and time format strings at startup, lazily
 * creates an analytics tracker, and watches every activity's lifecycle so that the session
 * connection runs only while the app is visible. onCreate stores the static instance, reads the
 * formats and then registers itself for lifecycle callbacks, so other code may read instance only
 * after that has run. Resuming any activity cancels a pending disconnect and calls connect.
 * Pausing one schedules a disconnect ten seconds later unless disableTimer was called, and that
 * task disconnects only if no activity has resumed in the meantime. A static helper also requests
 * runtime permissions and shows a rationale dialog when the platform asks for one.
 */
package hamburg.appbase.layover;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.SessionManager;

import java.util.Timer;
import java.util.TimerTask;

public class LayoverApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate and null before that, so static initializers elsewhere that read it depend
     * on the Application having been created.
     */
    public static LayoverApplication instance;

    public String dateFormat;
    public String timeFormat;
    public String dateTimeFormat;

    private Tracker tracker;
    /**
     * Starts true. The lifecycle callbacks write it on the main thread, and the timer task reads
     * it on the Timer's own thread.
     */
    private boolean inForeground = true;
    /**
     * Cleared by disableTimer so that the next pause schedules no delayed disconnect. Every resume
     * sets it back to true.
     */
    private boolean timerEnabled = true;
    private Timer pauseTimer = null;

    private static void log(Object... args) { AppSetup.log("LayoverApplication", args); }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, so the caller must wait for the permission result
     * carrying requestCode. When a rationale should be shown, message appears in a dialog: accept
     * issues the request and decline cancels the dialog. With withDialogCancelHandling, cancelling
     * calls back into the activity, which must then be a MainActivity.
     */
    public static boolean requestPermission(@NonNull final Activity activity, @NonNull final String permission, final String message, final int requestCode, boolean withDialogCancelHandling) {
        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            log("requestPermission", permission, message, withDialogCancelHandling, "NOT GRANTED YET - REQUESTING");


            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Show an explanation to the user *asynchronously*
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.r_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                    }
                });
                builder.setNegativeButton(R.string.r_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create();
                if (withDialogCancelHandling)
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((MainActivity) activity).onPermissionDialogCancelled();
                        }
                    });
                log("requestPermission", permission, message, withDialogCancelHandling, "shouldShowRequestPermissionRationale", "NOT GRANTED YET - SHOW DIALOG");
                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                log("requestPermission", permission, message, withDialogCancelHandling, "!shouldShowRequestPermissionRationale", "NOT GRANTED YET - SHOW DIALOG");
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }

            return false;
        }
        else
            log("requestPermission", permission, message, withDialogCancelHandling, "ALREADY GRANTED");
        return true;
    }

    /**
     * Maps a permission name to the request code used with requestPermission. Both location
     * permissions share one code, so a result cannot tell them apart, and any other permission
     * yields 0.
     */
    public static int getPermissionCode(String permission){
        switch (permission) {
            case android.Manifest.permission.ACCESS_FINE_LOCATION:
            case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                return 36;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 32;
            default:
                return 0;
        }
    }

    /**
     * Builds the tracker on first use from the global_tracker XML config and caches it, so later
     * calls return the same instance.
     */
    private Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }


    public void disableTimer() {
        timerEnabled = false;
    }

    public boolean isInForeground()
    {
        return inForeground;
    }

    /**
     * Every caller gets the same private preferences file, named LAYOVER.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences("LAYOVER", Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs for each created activity only to make sure the tracker exists early.
        getTracker();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        inForeground = true;

        // Cancels the disconnect scheduled by the previous pause. The task's own inForeground
        // check also covers a timer that has already started running.
        if (pauseTimer != null)
            pauseTimer.cancel();

        SessionManager.instance.connection.connect();

        // Re-arms the timer, so a single disableTimer call skips the delayed disconnect only until
        // this resume.
        timerEnabled = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inForeground = false;

        // Example: a pause at t=0 followed by a resume at t=4s cancels the timer. With no resume,
        // at t=10s the task sees inForeground as false and disconnects.
        if (timerEnabled) {
            pauseTimer = new Timer();
            pauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Rechecks the flag on the Timer thread because a resume may have happened
                    // after the task was scheduled.
                    if (!inForeground) {
                        SessionManager.instance.connection.disconnect();
                        pauseTimer = null;
                    }
                }
            }, 10000);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        dateFormat = getString(R.string.date_format_ddmmyyyy);
        timeFormat = getString(R.string.date_format_hm);
        dateTimeFormat = getString(R.string.date_format_dmy_hm);

        // Registered last, so the callbacks only run once the instance and the formats are set.
        registerActivityLifecycleCallbacks(this);
    }
}
