// A replacement of the app's server for this machine: the transport. One loopback HTTP port (JDK
// HttpServer) speaks the app's wire protocol: /api/connect, /api/disconnect, /api/get, /api/call,
// /api/events (long poll), POST .../media and GET .../media/<name>, plus the mail links
// /confirm/<token> and /pwreset/<token>?password=. Start with ReplacementServer.start(port) or main.
package hamburg.appbase.stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one loopback port, with every request run by handle on a daemon thread pool. Paths under
 * /api/ go to api: connect opens a session, and other operations need a known X-Session header.
 * get and call lock the store and refresh the user's lastActive. A call runs its Calls entry and
 * then, in a finally block, hands the touched users and entity paths to sessions.invalidate. A
 * session with no login may only read paths whose first segment is allAirlines, or run calls in
 * Calls.EXEMPT. Errors from api come back as status 200 with an error field. Other throwables give
 * status 500 unless stop has begun.
 */
public final class ReplacementServer {
	static final long POLL_MS = 12_000;

	final Store store;
	final Sessions sessions = new Sessions();
	private final Map<String, Calls.Call> calls = Calls.all();
	private final HttpServer http;
	private volatile boolean stopped;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "replacement-server");
		t.setDaemon(true);
		return t;
	});

	private ReplacementServer(int port) throws IOException {
		try {
			store = new Store();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load reference data", e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts the server on the port (0 = a free one). */
	public static ReplacementServer start(int port) throws IOException { return new ReplacementServer(port); }

	public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() {
		stopped = true;
		for (Sessions.Session s : sessions.all()) sessions.close(s);
		http.stop(0);
		pool.shutdownNow();
	}

	/** The data model, for tests (lock it while reading: synchronized (server.store()) {..}). */
	public Store store() { return store; }

	public Sessions sessions() { return sessions; }

	public static void main(String[] args) throws Exception {
		ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/api/")) {                       // GET /api/events, POST the others
				send(ex, 200, "application/json", api(path.substring(5), ex.getRequestHeaders().getFirst("X-Session"), body).toString());
			} else if (method.equals("POST") && path.endsWith("/media")) {
				send(ex, 200, "application/json", Media.upload(store, ex.getRequestHeaders().getFirst("Content-Type"), body));
			} else if (method.equals("GET") && path.contains("/media/")) {
				byte[] file = Media.file(store, path);
				if (file == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "image/jpeg", file);
			} else if (method.equals("GET") && (path.startsWith("/confirm/") || path.startsWith("/pwreset/"))) {
				String answer;
				synchronized (store) { answer = AuthCalls.mailLink(store, path, ex.getRequestURI().getRawQuery()); }
				send(ex, answer == null ? 404 : 200, "text/plain", answer == null ? "unknown token" : answer);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Throwable t) {
			if (stopped) return;                                   // a long poll cut short by stop()
			t.printStackTrace();
			try { send(ex, 500, "text/plain", String.valueOf(t)); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) ex.getResponseBody().write(bytes);
	}

	private JSONObject api(String op, String sessionId, byte[] body) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		JSONObject req = text.isEmpty() ? new JSONObject() : new JSONObject(text);
		if (op.equals("connect")) return Json.obj("sessionId", sessions.open().id);
		Sessions.Session s = sessions.get(sessionId);
		if (op.equals("disconnect")) {
			if (s != null) sessions.close(s);
			return new JSONObject();
		}
		if (s == null) return Json.obj("error", "no session");
		switch (op) {
			case "events": return sessions.poll(s, POLL_MS);
			case "get": return get(s, req.optJSONArray("paths") == null ? new JSONArray() : req.optJSONArray("paths"));
			case "call": return call(s, req.optString("name"), req.opt("params"));
			default: return Json.obj("error", "unknown operation " + op);
		}
	}

	private JSONObject get(Sessions.Session s, JSONArray paths) throws Exception {
		boolean exempt = true;
		for (int i = 0; i < paths.length(); i++) {
			JSONArray p = paths.optJSONArray(i);
			exempt &= p != null && p.length() > 0 && Graph.segments(p).get(0).equals(List.of("allAirlines"));
		}
		if (s.userId < 0 && !exempt) return Json.obj("error", "not authenticated");
		synchronized (store) {
			active(s);
			return Json.obj("result", new Graph(store, sessions, s.userId).read(paths));
		}
	}

	private JSONObject call(Sessions.Session s, String name, Object params) {
		Calls.Call f = calls.get(name);
		if (f == null) return Json.obj("error", "unknown call " + name);
		if (s.userId < 0 && !Calls.EXEMPT.contains(name)) return Json.obj("error", "not authenticated");
		synchronized (store) {
			active(s);
			Calls.Ctx ctx = new Calls.Ctx(this, s);
			try {
				Object result = f.run(ctx, params == JSONObject.NULL ? null : params);
				return Json.obj("result", result == null ? JSONObject.NULL : result);
			} catch (Calls.ApiError e) {
				return Json.obj("error", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return Json.obj("error", name + ": " + e);
			} finally {
				sessions.invalidate(ctx.touchedUsers, ctx.entityPaths);
			}
		}
	}

	private void active(Sessions.Session s) {
		Store.User u = store.users.get(s.userId);
		if (u != null) u.lastActive = Store.now();
	}
}
