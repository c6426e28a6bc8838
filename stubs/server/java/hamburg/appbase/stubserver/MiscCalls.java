// A replacement of the app's server for this machine: things that are only stored:
// content reports, feedback, and requests for a new airline mail domain.
package hamburg.appbase.stubserver;

import java.util.Map;

import org.json.JSONObject;

final class MiscCalls {
	private MiscCalls() {}

	static void install(Map<String, Calls.Call> m) {
		m.put("reportContent", (c, p) -> {
			JSONObject o = Calls.obj(p);
			for (JSONObject r : c.store.reports)
				Calls.require(r.optInt("reporterId") != c.uid || r.optInt("contentId") != o.optInt("contentId", -1)
						|| !r.optString("contentType").equals(o.optString("contentType")), "already reported");
			c.store.reports.add(Json.obj("reporterId", c.uid, "contentId", o.optInt("contentId", -1),
					"contentType", o.optString("contentType"), "time", Store.now()));
			return "ok";
		});
		m.put("feedback", (c, p) -> {
			c.store.feedback.add(Calls.obj(p).put("userId", c.uid).put("time", Store.now()));
			return "ok";
		});
		m.put("requestDomain", MiscCalls::requestDomain);
	}

	/** "airline exists" when an airline of that name is known (the suggestion is kept anyway), else "ok". */
	private static Object requestDomain(Calls.Ctx c, Object params) throws Exception {
		JSONObject o = Calls.obj(params);
		boolean exists = false;
		for (Store.Airline a : c.store.airlines.values()) exists |= a.name.trim().equalsIgnoreCase(o.optString("airline").trim());
		c.store.domainRequests.add(o.put("airlineExists", exists).put("time", Store.now()));
		return exists ? "airline exists" : "ok";
	}
}
