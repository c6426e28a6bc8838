// A replacement of the app's server for this machine: its one in-memory data model, the
// reference data read from reference.json, and the derived values several calls and reads
// share. Every public map and list here may be inspected by tests; all access is under the store's lock.
package hamburg.appbase.stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every table in memory and takes no lock of its own, so ReplacementServer synchronizes on
 * the instance. Users, pictures, events and invites draw ids from one shared counter. Upload
 * tickets use a separate counter, so ticket t3 maps to file upload-3.jpg. The constructor reads
 * reference.json from the classpath, or else from stubs/server/resources relative to the working
 * folder. Each airline gets a generated placeholder picture, and default-user.jpg is stored last.
 * Friendship is stored in both directions. A conversation is unread for u if any message after u's
 * lastReadMessageId came from someone else. eventsOf adds a type 6 birthday event at most once per
 * calendar year, using the system time zone, and sorts newest first by time, then by id. Distances
 * use the haversine formula with a 6371 km radius.
 */
public final class Store {
	public static final String[] SIZE_KEYS = {"original", "tiny", "tinySmall", "small", "smallMiddle", "middle",
			"middleLarge", "large", "extraLarge", "extraExtraLarge"};

	public static final class User {
		public int id, airlineId = -1, genderId = -1, positionId = -1, pictureId = -1, titleImageId = -1;
		public String ident, authSalt, authHash, confirmToken, resetToken;
		public boolean confirmed;
		public String firstname = "", lastname = "", mail = "", status = "", basedIn = "", zip = "", state = "",
				country = "", locationName = "";
		public long birthday = -1, lastLocationUpdate = -1, lastActive;
		public Double lat, lng;
		public String fullName() { return (firstname + " " + lastname).trim(); }
	}

	public static final class Picture {
		public final int id; public final String file;
		Picture(int id, String file) { this.id = id; this.file = file; }
		public JSONObject json() {
			JSONObject size = new JSONObject();
			for (String k : SIZE_KEYS) Json.put(size, k, "/media/" + file);
			return Json.obj("id", id, "size", size);
		}
	}

	public static final class Airline {
		public int id, pictureId; public String name; public List<String> domains = new ArrayList<>();
	}

	public static final class City {
		public String name, state, country, countryCode, postalCode, airport; public double lat, lng;
	}

	public static final class Place {
		public int id, ownerId, typeId = 10, price = -1;
		public double lat, lng;
		public String googlePlaceId;
		public final Map<String, String> text = new LinkedHashMap<>();   // name, street, city, description, ...
		public final List<Integer> pictureIds = new ArrayList<>();
		public final Map<Integer, Double> ratings = new LinkedHashMap<>(); // userId -> rating
		public String text(String key) { return text.getOrDefault(key, ""); }
	}

	public static final class Hangout {
		public int id, creatorId, placeId, conversationId;
		public String title = "", description = "";
		public long time;
	}

	public static final class Invite {                                    // friend request or hangout invite
		public int id, senderId, receiverId, hangoutId = -1;
		public long time; public String state = "pending";
		public boolean pending() { return state.equals("pending"); }
	}

	public static final class Member { public boolean hidden; public int lastReadMessageId; public long lastReadTime; }

	public static final class Conversation {
		public int id, creatorId, pictureId = -1, hangoutId = -1;
		public String type, name = "";
		public final Map<Integer, Member> members = new LinkedHashMap<>();
		public final List<Message> messages = new ArrayList<>();          // oldest first
		public Message last() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
	}

	public static final class Message {
		public int id, conversationId, senderId, pictureId = -1;
		public String type = "standard", text = "", data;
		public long time;
	}

	public static final class Event {                                     // cockpit event, types 0..8
		public int id, type, userId, placeId = -1, hangoutId = -1, pictureId = -1, titleImageId = -1;
		public String airport, location;
		public JSONObject customData = new JSONObject();
		public long time;
	}

