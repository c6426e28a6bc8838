// A replacement of the app's server for this machine: the registry of named calls (POST /api/call),
// the per-request context they get, and the error type whose text the client shows or matches.
package hamburg.appbase.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Calls {
	/** A named call: params is whatever JSON value the client sent (JSONObject, String, ...) or null. */
	interface Call { Object run(Ctx c, Object params) throws Exception; }

	/** An error answered as {"error": message}; the message is the client's exception text. */
	static final class ApiError extends RuntimeException {
		ApiError(String message) { super(message); }
	}

	/** Calls an unauthenticated session may use. */
	static final Set<String> EXEMPT = Set.of("loginStep1", "loginStep2", "register", "registerWithValidation", "pwreset", "requestDomain");

	/** The context of one request: who asks, and what the write touched (for invalidate events). */
	static final class Ctx {
		final ReplacementServer server;
		final Store store;
		final Sessions.Session session;
		final int uid;                                             // -1 when not logged in
		final Set<Integer> touchedUsers = new LinkedHashSet<>();
		final List<JSONArray> entityPaths = new ArrayList<>();

		Ctx(ReplacementServer server, Sessions.Session session) {
			this.server = server; this.store = server.store; this.session = session; this.uid = session.userId;
		}

		Store.User me() { return store.users.get(uid); }

		void touch(Iterable<Integer> userIds) { for (int u : userIds) touchedUsers.add(u); }
		void touch(int... userIds) { for (int u : userIds) touchedUsers.add(u); }

		/** A changed entity path, e.g. ("placesById", 3), sent to every logged-in session. */
		void changed(Object... path) { entityPaths.add(Json.arr(List.of(path))); }
	}

	static JSONObject obj(Object params) {
		if (params instanceof JSONObject) return (JSONObject) params;
		throw new ApiError("params must be a JSON object");
	}

	static String text(Object params) {
		if (params instanceof String) return (String) params;
		return params == null || params == JSONObject.NULL ? "" : params.toString();
	}

	static int intParam(JSONObject p, String key) {
		if (!p.has(key)) throw new ApiError("missing " + key);
		return p.optInt(key, -1);
	}

	static <T> T found(T x, String what) {
		if (x == null) throw new ApiError(what + " not found");
		return x;
	}

	static void require(boolean ok, String message) { if (!ok) throw new ApiError(message); }

	/** The pending invite named by p's "<what>Id" and addressed to the caller, answered as p's "accept" says. */
	static Store.Invite answer(Ctx c, Map<Integer, Store.Invite> table, JSONObject p, String what) {
		Store.Invite r = table.get(intParam(p, what + "Id"));
		require(r != null && r.pending() && r.receiverId == c.uid, what + " not found");
		r.state = p.optBoolean("accept") ? "accepted" : "declined";
		return r;
	}

	static Map<String, Call> all() {
		Map<String, Call> m = new TreeMap<>();
		AuthCalls.install(m);
		UserCalls.install(m);
		PlaceCalls.install(m);
		HangoutCalls.install(m);
		ConversationCalls.install(m);
		Geocoder.install(m);
		MiscCalls.install(m);
		return m;
	}
}
