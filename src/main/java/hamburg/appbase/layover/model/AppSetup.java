/*
 * Holds app-wide startup settings. A static initializer registers a table of picture size names
 * with PictureView as soon as the class loads. configureGps pushes a table of location settings to
 * the shared GpsHelper. log does nothing, so any warning routed through it is dropped.
 */
package hamburg.appbase.layover.model;

import com.google.android.gms.location.LocationRequest;

import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.androidutilities.GpsHelper.LocationConfig;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.HashMap;

public class AppSetup {

    // Logging is disabled; calls have no effect.
    public static void log(String tag, Object... o) {
    }

    static {

        // Each integer key is paired with a size name, and PictureView receives the whole table
        // together with a base URL.
        HashMap<Integer, String> sizes = new HashMap<Integer, String>() {{
            put(2560, "extraExtraLarge");
            put(1920, "extraLarge");
            put(1000, "large");
            put(800, "middleLarge");
            put(600, "middle");
            put(400, "smallMiddle");
            put(200, "small");
            put(100, "tinySmall");
            put(50, "tiny");
        }};
        PictureView.configure(sizes, "https://media.example", false);
    }

    public static void configureGps() {
        boolean hasOverwrittenListener;
        HashMap<Integer, LocationConfig> gpsConfiguration = new HashMap<Integer, LocationConfig>(); {
            // 6L * 3600 * 1000 is 21,600,000 and 1L * 3600 * 1000 is 3,600,000, which are six
            // hours and one hour in milliseconds; the 5 * 1000 and 2 * 1000 entries below give
            // 5,000 and 2,000.
            gpsConfiguration.put(16, new LocationConfig(6L * 3600 * 1000,
                    1L * 3600 * 1000,
                    104));

            gpsConfiguration.put(12, new LocationConfig(5 * 1000,
                    2 * 1000,
                    LocationRequest.PRIORITY_HIGH_ACCURACY));

            gpsConfiguration.put(14, new LocationConfig(5 * 1000,
                    2 * 1000,
                    104));
            // The boolean result only decides whether the warning below is emitted, and log then
            // discards it.
            hasOverwrittenListener = GpsHelper.INSTANCE.updateConfigs(gpsConfiguration);
        }
        if (hasOverwrittenListener) {
            log("Configuration", "ATTENTION - SETUP GPS CONFIGURATION with existing listeners leads to wrong updates");
        }
    }
}
