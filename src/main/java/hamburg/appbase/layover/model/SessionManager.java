/*
 * Holds process-wide session state behind the static instance: the API connection, the auth
 * manager, the logged-in user id, the last reported location, in-memory bundles and the filter
 * preferences. Filter and GPS settings live in a private preferences file and are read on every
 * getter call, with no caching. The four filter setters also notify the registered
 * PreferenceListeners. On reconnect it logs in again if a user id is set, and clear() ends the
 * session.
 */
package hamburg.appbase.layover.model;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.extras.TokenRouteManager;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.AuthProvider;
import hamburg.appbase.lib.auth.CredentialAuthProvider;
import hamburg.appbase.lib.auth.PrefsStore;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.upload.FileUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SessionManager {
  private static final String PREF_FILE = "LAYOVER_PREF_FILE";

  // Debug logging is disabled.
  public static void log(String tag, Object... parts) {
  }

  public int pendingId = -1;
  public FileUploader httpClient;
  public ApiClient connection;
  public AuthManager authManager;
  private final PrefsStore store;
  private @Nullable Location lastLocation;
  /**
   * Built during class initialization, so LayoverApplication.instance must already exist when
   * SessionManager is first used, because the constructor reads its preferences.
   */
  public static final SessionManager instance = new SessionManager();

  private TokenRouteManager tokenRouteManager;

  public TokenRouteManager getTokenRouteManager() {
    return tokenRouteManager;
  }

  /**
   * Instance field initializers such as userId = -1 run before this body, even though they are
   * declared further down. An exception while building the connection or the auth manager is
   * printed, and construction still completes.
   */
  public SessionManager() {
    store = new PrefsStore(LayoverApplication.instance.getPreferences());
    httpClient = new FileUploader(ApiClient.resolveUrl("https://api.service.example"));
    tokenRouteManager = new TokenRouteManager();
    try {
      connection = new ApiClient("https://api.service.example", store);
      connection.setConnectionListener(new ApiClient.ConnectionListener() {
        @Override
        public void onConnected() {
          // With no logged-in user there is nothing to restore on connect; otherwise login runs
          // again and the id it returns replaces userId.
          if(userId == -1) {
            return;
          }
          authManager.login(new JSONObject())
              .then(new DoneCallback<Object>() {
                @Override
                public void onDone(Object result) {
                  userId = (Integer) result;
                }
              }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
              result.printStackTrace();
            }
          });
        }
      });
      connection.connect();
      // The auth manager gets a single credential provider that shares the same PrefsStore as the
      // connection.
      authManager = new AuthManager(connection, store, new ArrayList<AuthProvider>() {{
        add(new CredentialAuthProvider(store, false));
      }});
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * lastLocationUpdate starts at -1, so the first call passes the time check, and lastLocation
   * starts null, so the distance check is skipped.
   */
  public void updateLocation(final Location location) {
    final long now = System.currentTimeMillis();
    // Only send when moved more than 40 m and more than 30 s after the last update.
    if((lastLocation != null && location.distanceTo(lastLocation) <= 40)
        || now - lastLocationUpdate <= 30000) {
      return;
    }

    JSONObject params = new JSONObject();
    try {
      params.put("latitude", location.getLatitude());
      params.put("longitude", location.getLongitude());
      connection.request(new ApiRequest("updateLocation"), params)
          .then(new DoneCallback<Object>() {
            @Override
            public void onDone(Object result) {
              // Both values are recorded only after the server accepts the update, so a failed
              // send is tried again on the next call that passes the checks.
              lastLocation = location;
              lastLocationUpdate = now;
            }
          }).fail(new FailCallback<Exception>() {
        @Override
        public void onFail(Exception result) {
          result.printStackTrace();
        }
      });
    } catch(JSONException e) {
      e.printStackTrace();
    }
  }

  private Map<String, Bundle> bundles = new HashMap<>();
  private int userId = -1;
  private int filterId = -1;

  private long lastLocationUpdate = -1;

  /**
   * Returns null for a key that was never stored.
   */
  public Bundle getBundle(final String key) {
    return bundles.containsKey(key) ? bundles.get(key) : null;
  }
  public void putBundle(final Bundle data, final String key) {
    bundles.put(key, data);
  }

  public int getUserId() {
    return userId;
  }
  /**
   * A real id (not -1) also registers the token route; setting -1 leaves the route alone, and
   * clear() is what removes it.
   */
  public void setUserId(int id) {
    this.userId = id;
    if(id != -1) {
      getTokenRouteManager().registerRoute();
    }
  }

  public void setFilterId(int id) {
    filterId = id;
  }

  public int getFilterId() {
    return filterId;
  }

  private List<PreferenceListener> listeners = new ArrayList<>();

  /**
   * Duplicates are ignored, so registering twice still gives one notification per change.
   */
  public void addListener(PreferenceListener listener) {
    if(!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(PreferenceListener listener) {
    listeners.remove(listener);
  }

  /**
   * Each listener is called inside its own try, so one that throws does not stop the rest from
   * being notified.
   */
  private void notifyListeners(String key) {
    for(PreferenceListener listener : listeners) {
      try {
        listener.onPreferenceChanged(key);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The two GPS setters only store the value and notify nobody.
   */
  public void setUseGpsForeground(boolean value) {
    LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit().putBoolean("useGpsForeground", value).apply();
  }
  public void setUseGpsBackground(boolean value) {
    LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit().putBoolean("useGpsBackground", value).apply();
  }
  public void setShowCrew(boolean value) {
    LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit().putBoolean("showCrew", value).apply();
    notifyListeners("showCrew");
  }
  public void setShowMyType(boolean value) {
    LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit().putBoolean("showMyType", value).apply();
    notifyListeners("showMyType");
  }
  public void setShowAirline(boolean value) {
    LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit().putBoolean("showAirline", value).apply();
    notifyListeners("showAirline");
  }
  /**
   * AviatorsFragment compares this value against each user's distance multiplied by 1000.
   */
  public void setDistance(float distance) {
    LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit().putFloat("distance", distance).apply();
    notifyListeners("distance");
  }

  /**
   * Defaults when unset: both GPS flags true, the three filters false, distance 15000.
   */
  public boolean isUseGpsForeground() {
    return LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .getBoolean("useGpsForeground", true);
  }
  public boolean isUseGpsBackground() {
    return LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .getBoolean("useGpsBackground", true);
  }
  public boolean isShowCrew() {
    return LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .getBoolean("showCrew", false);
  }
  public boolean isShowMyType() {
    return LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .getBoolean("showMyType", false);
  }
  public boolean isShowAirline() {
    return LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .getBoolean("showAirline", false);
  }
  public float getDistance() {
    return LayoverApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .getFloat("distance", 15000.0f);
  }

  /**
   * The route is removed first, and the location state is reset so that the next updateLocation
   * sends at once. userId becomes -1 so that a later onConnected skips the re-login.
   */
  public void clear() {
    getTokenRouteManager().removeRoute();
    lastLocation = null;
    lastLocationUpdate = -1;
    authManager.logout();
    userId = -1;
    connection.disconnect();
  }

  public interface PreferenceListener {
    void onPreferenceChanged(String key);
  }
}
