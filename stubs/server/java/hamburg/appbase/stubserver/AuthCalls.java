// A replacement of the app's server for this machine: accounts and login with the hash scheme of
// CredentialAuthProvider: register stores authSalt and H = B64(PBKDF2-SHA1(P1, authSalt,
// 1000, 64 bytes)); loginStep2 checks B64(SHA256(sessionSalt + H)). Mail links for confirmation and
// password reset go to the store's mail outbox and are served as GET /confirm/<t> and /pwreset/<t>?password=.
package hamburg.appbase.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class AuthCalls {
	private AuthCalls() {}

	static void install(Map<String, Calls.Call> m) {
		m.put("loginStep1", AuthCalls::loginStep1);
		m.put("loginStep2", AuthCalls::loginStep2);
		m.put("register", (c, p) -> register(c, p, true));
		m.put("registerWithValidation", (c, p) -> register(c, p, false));
		m.put("pwreset", AuthCalls::pwreset);
	}

	static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

	/** P1 = B64(SHA256(SHA256(utf8(password)))), what the client sends as passwordCrypt. */
	static String p1(String password) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		return b64(sha.digest(sha.digest(password.getBytes(StandardCharsets.UTF_8))));
	}

	/** H = B64(PBKDF2-HMAC-SHA1(P1, utf8(authSalt), 1000, 512 bits)). */
	static String h(String p1, String authSalt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(p1.toCharArray(), authSalt.getBytes(StandardCharsets.UTF_8), 1000, 512);
		return b64(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
	}

	/** A = B64(SHA256(utf8(sessionSalt + H))). */
	static String a(String sessionSalt, String h) throws Exception {
		return b64(MessageDigest.getInstance("SHA-256").digest((sessionSalt + h).getBytes(StandardCharsets.UTF_8)));
	}

	static void setPassword(Store.User u, String p1) throws Exception {
		u.authSalt = Sessions.random(12);
		u.authHash = h(p1, u.authSalt);
	}

	private static Object loginStep1(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.User u = Calls.found(c.store.userByIdent(p.optString("authIdentifier")), "authIdentifier");
		Calls.require(u.confirmed, "authIdentifier not confirmed");
		c.session.sessionSalt = Sessions.random(16);
		c.session.saltIdent = u.ident;
		return Json.obj("authSalt", u.authSalt, "sessionSalt", c.session.sessionSalt);
	}

	private static Object loginStep2(Calls.Ctx c, Object params) throws Exception {
		JSONObject p = Calls.obj(params);
		Store.User u = Calls.found(c.store.userByIdent(p.optString("authIdentifier")), "authIdentifier");
		String salt = c.session.sessionSalt;
		boolean forThisUser = salt != null && u.ident.equals(c.session.saltIdent);
		c.session.sessionSalt = null;                                      // one use
		Calls.require(forThisUser, "wrong password (loginStep1 first)");
		byte[] expected = a(salt, u.authHash).getBytes(StandardCharsets.UTF_8);
		Calls.require(MessageDigest.isEqual(expected, p.optString("authHashedPassword").getBytes(StandardCharsets.UTF_8)), "wrong password");
		c.session.userId = u.id;
		u.lastActive = Store.now();
		return Json.obj("customData", u.id, "sessionId", c.session.id);
	}

	/** register (confirmed at once) and registerWithValidation (confirmation mail first). */
	private static Object register(Calls.Ctx c, Object params, boolean confirmed) throws Exception {
		JSONObject p = Calls.obj(params);
		JSONObject data = p.optJSONObject("customData") == null ? new JSONObject() : p.optJSONObject("customData");
		String ident = Store.normalise(p.optString("authIdentifier"));
		Calls.require(!ident.isEmpty(), "authIdentifier missing");
		Calls.require(p.has("passwordCrypt"), "passwordCrypt missing");
		Calls.require(c.store.userByIdent(ident) == null, "error | error user exitsts ");
		Store.User u = new Store.User();
		u.id = c.store.nextId();
		u.ident = ident;
		u.confirmed = confirmed;
		setPassword(u, p.getString("passwordCrypt"));
		u.firstname = data.optString("firstname", "");
		u.lastname = data.optString("lastname", "");
		u.mail = Store.normalise(data.optString("mail", ident));
		u.airlineId = airlineFor(c.store, data.optInt("airlineId", -1), u.mail);
		u.pictureId = c.store.newPicture("default-user.jpg").id;
		u.lastActive = Store.now();
		c.store.users.put(u.id, u);
		c.store.event(7, u.id);
		if (!confirmed) {
			u.confirmToken = Sessions.random(12);
			c.store.mailOutbox.add(Json.obj("to", u.mail, "kind", "confirm", "token", u.confirmToken, "link", "/confirm/" + u.confirmToken, "time", Store.now()));
		}
		c.touch(u.id);
		return Json.obj("customData", u.id);
	}

	/** The airline the client picked, else the one whose domain the mail has, else the first one. */
	private static int airlineFor(Store st, int airlineId, String mail) {
		if (st.airlines.containsKey(airlineId)) return airlineId;
		String domain = mail.substring(mail.indexOf('@') + 1);
		for (Store.Airline a : st.airlines.values()) for (String d : a.domains) if (d.equalsIgnoreCase(domain)) return a.id;
		return st.airlines.keySet().iterator().next();
	}

	private static Object pwreset(Calls.Ctx c, Object params) {
		Store.User u = c.store.userByIdent(Calls.text(params));
		if (u == null) return "notfound";
		u.resetToken = Sessions.random(12);
		c.store.mailOutbox.add(Json.obj("to", u.mail, "kind", "pwreset", "token", u.resetToken, "link", "/pwreset/" + u.resetToken, "time", Store.now()));
		return "ok";
	}

	/** GET /confirm/<token> and GET /pwreset/<token>?password=<new>: the links of the outbox mails. */
	static String mailLink(Store st, String path, String query) throws Exception {
		String token = path.substring(path.lastIndexOf('/') + 1);
		for (Store.User u : st.users.values()) {
			if (path.startsWith("/confirm/") && token.equals(u.confirmToken)) {
				u.confirmed = true;
				u.confirmToken = null;
				return "confirmed";
			}
			if (path.startsWith("/pwreset/") && token.equals(u.resetToken)) {
				String pw = query == null || !query.startsWith("password=") ? null
						: URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8);
				if (pw == null || pw.isEmpty()) return "send ?password=<new password>";
				setPassword(u, p1(pw));
				u.resetToken = null;
				return "password changed";
			}
		}
		return null;
	}
}
