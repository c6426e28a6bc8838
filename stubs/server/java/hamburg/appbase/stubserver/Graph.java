// A replacement of the app's server for this machine: the read side. It answers /api/get by walking
// each requested path over views of the store and merging
// the answers into one JSON tree. Views are lazy: a key is computed only when a path asks for it.
package hamburg.appbase.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class Graph {
	/** An object node: get(key) gives a scalar, leaf JSON, another node, a List (unindexed) or an Indexed list. */
	interface Getter { Object get(String key) throws Exception; }

	static final class Obj {
		final String[] plain;                                     // keys emitted when a path ends at this node
		final Getter getter;
		Obj(String[] plain, Getter getter) { this.plain = plain; this.getter = getter; }
	}

	/** An indexed list (messages, cockpit events): index 0 = newest, plus "length". */
	static final class Indexed {
		final int size; final IntFunction<Object> at;
		Indexed(int size, IntFunction<Object> at) { this.size = size; this.at = at; }
	}

	static final String[] USER_PLAIN = {"_id", "firstname", "lastname", "birthday", "isOnline", "status", "basedIn", "zip",
			"state", "country", "locationName", "lastLocationUpdate", "lastOnline", "friendIds", "positionId", "location", "picture"};
	static final String[] PLACE_PLAIN = {"_id", "userId", "name", "street", "streetNumber", "zip", "city", "state", "country",
			"description", "pricing", "price", "discount", "opening", "website", "phoneNumber", "location", "averageRating",
			"ratingCount", "isCrashpad"};
	static final String[] HANGOUT_PLAIN = {"_id", "creatorId", "title", "description", "time"};
	static final String[] CONVERSATION_PLAIN = {"_id", "name", "type", "creatorId"};
	static final String[] MESSAGE_PLAIN = {"_id", "time", "text", "type", "data", "userFromId", "conversationId", "picture"};
	static final String[] EVENT_PLAIN = {"_id", "type", "time", "airport", "location", "customData"};
	static final String[] INVITE_PLAIN = {"_id", "time"};
	static final String[] AIRLINE_PLAIN = {"_id", "name", "domains", "picture"};
	static final String[] NONE = {};

	private final Store st;
	private final Sessions sessions;
	private final int viewer;

	Graph(Store st, Sessions sessions, int viewer) { this.st = st; this.sessions = sessions; this.viewer = viewer; }

	// ---- the walk

	/** Answers {"paths":[path,...]}: one merged tree. */
	JSONObject read(JSONArray paths) throws Exception {
		JSONObject out = new JSONObject();
		for (int i = 0; i < paths.length(); i++) {
			Object w = walk(root(), segments(paths.getJSONArray(i)), 0);
			if (w != null) Json.merge(out, w);
		}
		return out;
	}

	/** A path element is a segment array (TreePathSegment.toJsonArray), a bare key, or {"from":a,"to":b}. */
	static List<List<Object>> segments(JSONArray path) throws Exception {
		List<List<Object>> segs = new ArrayList<>();
		for (int i = 0; i < path.length(); i++) {
			Object e = path.get(i);
			List<Object> seg = new ArrayList<>();
			if (e instanceof JSONArray) for (int j = 0; j < ((JSONArray) e).length(); j++) seg.addAll(segment(((JSONArray) e).get(j)));
			else seg.addAll(segment(e));
			segs.add(seg);
		}
		return segs;
	}

	private static List<Object> segment(Object e) {
		List<Object> out = new ArrayList<>();
		if (e instanceof JSONObject && ((JSONObject) e).has("from"))
			for (int k = ((JSONObject) e).optInt("from"); k <= ((JSONObject) e).optInt("to"); k++) out.add(k);
		else out.add(e);
		return out;
	}

	Object walk(Object v, List<List<Object>> segs, int i) throws Exception {
		if (v instanceof List || v instanceof JSONArray && i < segs.size()) {      // unindexed list: no segment consumed
			JSONArray out = new JSONArray();
			List<?> items = v instanceof List ? (List<?>) v : toList((JSONArray) v);
			for (Object e : items) {
				Object w = walk(e, segs, i);
				out.put(w == null ? new JSONObject() : w);
			}
			return out;
		}
		if (i == segs.size()) return whole(v);
		JSONObject out = new JSONObject();
		if (v instanceof Indexed) {
			Indexed ix = (Indexed) v;
			for (Object k : segs.get(i)) {
				if ("length".equals(k)) { out.put("length", ix.size); continue; }
				Integer idx = asInt(k);
				if (idx != null && idx >= 0 && idx < ix.size) {
					Object w = walk(ix.at.apply(idx), segs, i + 1);
					if (w != null) out.put(String.valueOf(idx), w);
				}
			}
			return out;
		}
		if (!(v instanceof Obj) && !(v instanceof JSONObject)) return null;  // a scalar cannot be walked into
		for (Object k : segs.get(i)) {
			String key = String.valueOf(k);
			Object child = v instanceof Obj ? ((Obj) v).getter.get(key) : ((JSONObject) v).opt(key);
			if (child == null || child == JSONObject.NULL) continue;
			Object w = walk(child, segs, i + 1);
			if (w != null) out.put(key, w);
		}
		return out;
	}

	/** The value at the end of a path, emitted whole (leaf JSON is copied, nodes give their plain keys). */
	Object whole(Object v) throws Exception {
		if (v instanceof JSONObject) return new JSONObject(v.toString());
		if (v instanceof JSONArray) return new JSONArray(v.toString());
		if (v instanceof Indexed) return Json.obj("length", ((Indexed) v).size);
		if (v instanceof List) return walk(v, List.of(), 0);
		if (v instanceof Obj) {
			JSONObject out = new JSONObject();
			for (String k : ((Obj) v).plain) {
				Object c = ((Obj) v).getter.get(k);
				if (c != null) out.put(k, whole(c));
			}
			return out;
		}
		return v;
	}

	private static List<Object> toList(JSONArray a) throws Exception {
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) out.add(a.get(i));
		return out;
	}

	private static Integer asInt(Object k) {
		if (k instanceof Number) return ((Number) k).intValue();
		try { return Integer.parseInt(String.valueOf(k)); } catch (NumberFormatException e) { return null; }
	}

	/** An object keyed by decimal ids (usersById, conversationWith, ...); unknown ids give null. */
	static Obj keyed(IntFunction<Object> byId) {
		return new Obj(NONE, k -> {
			Integer id = asInt(k);
			return id == null ? null : byId.apply(id);
		});
	}

	static <T> List<Object> map(Collection<T> items, Function<T, Object> f) {
		List<Object> out = new ArrayList<>();
		for (T x : items) if (x != null) out.add(f.apply(x));
		return out;
	}

	// ---- roots

	Obj root() {
		return new Obj(NONE, k -> switch (k) {
			case "usersById" -> keyed(id -> user(st.users.get(id)));
			case "placesById" -> keyed(id -> place(st.places.get(id)));
			case "hangoutsById" -> keyed(id -> hangout(st.hangouts.get(id)));
			case "conversationsById" -> keyed(id -> conversation(st.conversations.get(id)));
			case "userConversations" -> keyed(id -> st.users.containsKey(id) ? map(st.visibleConversations(id), this::conversation) : null);
			case "groupedHangoutsByPlaceId" -> keyed(id -> st.places.containsKey(id) ? map(hangoutsAt(id), this::hangout) : null);
			case "allPlaceTypes" -> new ArrayList<Object>(st.placeTypes);
			case "allGenders" -> new ArrayList<Object>(st.genders);
			case "allPositions" -> new ArrayList<Object>(st.positions);
			case "allAirlines" -> map(st.airlines.values(), this::airline);
			default -> null;
		});
	}

	/** Hangouts at a place from twelve hours ago on, time ascending. */
	private List<Store.Hangout> hangoutsAt(int placeId) {
		List<Store.Hangout> out = new ArrayList<>();
		for (Store.Hangout h : st.hangouts.values()) if (h.placeId == placeId && h.time >= Store.now() - 12 * 3600_000L) out.add(h);
		out.sort(Comparator.comparingLong((Store.Hangout h) -> h.time).thenComparingInt(h -> h.id));
		return out;
	}

	// ---- entity views

	JSONObject picture(int id) {
		Store.Picture p = st.pictures.get(id);
		return p == null ? null : p.json();
	}

	static JSONObject ref(List<JSONObject> table, int id) {
		for (JSONObject o : table) if (o.optInt("_id", -1) == id) return o;
		return null;
	}

	Obj airline(Store.Airline a) {
		if (a == null) return null;
		return new Obj(AIRLINE_PLAIN, k -> switch (k) {
			case "_id" -> a.id;
			case "name" -> a.name;
			case "domains" -> Json.arr(a.domains);
			case "picture" -> picture(a.pictureId);
			default -> null;
		});
	}

	Obj user(Store.User u) {
		if (u == null) return null;
		return new Obj(USER_PLAIN, k -> switch (k) {
			case "_id" -> u.id;
			case "firstname" -> u.firstname;
			case "lastname" -> u.lastname;
			case "birthday" -> u.birthday;
			case "isOnline" -> sessions.isOnline(u.id);
			case "status" -> u.status;
			case "basedIn" -> u.basedIn;
			case "zip" -> u.zip;
			case "state" -> u.state;
			case "country" -> u.country;
			case "locationName" -> u.locationName;
			case "lastLocationUpdate" -> u.lastLocationUpdate == -1 ? null : u.lastLocationUpdate;
			case "location" -> u.lat == null ? null : Json.obj("lat", u.lat, "lng", u.lng);
			case "lastOnline" -> Store.iso(u.lastActive);
			case "friendIds" -> Json.arr(st.friendIds(u.id));
			case "positionId" -> u.positionId < 0 ? null : u.positionId;
			case "genderId" -> u.genderId < 0 ? null : u.genderId;
			case "airlineId" -> u.airlineId;
			case "gender" -> ref(st.genders, u.genderId);
			case "position" -> ref(st.positions, u.positionId);
			case "airline" -> airline(st.airlines.get(u.airlineId));
			case "picture" -> picture(u.pictureId);
			case "titleImage" -> picture(u.titleImageId);
			case "unreadInboxCount" -> st.unreadInboxCount(u.id);
			case "userFriends" -> map(st.friendIds(u.id), id -> user(st.users.get(id)));
			case "usersByDistance" -> usersByDistance(u);
			case "placesByDistance" -> placesByDistance(u);
			case "cockpitEvents" -> events(feedOf(u.id));
			case "ownCockpitEvents" -> events(st.eventsOf(Set.of(u.id)));
			case "userFriendRequests" -> map(st.pendingFor(st.friendRequests, u.id), this::invite);
			case "userHangoutInvites" -> map(st.pendingFor(st.hangoutInvites, u.id), this::invite);
			case "conversationWith" -> keyed(x -> {
				Store.Conversation c = st.singleBetween(u.id, x);
				return Json.obj("_id", c == null ? -1 : c.id);
			});
			case "isFriend" -> keyed(x -> st.areFriends(u.id, x));
			case "hasPendingFriendRequestWith" -> keyed(x -> st.pendingFriendRequest(u.id, x) != null);
			default -> null;
		});
	}

	private List<Store.Event> feedOf(int uid) {
		Set<Integer> who = new TreeSet<>(st.friendIds(uid));
		who.add(uid);
		return st.eventsOf(who);
	}

	/** Other users with a known location within 200 km, nearest first (at most 100); [] without own location. */
	private List<Object> usersByDistance(Store.User u) {
		List<Object> out = new ArrayList<>();
		if (u.lat == null) return out;
		List<Store.User> near = new ArrayList<>();
		for (Store.User o : st.users.values())
			if (o.id != u.id && o.lat != null && Store.km(u.lat, u.lng, o.lat, o.lng) <= 200) near.add(o);
		near.sort(Comparator.comparingDouble((Store.User o) -> Store.km(u.lat, u.lng, o.lat, o.lng)).thenComparingInt(o -> o.id));
		for (Store.User o : near.subList(0, Math.min(100, near.size()))) {
			double km = Store.km(u.lat, u.lng, o.lat, o.lng);
			out.add(new Obj(NONE, k -> switch (k) {
				case "info" -> Json.obj("distance", km, "_id", o.id);
				case "user" -> user(o);
				default -> null;
			}));
		}
		return out;
	}

	/** Places within 50 km, nearest first (at most 200); without own location the first 200 by id. */
	private List<Object> placesByDistance(Store.User u) {
		List<Store.Place> list = u.lat != null ? st.placesNear(u.lat, u.lng, 50, 200)
				: new ArrayList<>(st.places.values()).subList(0, Math.min(200, st.places.size()));
		return map(list, this::place);
	}

	private Indexed events(List<Store.Event> newestFirst) {
		return new Indexed(newestFirst.size(), i -> event(newestFirst.get(i)));
	}

	Obj place(Store.Place p) {
		if (p == null) return null;
		return new Obj(PLACE_PLAIN, k -> switch (k) {
			case "_id" -> p.id;
			case "userId" -> p.ownerId;
			case "user" -> user(st.users.get(p.ownerId));
			case "price" -> p.price < 0 ? null : p.price;
			case "location" -> Json.obj("lat", p.lat, "lng", p.lng);
			case "averageRating" -> p.ratings.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);
			case "ratingCount" -> p.ratings.size();
			case "ratingByUserId" -> keyed(x -> p.ratings.get(x));
			case "isCrashpad" -> p.typeId == 0;
			case "typeId" -> p.typeId;
			case "type" -> ref(st.placeTypes, p.typeId);
			case "pictures" -> map(p.pictureIds, this::picture);
			case "googlePlaceId" -> p.googlePlaceId;
			default -> p.text.get(k);
		});
	}

	Obj hangout(Store.Hangout h) {
		if (h == null) return null;
		return new Obj(HANGOUT_PLAIN, k -> switch (k) {
			case "_id" -> h.id;
			case "creatorId" -> h.creatorId;
			case "title" -> h.title;
			case "description" -> h.description;
			case "time" -> h.time;
			case "placeId" -> h.placeId;
			case "place" -> place(st.places.get(h.placeId));
			case "conversation" -> conversation(st.conversations.get(h.conversationId));
			default -> null;
		});
	}

	/** The member a "single" conversation shows to the viewer: the other one. */
	private Store.User otherMember(Store.Conversation c) {
		for (int id : c.members.keySet()) if (id != viewer) return st.users.get(id);
		return null;
	}

	String conversationName(Store.Conversation c) {
		switch (c.type) {
			case "single": { Store.User o = otherMember(c); return o == null ? "" : o.fullName(); }
			case "hangout": { Store.Hangout h = st.hangouts.get(c.hangoutId); return h == null ? c.name : h.title; }
			default: return c.name;
		}
	}

	private JSONObject conversationPicture(Store.Conversation c) {
		if (c.type.equals("single")) { Store.User o = otherMember(c); return o == null ? null : picture(o.pictureId); }
		if (c.type.equals("hangout")) {
			Store.Hangout h = st.hangouts.get(c.hangoutId);
			Store.Place p = h == null ? null : st.places.get(h.placeId);
			return p == null || p.pictureIds.isEmpty() ? null : picture(p.pictureIds.get(0));
		}
		return picture(c.pictureId);
	}

	Obj conversation(Store.Conversation c) {
		if (c == null) return null;
		return new Obj(CONVERSATION_PLAIN, k -> switch (k) {
			case "_id" -> c.id;
			case "type" -> c.type;
			case "creatorId" -> c.creatorId;
			case "name" -> conversationName(c);
			case "picture" -> conversationPicture(c);
			case "isOnline" -> c.members.keySet().stream().anyMatch(id -> id != viewer && sessions.isOnline(id));
			case "users" -> map(c.members.keySet(), id -> user(st.users.get(id)));
			case "messages" -> new Indexed(c.messages.size(), i -> message(c.messages.get(c.messages.size() - 1 - i)));
			case "lastMessage" -> c.last() == null ? null : message(c.last());
			case "hangout" -> hangout(st.hangouts.get(c.hangoutId));
			case "readingStatus" -> readingStatus(c);
			case "hasUnreadMessagesForUserId" -> keyed(x -> st.hasUnread(c, x));
			default -> null;
		});
	}

	private JSONArray readingStatus(Store.Conversation c) {
		JSONArray out = new JSONArray();
		c.members.forEach((id, m) -> {
			if (m.lastReadTime > 0) out.put(Json.obj("userId", id, "timestamp", (int) (m.lastReadTime / 1000)));
		});
		return out;
	}

	Obj message(Store.Message m) {
		return new Obj(MESSAGE_PLAIN, k -> switch (k) {
			case "_id" -> m.id;
			case "time" -> m.time;
			case "text" -> m.text;
			case "type" -> m.type;
			case "data" -> m.data;
			case "userFromId" -> m.senderId;
			case "conversationId" -> m.conversationId;
			case "userFrom" -> user(st.users.get(m.senderId));
			case "picture" -> picture(m.pictureId);
			default -> null;
		});
	}

	/** A message as addMessageToConversation answers it: plain keys plus userFrom. */
	JSONObject messageJson(Store.Message m) throws Exception {
		JSONObject out = (JSONObject) whole(message(m));
		Object from = whole(user(st.users.get(m.senderId)));
		if (from != null) out.put("userFrom", from);
		return out;
	}

	Obj event(Store.Event e) {
		return new Obj(EVENT_PLAIN, k -> switch (k) {
			case "_id" -> e.id;
			case "type" -> e.type;
			case "time" -> e.time;
			case "airport" -> e.airport;
			case "location" -> e.location;
			case "customData" -> e.customData;
			case "user" -> user(st.users.get(e.userId));
			case "place" -> place(st.places.get(e.placeId));
			case "hangout" -> hangout(st.hangouts.get(e.hangoutId));
			case "picture" -> picture(e.pictureId);
			case "titleImage" -> picture(e.titleImageId);
			default -> null;
		});
	}

	/** A friend request or hangout invite (a friend request has no hangout: hangoutId -1). */
	Obj invite(Store.Invite r) {
		return new Obj(INVITE_PLAIN, k -> switch (k) {
			case "_id" -> r.id;
			case "time" -> r.time;
			case "sender" -> user(st.users.get(r.senderId));
			case "hangout" -> hangout(st.hangouts.get(r.hangoutId));
			default -> null;
		});
	}
}
