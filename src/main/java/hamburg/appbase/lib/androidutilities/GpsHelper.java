/*
 * Singleton that shares fused location updates among listeners grouped by a config id. Adding a
 * listener starts one FusedLocationProviderClient and one LocationCallback per id, optionally
 * after a location permission is granted. Each result is stored as lastLocation, stamped in
 * lastUpdateTime and passed to every listener of that id. Removing the last listener of an id
 * stops that id's updates and drops its client and callback. configs maps each id to interval,
 * fastest interval and priority, and is read only when an id's updates start.
 */
package hamburg.appbase.lib.androidutilities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class GpsHelper {
    /**
     * Created eagerly; the private constructor leaves this as the only instance.
     */
    public final static GpsHelper INSTANCE = new GpsHelper();

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    /**
     * Shared across all config ids: the newest location from any of them.
     */
    private Location lastLocation;
    /**
     * A client stored under an id marks that id's updates as running. startUpdates and
     * removeListener keep this map and callbacks in step.
     */
    private final HashMap<Integer, FusedLocationProviderClient> clients = new HashMap<>();
    private final HashMap<Integer, LocationCallback> callbacks = new HashMap<>();
    /**
     * An id's entry stays even after its list empties, so the map's size counts every id that has
     * ever had a listener.
     */
    private final HashMap<Integer, ArrayList<LocationListener>> listeners = new HashMap<>();

    public static class LocationConfig {
        public final long intervalMillis;
        public final long fastestIntervalMillis;
        public final int priority;

        public LocationConfig(long intervalMillis, long fastestIntervalMillis, int priority) {
            this.intervalMillis = intervalMillis;
            this.fastestIntervalMillis = fastestIntervalMillis;
            this.priority = priority;
        }
    }

    // -1: low power updates every 6 hours, -2: high accuracy updates every 5 seconds
    private HashMap<Integer,LocationConfig> configs = new HashMap<Integer, LocationConfig>(){{
        // 6L*60*60*1000 is 21,600,000 ms, six hours; the fastest interval of 60*60*1000 is
        // 3,600,000 ms.
        put(-1,new LocationConfig(6L * 60 * 60 * 1000, 60 * 60 * 1000, 104));
        put(-2,new LocationConfig(5000, 2000, LocationRequest.PRIORITY_HIGH_ACCURACY));
    }};

    private GpsHelper() {}

    private LocationRequest createRequest(Integer id) {
        LocationRequest locationRequest = new LocationRequest();
        // The id must be present in configs; otherwise conf is null and the next line throws.
        LocationConfig conf = configs.get(id);
        locationRequest.setInterval(conf.intervalMillis);
        locationRequest.setFastestInterval(conf.fastestIntervalMillis);
        locationRequest.setPriority(conf.priority);
        return locationRequest;
    }

    private void startUpdates(final Integer id, Context context) {
        // Starts at most once per id while a client exists; further calls for a running id do
        // nothing.
        if (!clients.containsKey(id) ) {
            if (!callbacks.containsKey(id)) {
                callbacks.put(id, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        // Listeners of every id see this location through getLastLocation and
                        // through the replay in addListenerWithPermission.
                        lastLocation = locationResult.getLastLocation();
                        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                        // A listener that throws is printed, and the rest still get the location.
                        // The loop runs over a copy, as a listener may remove itself when called.
                        for (LocationListener listener : new ArrayList<>(listeners.get(id))) {
                            try {
                                listener.onLocationChanged(lastLocation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            FusedLocationProviderClient mLocationClient = LocationServices.getFusedLocationProviderClient(context);
            // Results are delivered on the looper of the thread that runs startUpdates.
            mLocationClient.requestLocationUpdates(createRequest(id), callbacks.get(id), Looper.myLooper());
            // The client is recorded only after the request call returns, so if that call throws,
            // the id is not marked as running.
            clients.put(id,mLocationClient);
        }
    }

    private void requestPermissionAndStart(final Integer id,final Context context,PermissionRequester permissionRequester) {
        // Updates start only in the done callback. On failure the listener stays registered, but
        // no updates begin from this call.
        permissionRequester.requestPermissions(false,ACCESS_FINE_LOCATION)
                .done(new org.jdeferred.DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        startUpdates(id,context);
                    }
                }).fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        result.printStackTrace();
                        log("Permission denied");
                    }
                });

    }

    private static void log(Object... data) {
        DebugLog.log("GPSHelper", data);
    }

    /**
     * Without a requester, updates start at once and no permission is asked for.
     */
    public int addListener(LocationListener listener, Context context, Integer configId) {
        return addListenerWithPermission(listener, null, context, configId);
    }

    public int addListenerWithPermission(LocationListener listener, PermissionRequester permissionRequester, Context context, Integer configId) {

        if (!listeners.containsKey(configId)) {
            listeners.put(configId, new ArrayList<LocationListener>());
        }

        ArrayList<LocationListener> target = listeners.get(configId);
        // A listener is not added twice to the same id, but the same listener may be registered
        // under several ids.
        if (!target.contains(listener)) {
            target.add(listener);
        }

        if (permissionRequester == null) {
            startUpdates(configId, context);
        } else {
            requestPermissionAndStart(configId, context, permissionRequester);
        }

        // A new listener gets the stored location at once. That location may come from another id,
        // or from before this listener's updates started.
        if (lastLocation != null) {
            try {
                listener.onLocationChanged(lastLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns the number of config ids with a listener list, not the listeners of this id. For
        // example, two listeners on -1 and one on -2 give 2.
        return listeners.size();
    }


    public Location getLastLocation(){
        return lastLocation;
    }


    public void removeListener(LocationListener listener) {
        // Changing the lists' contents while walking the key set is allowed, because the map's
        // keys are not changed.
        for (Integer key : listeners.keySet()) {
            ArrayList<LocationListener> target = listeners.get(key);
            if (target.contains(listener)) {
                target.remove(listener);
                if (target.isEmpty()) {
                    // Skips ids whose updates never started, for example after a failed permission
                    // request; their empty list stays in the map.
                    if(clients.get(key)!=null){
                    clients.get(key).removeLocationUpdates(callbacks.get(key));
                    clients.remove(key);
                    callbacks.remove(key);
                    }
                }
            }
        }
    }


    /**
     * Set in the location callback with the default time format, and stays empty until the first
     * result arrives.
     */
    public String lastUpdateTime = "";


    /**
     * Merges by id, replacing any config with the same id; requests already running keep their old
     * settings. Returns whether any id has ever had a listener list.
     */
    public boolean updateConfigs(HashMap<Integer, LocationConfig> newConfigs) {
        configs.putAll(newConfigs);
        return !listeners.isEmpty();

    }

}
