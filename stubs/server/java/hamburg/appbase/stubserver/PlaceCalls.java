// A replacement of the app's server for this machine: places and crashpads: create,
// update or suggest changes, pictures (also before the place exists), ratings, and places near a point.
package hamburg.appbase.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class PlaceCalls {
	private PlaceCalls() {}

	/** Text fields of Place.toJson(), stored as sent. */
	static final String[] TEXT = {"name", "street", "streetNumber", "zip", "city", "state", "country", "description",
			"pricing", "discount", "opening", "website", "phoneNumber"};

	static void install(Map<String, Calls.Call> m) {
		m.put("addPlace", PlaceCalls::addPlace);
		m.put("updatePlace", PlaceCalls::updatePlace);
		m.put("addNewPlaceinformation", PlaceCalls::changeRequest);
		m.put("addPlacePicture", PlaceCalls::addPlacePicture);
		m.put("removePlacePicture", PlaceCalls::removePlacePicture);
		m.put("ratePlace", PlaceCalls::ratePlace);
		m.put("getNearLocations", PlaceCalls::getNearLocations);
	}

	/** Copies the fields present in Place.toJson() onto the place. */
	private static void apply(Store.Place pl, JSONObject p) {
		for (String k : TEXT) if (p.has(k)) pl.text.put(k, p.optString(k));
		if (p.has("price")) pl.price = p.optInt("price", -1);
		if (p.has("typeId")) pl.typeId = p.optInt("typeId", 10);
		if (p.has("googlePlaceId")) pl.googlePlaceId = p.optString("googlePlaceId");
		JSONObject loc = p.optJSONObject("location");
		if (loc != null) { pl.lat = loc.optDouble("lat", pl.lat); pl.lng = loc.optDouble("lng", pl.lng); }
	}

	private static Store.Place owned(Calls.Ctx c, int placeId) {
		Store.Place pl = Calls.found(c.store.places.get(placeId), "place");
		Calls.require(pl.ownerId == c.uid, "only the owner may change this place");
		return pl;
	}

	/** Creates the place owned by the caller, attaches pictures uploaded with placeId -1, cockpit event 3; the id. */
	private static Object addPlace(Calls.Ctx c, Object params) {
		Store.Place pl = new Store.Place();
		pl.id = c.store.nextId();
		pl.ownerId = c.uid;
		apply(pl, Calls.obj(params));
		List<Integer> pending = c.store.pendingPlacePictures.remove(c.uid);
		if (pending != null) pl.pictureIds.addAll(pending);
		c.store.places.put(pl.id, pl);
		c.store.event(3, c.uid).placeId = pl.id;
		c.touch(c.uid);
		c.changed("placesById", pl.id);
		return pl.id;
	}

	/** With _id: the owner overwrites fields. With placeIdToChange: a suggested change. */
	private static Object updatePlace(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		if (!p.has("_id")) return changeRequest(c, params);
		Store.Place pl = owned(c, p.optInt("_id"));
		apply(pl, p);
		c.changed("placesById", pl.id);
		return "ok";
	}

	/** Stores the suggestion; it is applied only when the caller owns the place. */
	private static Object changeRequest(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Place pl = Calls.found(c.store.places.get(Calls.intParam(p, "placeIdToChange")), "place");
		c.store.placeChangeRequests.add(Json.obj("placeId", pl.id, "userId", c.uid, "payload", p, "time", Store.now()));
		if (pl.ownerId == c.uid) {
			apply(pl, p);
			c.changed("placesById", pl.id);
		}
		return "ok";
	}

	private static Object addPlacePicture(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		int placeId = p.optInt("placeId", -1);
		Store.Place pl = placeId == -1 ? null : owned(c, placeId);
		Store.Picture pic = c.store.pictureFromTicket(Json.str(p, "ticketId"));
		if (pl == null) c.store.pendingPlacePictures.computeIfAbsent(c.uid, k -> new ArrayList<>()).add(pic.id);
		else {
			pl.pictureIds.add(pic.id);
			c.changed("placesById", pl.id);
		}
		return "ok";
	}

	private static Object removePlacePicture(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Place pl = owned(c, Calls.intParam(p, "placeId"));
		pl.pictureIds.remove(Integer.valueOf(p.optInt("pictureId", -1)));
		c.changed("placesById", pl.id);
		return "ok";
	}

	private static Object ratePlace(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		Store.Place pl = Calls.found(c.store.places.get(Calls.intParam(p, "placeId")), "place");
		pl.ratings.put(c.uid, Math.max(0, Math.min(5, p.optDouble("rating", 0))));
		c.changed("placesById", pl.id);
		return "ok";
	}

	/** {"placeIds":[..]}: places within 25 km of the point, nearest first, at most 100. */
	private static Object getNearLocations(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		List<Integer> ids = new ArrayList<>();
		for (Store.Place pl : c.store.placesNear(p.optDouble("lat", 0), p.optDouble("lng", 0), 25, 100)) ids.add(pl.id);
		return Json.obj("placeIds", Json.arr(ids));
	}
}
