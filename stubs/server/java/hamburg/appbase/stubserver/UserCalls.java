// A replacement of the app's server for this machine: users and friends: profile,
// pictures, location (with the "has landed" cockpit event), push routes, friend requests, search.
package hamburg.appbase.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the user and friend calls in the shared call map. Each call changes the caller's User
 * or the friend tables, may add a cockpit event through store.event, and passes the ids of
 * affected users to c.touch. addFriendRequest refuses a request to yourself. For a duplicate
 * pending request or an existing friendship it returns a message string instead of an error.
 */
final class UserCalls {
	private UserCalls() {}

	static void install(Map<String, Calls.Call> m) {
		m.put("updateUser", UserCalls::updateUser);
		m.put("updateUserPicture", (c, p) -> ownImage(c, p, false));
		m.put("updateUserTitleImage", (c, p) -> ownImage(c, p, true));
		m.put("updateLocation", UserCalls::updateLocation);
		m.put("androidAddRoute", (c, p) -> { c.store.pushRoutes.put(Calls.obj(p).getString("token"), c.uid); return "ok"; });
		m.put("androidRemoveRoute", (c, p) -> { c.store.pushRoutes.remove(Calls.obj(p).getString("token")); return "ok"; });
		m.put("addFriendRequest", UserCalls::addFriendRequest);
		m.put("handleFriendRequest", UserCalls::handleFriendRequest);
		m.put("removeFriends", UserCalls::removeFriends);
		m.put("searchUsers", UserCalls::searchUsers);
	}

	/** Overwrites the keys sent; birthday -1 clears it; a new non-empty status makes cockpit event 5. */
	private static Object updateUser(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.User u = c.me();
		String oldStatus = u.status;
		if (p.has("firstname")) u.firstname = p.optString("firstname");
		if (p.has("lastname")) u.lastname = p.optString("lastname");
		if (p.has("status")) u.status = p.optString("status");
		if (p.has("basedIn")) u.basedIn = p.optString("basedIn");
		if (p.has("zip")) u.zip = p.optString("zip");
		if (p.has("state")) u.state = p.optString("state");
		if (p.has("country")) u.country = p.optString("country");
		if (p.has("genderId")) u.genderId = p.optInt("genderId", -1);
		if (p.has("positionId")) u.positionId = p.optInt("positionId", -1);
		if (p.has("birthday")) u.birthday = p.optLong("birthday", -1);
		if (!u.status.isEmpty() && !u.status.equals(oldStatus)) c.store.event(5, u.id).customData = Json.obj("status", u.status);
		c.touch(u.id);
		return "ok";
	}

	/** The caller's picture (cockpit event 4) or title image (event 8) from an upload ticket. */
	private static Object ownImage(Calls.Ctx c, Object params, boolean title) {
		int id = c.store.pictureFromTicket(Json.str(Calls.obj(params), "ticketId")).id;
		Store.Event e = c.store.event(title ? 8 : 4, c.uid);
		if (title) c.me().titleImageId = e.titleImageId = id;
		else c.me().pictureId = e.pictureId = id;
		c.touch(c.uid);
		return "ok";
	}

	/** Stores the fix; locationName = nearest gazetteer city (100 km); a new city makes cockpit event 0. */
	private static Object updateLocation(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Calls.require(p.has("latitude") && p.has("longitude"), "latitude and longitude required");
		Store.User u = c.me();
		u.lat = p.optDouble("latitude");
		u.lng = p.optDouble("longitude");
		u.lastLocationUpdate = Store.now();
		Store.City city = c.store.nearestCity(u.lat, u.lng, 100);
		String name = city == null ? "" : city.name;
		if (city != null && !name.equals(u.locationName)) {
			Store.Event e = c.store.event(0, u.id);
			e.airport = city.airport;
			e.location = city.name + ", " + city.country;
		}
		u.locationName = name;
		c.touch(u.id);
		return "ok";
	}

	private static Object addFriendRequest(Calls.Ctx c, Object params) {
		int to = Calls.intParam(Calls.obj(params), "receiverId");
		Store.User receiver = Calls.found(c.store.users.get(to), "user");
		Calls.require(to != c.uid, "cannot send a friend request to yourself");
		if (c.store.pendingFriendRequest(c.uid, to) != null) return "friendRequest already exists";
		if (c.store.areFriends(c.uid, to)) return "already friends";
		Store.Invite r = new Store.Invite();
		r.id = c.store.nextId(); r.senderId = c.uid; r.receiverId = to; r.time = Store.now();
		c.store.friendRequests.put(r.id, r);
		c.store.push(receiver.id, "Friend request", c.me().fullName() + " wants to add you to the crew");
		c.touch(c.uid, to);
		return "friendRequest sent";
	}

	private static Object handleFriendRequest(Calls.Ctx c, Object params) {
		Store.Invite r = Calls.answer(c, c.store.friendRequests, Calls.obj(params), "friendRequest");
		if (r.state.equals("accepted")) c.store.befriend(r.senderId, r.receiverId, true);
		c.touch(r.senderId, r.receiverId);
		return "ok";
	}

	private static Object removeFriends(Calls.Ctx c, Object params) {
		for (int id : Json.ints(Calls.obj(params).optJSONArray("userIds"))) {
			c.store.befriend(c.uid, id, false);
			c.touch(id);
		}
		c.touch(c.uid);
		return "ok";
	}

	/** Case-insensitive substring of first name, last name, full name or mail; at most 50, id order. */
	private static Object searchUsers(Calls.Ctx c, Object params) {
		String q = Store.normalise(Json.str(Calls.obj(params), "searchString"));
		List<Integer> ids = new ArrayList<>();
		for (Store.User u : c.store.users.values()) {
			String hay = Store.normalise(u.firstname + "|" + u.lastname + "|" + u.firstname + u.lastname + "|" + u.mail);
			if (u.confirmed && hay.contains(q) && ids.size() < 50) ids.add(u.id);
		}
		return Json.obj("userIds", Json.arr(ids));
	}
}