	// reference data
	public final List<JSONObject> genders = new ArrayList<>(), positions = new ArrayList<>(), placeTypes = new ArrayList<>();
	public final Map<Integer, Airline> airlines = new LinkedHashMap<>();
	public final List<City> cities = new ArrayList<>();
	// core tables
	public final Map<Integer, User> users = new TreeMap<>();
	public final Map<Integer, Picture> pictures = new TreeMap<>();
	public final Map<Integer, Place> places = new TreeMap<>();
	public final Map<Integer, Hangout> hangouts = new TreeMap<>();
	public final Map<Integer, Conversation> conversations = new TreeMap<>();
	public final Map<Integer, Invite> friendRequests = new TreeMap<>(), hangoutInvites = new TreeMap<>();
	public final Map<Integer, Set<Integer>> friends = new TreeMap<>();
	public final List<Event> events = new ArrayList<>();                  // oldest first
	public final Map<Integer, List<Integer>> pendingPlacePictures = new TreeMap<>();
	// media: stored files by name, upload tickets -> file name
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	public final Map<String, String> tickets = new LinkedHashMap<>();
	// push routes (token -> user) and the outbox of push messages that a real server would hand to GCM
	public final Map<String, Integer> pushRoutes = new LinkedHashMap<>();
	public final List<JSONObject> pushOutbox = new ArrayList<>();
	// things only stored
	public final List<JSONObject> feedback = new ArrayList<>(), reports = new ArrayList<>(), domainRequests = new ArrayList<>(),
			placeChangeRequests = new ArrayList<>(), mailOutbox = new ArrayList<>();

	private int nextId = 1;
	private int ticketCount = 0;

