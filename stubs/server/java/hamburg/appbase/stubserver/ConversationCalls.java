// A replacement of the app's server for this machine: conversations and messages:
// single chats, group chats, hangout chats, read markers, hiding, and push messages for new messages.
package hamburg.appbase.stubserver;

import java.util.Map;

import org.json.JSONObject;

final class ConversationCalls {
	private ConversationCalls() {}

	static void install(Map<String, Calls.Call> m) {
		m.put("addMessageToConversation", ConversationCalls::addMessageToConversation);
		m.put("startConversationWithMessage", ConversationCalls::startConversationWithMessage);
		m.put("refreshConversationForUser", ConversationCalls::refreshConversationForUser);
		m.put("updateReadingStatus", ConversationCalls::updateReadingStatus);
		m.put("hideConversation", ConversationCalls::hideConversation);
		m.put("addGroupChat", ConversationCalls::addGroupChat);
		m.put("updateGroupChat", ConversationCalls::updateGroupChat);
		m.put("updateGroupChatPicture", ConversationCalls::updateGroupChatPicture);
		m.put("deleteGroupChat", ConversationCalls::deleteGroupChat);
		m.put("addUserToGroupChat", ConversationCalls::addUserToGroupChat);
		m.put("removeFromGroupChat", ConversationCalls::removeFromGroupChat);
	}

	static Store.Conversation create(Store st, String type, int creatorId) {
		Store.Conversation c = new Store.Conversation();
		c.id = st.nextId(); c.type = type; c.creatorId = creatorId;
		c.members.put(creatorId, new Store.Member());
		st.conversations.put(c.id, c);
		return c;
	}

	private static Store.Conversation conversation(Calls.Ctx c, JSONObject p) {
		return Calls.found(c.store.conversations.get(Calls.intParam(p, "conversationId")), "conversation");
	}

	private static Store.Conversation asMember(Calls.Ctx c, JSONObject p) {
		Store.Conversation conv = conversation(c, p);
		Calls.require(conv.members.containsKey(c.uid), "not a member of this conversation");
		return conv;
	}

	private static Store.Conversation asCreator(Calls.Ctx c, JSONObject p) {
		Store.Conversation conv = conversation(c, p);
		Calls.require(conv.creatorId == c.uid, "only the creator may change this conversation");
		return conv;
	}

	private static void changed(Calls.Ctx c, Store.Conversation conv) {
		c.touch(conv.members.keySet());
		c.changed("conversationsById", conv.id);
	}

	/** Stores a message from the caller: read for the sender, unhidden and unread for the others, pushed. */
	static Store.Message addMessage(Calls.Ctx c, Store.Conversation conv, JSONObject p) {
		Store.Message m = new Store.Message();
		m.id = c.store.nextId();
		m.conversationId = conv.id;
		m.senderId = c.uid;
		m.type = p.optString("type", "standard");
		m.text = p.optString("text", "");
		m.data = Json.str(p, "data");
		m.time = Store.now();
		if (m.type.equals("image")) m.pictureId = c.store.pictureFromTicket(m.data).id;
		conv.messages.add(m);
		for (Map.Entry<Integer, Store.Member> e : conv.members.entrySet()) {
			e.getValue().hidden = false;
			if (e.getKey() == c.uid) c.store.markRead(conv, c.uid, m.id);
			else c.store.push(e.getKey(), new Graph(c.store, c.server.sessions, e.getKey()).conversationName(conv),
					m.type.equals("image") ? "Photo" : m.text);
		}
		changed(c, conv);
		return m;
	}

	/** The message as the client parses it (ChatFragment), with the real id. */
	private static Object addMessageToConversation(Calls.Ctx c, Object params) throws Exception {
		JSONObject p = Calls.obj(params);
		Store.Message m = addMessage(c, asMember(c, p), p);
		return new Graph(c.store, c.server.sessions, c.uid).messageJson(m);
	}

	/** Finds or creates the single conversation with the receiver, adds the message; the conversation id. */
	private static Object startConversationWithMessage(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		int to = Calls.intParam(p, "receiverId");
		Calls.found(c.store.users.get(to), "user");
		Calls.require(to != c.uid, "cannot start a conversation with yourself");
		Store.Conversation conv = c.store.singleBetween(c.uid, to);
		if (conv == null) {
			conv = create(c.store, "single", c.uid);
			conv.members.put(to, new Store.Member());
		}
		JSONObject message = p.optJSONObject("message");
		addMessage(c, conv, message == null ? new JSONObject() : message);
		return conv.id;
	}

	/** Read marker up to the given message id (the client sends the newest message id here). */
	private static Object refreshConversationForUser(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Conversation conv = asMember(c, p);
		c.store.markRead(conv, c.uid, (int) Math.min(Integer.MAX_VALUE, p.optLong("lastMessageTimestamp", 0)));
		changed(c, conv);
		return "ok";
	}

	private static Object updateReadingStatus(Calls.Ctx c, Object params) {
		Store.Conversation conv = asMember(c, Calls.obj(params));
		c.store.markRead(conv, c.uid, conv.last() == null ? 0 : conv.last().id);
		changed(c, conv);
		return "ok";
	}

	/** single: hidden for the caller until the next message; group/hangout: the caller leaves. */
	private static Object hideConversation(Calls.Ctx c, Object params) {
		Store.Conversation conv = asMember(c, Calls.obj(params));
		changed(c, conv);
		if (conv.type.equals("single")) conv.members.get(c.uid).hidden = true;
		else conv.members.remove(c.uid);
		if (conv.hangoutId > 0) c.changed("hangoutsById", conv.hangoutId);
		return "ok";
	}

	private static Object addGroupChat(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Conversation conv = create(c.store, "group", c.uid);
		conv.name = p.optString("name", "");
		for (int id : Json.ints(p.optJSONArray("userIds"))) if (c.store.users.containsKey(id)) conv.members.putIfAbsent(id, new Store.Member());
		String ticket = Json.str(p, "ticketId");
		if (ticket != null && !ticket.isEmpty()) conv.pictureId = c.store.pictureFromTicket(ticket).id;
		changed(c, conv);
		return conv.id;
	}

	private static Object updateGroupChat(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Conversation conv = asCreator(c, p);
		conv.name = p.optString("name", conv.name);
		changed(c, conv);
		return "ok";
	}

	private static Object updateGroupChatPicture(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Conversation conv = asCreator(c, p);
		conv.pictureId = c.store.pictureFromTicket(Json.str(p, "ticketId")).id;
		changed(c, conv);
		return "ok";
	}

	private static Object deleteGroupChat(Calls.Ctx c, Object params) {
		Store.Conversation conv = asCreator(c, Calls.obj(params));
		Calls.require(conv.type.equals("group"), "not a group chat");
		changed(c, conv);
		c.store.conversations.remove(conv.id);
		return "ok";
	}

	private static Object addUserToGroupChat(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Conversation conv = asCreator(c, p);
		int id = Calls.found(c.store.users.get(Calls.intParam(p, "userId")), "user").id;
		Store.Member m = conv.members.putIfAbsent(id, new Store.Member());
		if (m != null) m.hidden = false;
		changed(c, conv);
		return "ok";
	}

	private static Object removeFromGroupChat(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Conversation conv = asCreator(c, p);
		int id = Calls.intParam(p, "userId");
		Calls.require(id != c.uid, "the creator cannot be removed");
		changed(c, conv);
		conv.members.remove(id);
		return "ok";
	}
}
