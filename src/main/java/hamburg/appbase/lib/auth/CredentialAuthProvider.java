package hamburg.appbase.lib.auth;

import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default auth provider with identifier/password handling (no 3rd party account provider)
 */
public class CredentialAuthProvider implements AuthProvider {
	/**
	 * Interface to support Base64 encoding of bytes
	 */
	public interface ByteEncoder {
		String encode (byte[] bytes);
	}

	private ApiClient   apiClient   = null;          // apiClient for server connection
	private final ByteEncoder encoder;               // Base64 encoding of hashed bytes
	private KeyValueStore store; // login data storage


	private String    registerEndpoint = "register"; // endpoint name for register
	private boolean   withValidation = false;        // true if register performs validation, logs no in

	/**
	 * Sets encoder and register withValidation
	 * @param encoder class for byte related Base64 encoding
	 * @param withValidation set true if register causes mail verification. Register shall not log the user in
	 */
	public CredentialAuthProvider(ByteEncoder encoder, Boolean withValidation) {
		this.encoder = encoder;
		this.withValidation = withValidation;
		// The endpoint is fixed at construction from withValidation.
		this.registerEndpoint = withValidation ? "registerWithValidation" : "register";
	}

	/**
	 * Performs a sha256 hashing twice in a row
	 * @param pw password to be double hashed
	 * @return Base 64 UTF-8 encoded string containing the hashed password
	 */
	private String doubleSha256 (String pw) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest hasher = MessageDigest.getInstance("SHA-256");
		// The second digest runs over the 32 raw bytes of the first, not over Base64 text.
		// digest() resets the hasher, so one instance can hash twice.
		byte[] shaBytes = hasher.digest(hasher.digest(pw.getBytes("UTF-8")));
		return encoder.encode(shaBytes);
	}

	/**
	 * uses PBKDF2 with sha1 to create a 512 bit key
	 * @return password derived 512bit key
	 */
	private String pbkdf2 (String password, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
		char[] passwordChars = password.toCharArray();
		byte[] saltBytes = salt.getBytes("UTF-8");
		// 1000 iterations and 512 bits give 64 bytes from getEncoded(), which encode to 88 Base64
		// characters. Changing either parameter changes every derived hash.
		PBEKeySpec spec = new PBEKeySpec(passwordChars, saltBytes, 1000, 512);
		SecretKeyFactory key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey hash = key.generateSecret(spec);

		return hash != null ? encoder.encode(hash.getEncoded()) : null;
	}

	private Promise<Object, Exception, Object> performLogin (final String identifier, final String password, final JSONObject customData, final String precomputedHash) {
		try {
			JSONObject goStep1 = new JSONObject();
			goStep1.put("authIdentifier", identifier);

			// Step 1 sends only the identifier. Its response must carry sessionSalt, and also
			// authSalt when no precomputed hash is given. A missing key throws, and the failure is
			// returned.
			return apiClient.request(new ApiRequest("loginStep1"), goStep1, RequestOptions.create().setAuthRequired(false))
					.then(new DonePipe<Object, Object, Exception, Object>() {
						@Override
						public Promise<Object, Exception, Object> pipeDone(Object result) {
							try {
								if (result instanceof JSONObject) {
									JSONObject goStep1Response = (JSONObject) result;
									// create a login hash with the received session salt
									final String hashedPW = (precomputedHash == null) ? derivePassword(password, goStep1Response.getString("authSalt")) : precomputedHash;
									final JSONObject goStep2 = new JSONObject();
									// Sends SHA-256 of sessionSalt followed by the derived hash,
									// so step 2 never carries the derived hash itself.
									goStep2.put("authHashedPassword", saltedSha256(goStep1Response.getString("sessionSalt"), hashedPW));
									goStep2.put("authIdentifier", identifier);
									// A null customData is sent as an empty object.
									goStep2.put("customData", customData != null ? customData : new JSONObject());

									return apiClient.request(new ApiRequest("loginStep2"), goStep2, RequestOptions.create().setAuthRequired(false))
											.then(new DonePipe<Object, Object, Exception, Object>() {
												@Override
												public Promise<Object, Exception, Object> pipeDone(Object result) {
													try {
														if (result instanceof JSONObject) {
															JSONObject goStep2Response = (JSONObject) result;

															// Login data is stored only after step 2 returns
															// JSON. With this argument order, the password value
															// goes under simpleHashedPW and the derived hash
															// under login.
															storeLoginData(identifier, password, hashedPW);
															// Marked authenticated only after the login data is
															// stored.
															apiClient.setAuthenticated(true);

															return new DeferredObject<Object, Exception, Object>().resolve(goStep2Response.get("customData"));
														} else throw new Exception("no valid json");
													} catch (Exception e) {
														return new DeferredObject<Object, Exception, Object>().reject(e);
													}
												}
											});
								} else throw new Exception("no valid JSON");
							} catch (Exception e) {
								return new DeferredObject<Object, Exception, Object>().reject(e);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			return new DeferredObject<Object, Exception, Object>().reject(e);
		}
	}

	/**
	 * Each password value is written only when non-null; a null leaves any earlier entry in place.
	 * The identifier is always written when a store exists.
	 */
	private void storeLoginData (final String identifier, final String simpleHashedPassword, final String derivedHash) {
		if (store != null) {
			store.putString("authIdentifier", identifier);
			if (derivedHash != null) store.putString("login", derivedHash);
			if (simpleHashedPassword != null) store.putString("simpleHashedPW", simpleHashedPassword);
		}
	}

	private String saltedSha256 (String salt, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest hasher = MessageDigest.getInstance("SHA-256");
		// The salt comes before the password: salt "ab" and password "XY" hash the UTF-8 bytes of
		// "abXY".
		return encoder.encode(hasher.digest((salt + password).getBytes("UTF-8")));
	}

	private String derivePassword(String password, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
		return pbkdf2(password, salt);
	}

	/**
	 * Performs a login with given credentials
	 * @param identifier email address or nickname registered on server
	 * @param password password for identifier
	 * @param customData user related data the server needs to know
	 * @return promise drived from login on server
	 */
	public Promise<Object, Exception, Object> loginWithCredentials(String identifier, String password, JSONObject customData) {
		try {
			// Only the double SHA-256 of the password reaches performLogin, which derives the
			// login hash from it.
			return performLogin(identifier, doubleSha256(password), customData, null);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return new DeferredObject<Object, Exception, Object>().reject(e);
		}
	}

	/**
	 * Login with the login data stored in the key value store
	 * @param customData application specific data for login
	 * @return promise derived from login on server
	 */
	@Override
	public Promise<Object, Exception, Object> login(JSONObject customData) {
		if (store != null) {
			String identifier = store.getString("authIdentifier");
			String derivedHash = store.getString("login");
			String simplyHashedPW = store.getString("simpleHashedPW");

			// The "login" entry holds the derived hash and skips derivation. simpleHashedPW is
			// derived from afresh when "login" is absent.
			if (identifier != null && (derivedHash != null || simplyHashedPW != null))
				return performLogin(identifier, simplyHashedPW, customData, derivedHash);
		}
		return new DeferredObject<Object, Exception, Object>().reject(
				new Exception((store==null)?"no sharedPreferences set":"ne login data found"));
	}

	/**
	 * Removes the stored login data
	 */
	@Override
	public void logout () {
		// remove returns the store, so the calls chain. With PrefsStore each removal commits
		// separately.
		if (store != null)
			store.remove("login").remove("simpleHashedPW").remove("authIdentifier");
	}

	@Override
	public void setApiClient(ApiClient apiClient) { this.apiClient = apiClient;}
	@Override
	public void setStore(KeyValueStore store) {this.store = store;}

	/**
	 * Registers a new account identified by identifier
	 * @param identifier user identifier, typically an email address which needs to be validated
	 * @param password password for login
	 * @param customData application specific data to be stored with this user
	 * @return promise delivered from call
	 */
	public Promise<Object, Exception, Object> register(final String identifier, final String password, JSONObject customData) {
		try {
			final JSONObject registerData = new JSONObject();
			registerData.put("authIdentifier", identifier);
			// The same double SHA-256 value later serves as the PBKDF2 input at login.
			registerData.put("passwordCrypt", doubleSha256(password));
			registerData.put("customData", (customData != null) ? customData : new JSONObject());

			return apiClient.request(new ApiRequest(registerEndpoint), registerData, RequestOptions.create().setAuthRequired(false))
					.then(new DonePipe<Object, Object, Exception, Object>() {
						@Override
						public Promise<Object, Exception, Object> pipeDone(Object result) {
							if (result instanceof JSONObject) {
								JSONObject registerResponse = (JSONObject) result;
								try {
									// With validation nothing is stored, so isLoggedIn stays false
									// until a credential login succeeds. Without it, only the
									// identifier and the double SHA-256 are stored, and the next
									// stored login derives from them.
									if (!withValidation) storeLoginData(identifier, doubleSha256(password), null);
									return new DeferredObject<Object, Exception, Object>().resolve(registerResponse.get("customData"));
								} catch (Exception e) { e.printStackTrace();}
							}
							// Also reached when storing or reading customData throws, since that
							// exception is caught above.
							return new DeferredObject<Object, Exception, Object>().reject(new Exception("no valid json"));
						}
					});
		} catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return new DeferredObject<Object, Exception, Object>().reject(e);
		}
	}

	@Override
	public boolean isLoggedIn() {
		if (store != null) {
			String identifier     = store.getString("authIdentifier");
			String derivedHash    = store.getString("login");
			String simpleHashedPW = store.getString("simpleHashedPW");

			// The same rule as login: an identifier plus at least one stored password value.
			if (identifier != null && (derivedHash != null || simpleHashedPW != null))
				return true;
		}
		return false;
	}

	@Override
	public String getName() {return "default";}
}