	Store() throws Exception {
		JSONObject ref = new JSONObject(readReference());
		JSONArray a = ref.getJSONArray("genders");
		for (int i = 0; i < a.length(); i++) genders.add(a.getJSONObject(i));
		a = ref.getJSONArray("positions");
		for (int i = 0; i < a.length(); i++) positions.add(a.getJSONObject(i));
		a = ref.getJSONArray("placeTypes");
		for (int i = 0; i < a.length(); i++) placeTypes.add(a.getJSONObject(i));
		a = ref.getJSONArray("airlines");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Airline al = new Airline();
			al.id = o.getInt("_id");
			al.name = o.getString("name");
			for (int d = 0; d < o.getJSONArray("domains").length(); d++) al.domains.add(o.getJSONArray("domains").getString(d));
			al.pictureId = newPicture(storeFile("airline-" + al.id + ".jpg", Media.placeholderJpeg(o.optInt("color", 0x1f4e8c)))).id;
			airlines.put(al.id, al);
		}
		a = ref.getJSONArray("gazetteer");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			City c = new City();
			c.name = o.getString("name"); c.state = o.getString("state"); c.country = o.getString("country"); c.countryCode = o.getString("countryCode");
			c.postalCode = o.getString("postalCode"); c.airport = o.getString("airport");
			c.lat = o.getDouble("lat"); c.lng = o.getDouble("lng");
			cities.add(c);
		}
		storeFile("default-user.jpg", Media.placeholderJpeg(0x9aa5b1));
	}

	private static String readReference() throws Exception {
		try (InputStream in = Store.class.getResourceAsStream("/reference.json")) {
			if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return Files.readString(Paths.get("stubs/server/resources/reference.json"));   // run from the project folder
	}

	int nextId() { return nextId++; }

	static long now() { return System.currentTimeMillis(); }

	static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }

	/** Normalised identifier / mail: whitespace removed, lower-case. */
	static String normalise(String s) { return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(); }

	public User userByIdent(String ident) {
		String n = normalise(ident);
		for (User u : users.values()) if (n.equals(u.ident)) return u;
		return null;
	}

	// ---- media and pictures

	String storeFile(String name, byte[] bytes) { files.put(name, bytes); return name; }

	String newTicket(byte[] bytes) {
		int n = ++ticketCount;
		String file = storeFile("upload-" + n + ".jpg", bytes);
		String ticket = "t" + n;
		tickets.put(ticket, file);
		return ticket;
	}

	Picture newPicture(String file) {
		Picture p = new Picture(nextId(), file);
		pictures.put(p.id, p);
		return p;
	}

	/** Turns an upload ticket into a Picture. */
	Picture pictureFromTicket(String ticket) {
		String file = ticket == null ? null : tickets.get(ticket);
		if (file == null) throw new Calls.ApiError("unknown ticketId " + ticket);
		return newPicture(file);
	}

	// ---- friends and requests

	public boolean areFriends(int a, int b) { return friends.getOrDefault(a, Set.of()).contains(b); }

	void befriend(int a, int b, boolean on) {
		if (on) {
			friends.computeIfAbsent(a, k -> new TreeSet<>()).add(b);
			friends.computeIfAbsent(b, k -> new TreeSet<>()).add(a);
		} else {
			friends.getOrDefault(a, new TreeSet<>()).remove(b);
			friends.getOrDefault(b, new TreeSet<>()).remove(a);
		}
	}

	public Set<Integer> friendIds(int u) { return friends.getOrDefault(u, Set.of()); }

	public Invite pendingFriendRequest(int a, int b) {
		for (Invite r : friendRequests.values())
			if (r.pending() && (r.senderId == a && r.receiverId == b || r.senderId == b && r.receiverId == a)) return r;
		return null;
	}

	/** Pending items addressed to u, newest first. */
	List<Invite> pendingFor(Map<Integer, Invite> table, int u) {
		List<Invite> out = new ArrayList<>();
		for (Invite r : table.values()) if (r.pending() && r.receiverId == u) out.add(0, r);
		return out;
	}

	// ---- conversations

	public Conversation singleBetween(int a, int b) {
		if (a == b) return null;
		for (Conversation c : conversations.values())
			if ("single".equals(c.type) && c.members.size() == 2 && c.members.containsKey(a) && c.members.containsKey(b)) return c;
		return null;
	}

	/** Conversations with u as a member and not hidden for u, in id order (stable for positional merges). */
	public List<Conversation> visibleConversations(int u) {
		List<Conversation> out = new ArrayList<>();
		for (Conversation c : conversations.values()) {
			Member m = c.members.get(u);
			if (m != null && !m.hidden) out.add(c);
		}
		return out;
	}

	public boolean hasUnread(Conversation c, int u) {
		Member m = c.members.get(u);
		if (m == null) return false;
		for (int i = c.messages.size() - 1; i >= 0; i--) {
			Message msg = c.messages.get(i);
			if (msg.id <= m.lastReadMessageId) break;
			if (msg.senderId != u) return true;
		}
		return false;
	}

	public int unreadInboxCount(int u) {
		int n = pendingFor(friendRequests, u).size() + pendingFor(hangoutInvites, u).size();
		for (Conversation c : visibleConversations(u)) if (hasUnread(c, u)) n++;
		return n;
	}

	void markRead(Conversation c, int u, int upToMessageId) {
		Member m = c.members.get(u);
		if (m == null) return;
		m.lastReadMessageId = Math.max(m.lastReadMessageId, upToMessageId);
		m.lastReadTime = now();
	}

	// ---- places, distance, gazetteer

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Places within maxKm of the point, nearest first. */
	public List<Place> placesNear(double lat, double lng, double maxKm, int limit) {
		List<Place> out = new ArrayList<>();
		for (Place p : places.values()) if (km(lat, lng, p.lat, p.lng) <= maxKm) out.add(p);
		out.sort(Comparator.comparingDouble(p -> km(lat, lng, p.lat, p.lng)));
		return out.size() > limit ? out.subList(0, limit) : out;
	}

	/** The nearest gazetteer city within maxKm, or null. */
	public City nearestCity(double lat, double lng, double maxKm) {
		City best = null;
		for (City c : cities) if (km(lat, lng, c.lat, c.lng) <= maxKm && (best == null || km(lat, lng, c.lat, c.lng) < km(lat, lng, best.lat, best.lng))) best = c;
		return best;
	}

	// ---- cockpit

	Event event(int type, int userId) {
		Event e = new Event();
		e.id = nextId(); e.type = type; e.userId = userId; e.time = now();
		events.add(e);
		return e;
	}

	/** Events of the given users, newest first; birthday events (type 6) are made lazily, once a year. */
	public List<Event> eventsOf(Set<Integer> userIds) {
		LocalDate today = LocalDate.now();
		for (int uid : userIds) {
			User u = users.get(uid);
			if (u == null || u.birthday == -1) continue;
			LocalDate b = Instant.ofEpochMilli(u.birthday).atZone(ZoneId.systemDefault()).toLocalDate();
			if (b.getMonth() != today.getMonth() || b.getDayOfMonth() != today.getDayOfMonth()) continue;
			boolean done = false;
			for (Event e : events)
				done |= e.type == 6 && e.userId == uid && Instant.ofEpochMilli(e.time).atZone(ZoneId.systemDefault()).getYear() == today.getYear();
			if (!done) event(6, uid);
		}
		List<Event> out = new ArrayList<>();
		for (Event e : events) if (userIds.contains(e.userId)) out.add(0, e);
		out.sort(Comparator.comparingLong((Event e) -> -e.time).thenComparingInt(e -> -e.id));
		return out;
	}

	// ---- push

	/** Queues a push message for every route of the user (no real GCM here). */
	void push(int userId, String title, String body) {
		for (Map.Entry<String, Integer> r : pushRoutes.entrySet())
			if (r.getValue() == userId)
				pushOutbox.add(Json.obj("to", r.getKey(), "userId", userId, "time", now(), "data", Json.obj("title", title, "body", body)));
	}
}
