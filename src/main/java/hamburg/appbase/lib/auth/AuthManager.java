/*
 * Chooses and runs a login across several providers. The constructor gives every provider the same
 * ApiClient and store and indexes it by getName(). login then walks a fixed priority list, tries
 * only providers that report stored data, and moves on to the next one when a login fails. logout
 * and isLoggedIn cover every registered provider, and all three do nothing or fail when the store
 * is null. A registered provider whose name is not in the list is never tried by login.
 */
package hamburg.appbase.lib.auth;

import hamburg.appbase.lib.data.ApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

/**
 * AuthManager class
 * Login/logout with all possible logins
 */

public class AuthManager {
	private KeyValueStore store;
	/**
	 * Priority for login: a stored "default" login is tried before "facebook", then "google".
	 */
	private List<String> providerOrder = Arrays.asList("default", "facebook", "google"); // order of logins
	private Map<String, AuthProvider> providers = new HashMap<>();

	public AuthManager(ApiClient apiClient, KeyValueStore keyValueStore, List<AuthProvider> providers) {
		store = keyValueStore;

		for (AuthProvider authProvider : providers) {
			authProvider.setApiClient(apiClient);
			authProvider.setStore(store);
			// A later provider with the same name replaces an earlier one in the map.
			this.providers.put(authProvider.getName(), authProvider);
		}
	}

	public Promise<Object, Exception, Object> loginWithStoredData(final List<String> remaining, final JSONObject data) {
		Iterator<String> i = remaining.iterator();
		// only try providers that have stored login data
		while (i.hasNext()) {
			final String authProviderName = i.next();
			// Each name is removed before it is tried, so the retry after a failure resumes with
			// the next name. The list must therefore support removal.
			i.remove();
			if (providers.containsKey(authProviderName) && providers.get(authProviderName).isLoggedIn()) {
				final DeferredObject<Object, Exception, Object> deferred = new DeferredObject<>();
				providers.get(authProviderName).login(data).done(new org.jdeferred.DoneCallback<Object>() {
					@Override
					public void onDone (Object result) {deferred.resolve(result);}
				}).fail(new FailCallback<Exception>(){@Override public void onFail(final Exception error) {
					error.printStackTrace();
					loginWithStoredData(remaining, data).done(new org.jdeferred.DoneCallback<Object>() {
						@Override
						public void onDone (Object result) {deferred.resolve(result);}
					}).fail(new FailCallback<Exception>() {@Override public void onFail (Exception error) { deferred.reject(error);}});
				}});
				return deferred.promise();
			}
		}
		return new DeferredObject<Object, Exception, Object>().reject(new Exception("no valid authProvider set or no stored login data found!"));
	}

	public Promise<Object, Exception, Object> login(JSONObject customData) {
		if (store != null) {
			// A copy is needed because the Arrays.asList list is fixed-size, and its iterator's
			// remove would throw UnsupportedOperationException. The copy also keeps providerOrder
			// intact for later logins.
			return loginWithStoredData(new ArrayList<>(providerOrder), customData);
		} else return new DeferredObject<Object, Exception, Object>().reject(new Exception("no sharedPreferences set"));
	}

	public void logout() {
		if (store != null) for (AuthProvider authProvider: providers.values()) authProvider.logout();
	}

	public CredentialAuthProvider getDefaultProvider() {
		return providers.containsKey("default") ? (CredentialAuthProvider) providers.get("default"):null;
	}

	public boolean isLoggedIn() {
		if (store != null) for (AuthProvider authProvider: providers.values()) {
			if (authProvider.isLoggedIn()) return true;
		}
		return false;
	}
}
