package hamburg.appbase.lib.auth;

import hamburg.appbase.lib.data.ApiClient;

import org.jdeferred.Promise;
import org.json.JSONObject;

/**
 * Interface to implement for new login methods
 */
public interface AuthProvider {

	/**
	 * @return true if the authprovider provides a valid login already
	 */
	boolean isLoggedIn ();

	/**
	 * Sets an storage for and preserve persistent data, e. g. login tokens
	 */
	void setStore(KeyValueStore store);
	/**
	 * AuthManager calls this and setStore once per provider, in its constructor.
	 */
	void setApiClient(ApiClient apiClient);

	/**
	 * @return name of the provider
	 */
	String getName();

	/**
	 * Performs a login
	 * @param customData application specific data sent with register/login
	 * @return customData as delivered from server
	 */
	Promise<Object, Exception, Object> login(JSONObject customData);
	/**
	 * CredentialAuthProvider removes its stored login data here, so its isLoggedIn then returns
	 * false.
	 */
	void logout();
}
