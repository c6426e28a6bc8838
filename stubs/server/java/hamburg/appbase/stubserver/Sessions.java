// A replacement of the app's server for this machine: connections (sessions) of the wire protocol,
// their login, and the invalidate events each one collects for its long poll on /api/events.
package hamburg.appbase.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sessions {
	static final long ONLINE_MS = 5 * 60 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static final class Session {
		public final String id;
		public volatile int userId = -1;                       // -1 until loginStep2 succeeds
		volatile long lastSeen = Store.now();
		String sessionSalt, saltIdent;                          // pending loginStep1, used once
		final Set<String> pending = new LinkedHashSet<>();      // invalidate paths as JSON text, deduplicated
		volatile boolean closed;
		Session(String id) { this.id = id; }
	}

	private final Map<String, Session> byId = new ConcurrentHashMap<>();

	static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	Session open() {
		Session s = new Session(random(18));
		byId.put(s.id, s);
		return s;
	}

	Session get(String id) {
		Session s = id == null ? null : byId.get(id);
		if (s != null) s.lastSeen = Store.now();
		return s;
	}

	void close(Session s) {
		byId.remove(s.id);
		synchronized (s) { s.closed = true; s.notifyAll(); }
	}

	public Collection<Session> all() { return byId.values(); }

	public boolean isOnline(int userId) {
		for (Session s : byId.values()) if (s.userId == userId && Store.now() - s.lastSeen < ONLINE_MS) return true;
		return false;
	}

	/** Per-user paths go to that user's sessions, entity paths to every logged-in session. */
	void invalidate(Collection<Integer> users, List<JSONArray> entityPaths) {
		for (Session s : byId.values()) {
			if (s.userId < 0) continue;
			List<String> paths = new ArrayList<>();
			if (users.contains(s.userId)) {
				paths.add(Json.arr(List.of("userConversations", s.userId)).toString());
				paths.add(Json.arr(List.of("usersById", s.userId)).toString());
			}
			for (JSONArray p : entityPaths) paths.add(p.toString());
			if (paths.isEmpty()) continue;
			synchronized (s) { s.pending.addAll(paths); s.notifyAll(); }
		}
	}

	/** The long poll: waits up to timeoutMs for events, then answers (an empty list on timeout). */
	JSONObject poll(Session s, long timeoutMs) throws Exception {
		long end = Store.now() + timeoutMs;
		JSONArray events = new JSONArray();
		synchronized (s) {
			while (s.pending.isEmpty() && !s.closed && Store.now() < end) s.wait(Math.max(1, end - Store.now()));
			if (s.closed) return Json.obj("error", "no session");
			if (!s.pending.isEmpty()) {
				JSONArray paths = new JSONArray();
				for (String p : s.pending) paths.put(new JSONArray(p));
				s.pending.clear();
				events.put(Json.obj("type", "invalidate", "paths", paths));
			}
		}
		s.lastSeen = Store.now();
		return Json.obj("events", events);
	}
}
