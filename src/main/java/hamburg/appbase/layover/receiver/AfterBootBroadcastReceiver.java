/*
 * Starts the location background service once the device has finished booting. It does nothing if
 * the stored preference for background GPS is switched off.
 */
package hamburg.appbase.layover.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.services.LocationBackgroundService;

/**
 * A BroadcastReceiver that starts the LocationBackgroundService on boot, if it has been configured
 * to do so.
 */
public class AfterBootBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        log("onReceive");

        String action = intent.getAction();
        // The receiver logs any action it gets, but only the boot-completed action leads to
        // further work.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The preferences come from the application singleton, not from the context passed in.
            // The key and file name must match wherever the setting is written.
            SharedPreferences prefs =
                    LayoverApplication.instance.getSharedPreferences("LAYOVER_PREF_FILE", Context.MODE_PRIVATE);
            // The default is true, so a device that never stored the flag still starts the
            // service.
            boolean startBG = prefs.getBoolean("useGpsBackground", true);

            if (startBG)
                context.startService(new Intent(context, LocationBackgroundService.class));
        }
    }

    private void log(Object... info) {
        AppSetup.log(this.getClass().getSimpleName(), info);
    }
}
