package hamburg.appbase.lib.auth;

/**
 * Abstraction for key value storage
 */

public interface KeyValueStore {
	/**
	 * PrefsStore returns null for an absent key, and callers test for null.
	 */
	String getString(String key);
	void    putString(String key, String value);
	KeyValueStore remove(String key);
}
