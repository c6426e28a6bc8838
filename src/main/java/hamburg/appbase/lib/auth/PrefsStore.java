package hamburg.appbase.lib.auth;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import hamburg.appbase.lib.data.ApiClient;

/**
 * Preferences Store and ApiPlatform implementation
 */

public class PrefsStore implements ApiClient.ApiPlatform, KeyValueStore, CredentialAuthProvider.ByteEncoder {
	private final SharedPreferences prefs;

	public PrefsStore(SharedPreferences prefs) {this.prefs = prefs;}

	@Override public String   getString(String key) { return prefs.getString(key, null); }

	/**
	 * NO_WRAP keeps the Base64 text on one line with no trailing newline, so it can go into a JSON
	 * field or a hash input unchanged.
	 */
	@Override public String   encode(byte[]b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
	@Override public void runOnMainThread(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
	/**
	 * commit() writes synchronously on the calling thread. Its success result is ignored, as it is
	 * in remove.
	 */
	@Override public void    putString(String key, String value) { prefs.edit().putString(key, value).commit();}
	@Override public KeyValueStore remove(String key) { prefs.edit().remove(key).commit(); return this; }

}
