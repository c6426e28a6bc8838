// A replacement of the app's server for this machine: hangouts. A hangout has a
// conversation of type "hangout"; its members are the attendees (the creator from the start).
package hamburg.appbase.stubserver;

import java.util.Map;

import org.json.JSONObject;

final class HangoutCalls {
	private HangoutCalls() {}

	static void install(Map<String, Calls.Call> m) {
		m.put("addHangout", HangoutCalls::addHangout);
		m.put("updateHangout", HangoutCalls::updateHangout);
		m.put("joinHangout", (c, p) -> { join(c, hangout(c, Calls.intParam(Calls.obj(p), "hangoutId"))); return "ok"; });
		m.put("leaveHangout", HangoutCalls::leaveHangout);
		m.put("addHangoutInvite", HangoutCalls::addHangoutInvite);
		m.put("handleHangoutInvite", HangoutCalls::handleHangoutInvite);
	}

	static Store.Hangout hangout(Calls.Ctx c, int id) { return Calls.found(c.store.hangouts.get(id), "hangout"); }

	private static void apply(Store.Hangout h, JSONObject p) {
		if (p.has("title")) h.title = p.optString("title");
		if (p.has("description")) h.description = p.optString("description");
		if (p.has("time")) h.time = p.optLong("time");
	}

	private static void changed(Calls.Ctx c, Store.Hangout h) {
		Store.Conversation conv = c.store.conversations.get(h.conversationId);
		if (conv != null) c.touch(conv.members.keySet());
		c.changed("hangoutsById", h.id);
		c.changed("groupedHangoutsByPlaceId", h.placeId);
		c.changed("conversationsById", h.conversationId);
	}

	/** Creates the hangout and its conversation (creator as member), cockpit event 2; the id. */
	private static Object addHangout(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Place place = Calls.found(c.store.places.get(Calls.intParam(p, "placeId")), "place");
		Store.Hangout h = new Store.Hangout();
		h.id = c.store.nextId();
		h.creatorId = c.uid;
		h.placeId = place.id;
		h.time = Store.now();
		apply(h, p);
		Store.Conversation conv = ConversationCalls.create(c.store, "hangout", c.uid);
		conv.hangoutId = h.id;
		conv.name = h.title;
		h.conversationId = conv.id;
		c.store.hangouts.put(h.id, h);
		c.store.event(2, c.uid).hangoutId = h.id;
		changed(c, h);
		return h.id;
	}

	private static Object updateHangout(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Hangout h = hangout(c, Calls.intParam(p, "_id"));
		Calls.require(h.creatorId == c.uid, "only the creator may change this hangout");
		apply(h, p);
		Store.Conversation conv = c.store.conversations.get(h.conversationId);
		if (conv != null) conv.name = h.title;
		changed(c, h);
		return "ok";
	}

	/** Adds the caller to the hangout conversation (shown again if hidden); cockpit event 1 when new. */
	private static void join(Calls.Ctx c, Store.Hangout h) {
		Store.Conversation conv = Calls.found(c.store.conversations.get(h.conversationId), "conversation");
		Store.Member m = conv.members.get(c.uid);
		if (m == null) {
			conv.members.put(c.uid, new Store.Member());
			c.store.event(1, c.uid).hangoutId = h.id;
		} else m.hidden = false;
		c.touch(c.uid);
		changed(c, h);
	}

	private static Object leaveHangout(Calls.Ctx c, Object params) {
		Store.Hangout h = hangout(c, Calls.intParam(Calls.obj(params), "hangoutId"));
		changed(c, h);
		Store.Conversation conv = c.store.conversations.get(h.conversationId);
		if (conv != null) conv.members.remove(c.uid);
		c.touch(c.uid);
		return "ok";
	}

	private static Object addHangoutInvite(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Hangout h = hangout(c, Calls.intParam(p, "hangoutId"));
		Store.User receiver = Calls.found(c.store.users.get(Calls.intParam(p, "receiverId")), "user");
		for (Store.Invite r : c.store.hangoutInvites.values())
			if (r.pending() && r.hangoutId == h.id && r.receiverId == receiver.id) return "ok";   // already invited
		Store.Invite r = new Store.Invite();
		r.id = c.store.nextId(); r.senderId = c.uid; r.receiverId = receiver.id; r.hangoutId = h.id; r.time = Store.now();
		c.store.hangoutInvites.put(r.id, r);
		c.store.push(receiver.id, "Hangout invite", c.me().fullName() + " invites you to " + h.title);
		c.touch(receiver.id);
		return "ok";
	}

	private static Object handleHangoutInvite(Calls.Ctx c, Object params) {
		Store.Invite r = Calls.answer(c, c.store.hangoutInvites, Calls.obj(params), "hangoutInvite");
		if (r.state.equals("accepted") && c.store.hangouts.containsKey(r.hangoutId)) join(c, c.store.hangouts.get(r.hangoutId));
		c.touch(c.uid);
		return "ok";
	}
}
