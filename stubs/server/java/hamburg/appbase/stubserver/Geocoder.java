// A replacement of the app's server for this machine: geocoding. The real server proxies Google's
// geocoding and place services, an outside service that cannot be had here; this is a plain stand-in.
// It answers in the Google-shaped JSON GeocodingClient reads, from data it holds: the gazetteer of
// cities in reference.json and the stored places. The three calls always answer.
// place_id scheme: "place:<id>", "city:<index>", "q:<query text>" (a query resolved again).
package hamburg.appbase.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Geocoder {
	private Geocoder() {}

	static void install(Map<String, Calls.Call> m) {
		m.put("getGoogleAddressFromLatLng", Geocoder::reverse);
		m.put("getGoogleLocationFromAddress", (c, p) -> Json.obj("status", "OK", "results", Json.arr(forward(c, Calls.text(p)))));
		m.put("getGooglePlaceDetailsByPlaceId", (c, p) -> details(c, Calls.text(p)));
	}

	private static JSONObject component(String longName, String shortName, String type) {
		return Json.obj("long_name", longName, "short_name", shortName, "types", Json.arr(List.of(type)));
	}

	/** Only the six types the client matches, and nothing whose name contains one of them. */
	private static JSONArray components(String number, String street, String city, String state, String country, String countryCode, String zip) {
		JSONArray a = new JSONArray();
		if (!number.isEmpty()) a.put(component(number, number, "street_number"));
		if (!street.isEmpty()) a.put(component(street, street, "route"));
		if (!city.isEmpty()) a.put(component(city, city, "locality"));
		if (!state.isEmpty()) a.put(component(state, state, "administrative_area_level_1"));
		if (!country.isEmpty()) a.put(component(country, countryCode, "country"));
		if (!zip.isEmpty()) a.put(component(zip, zip, "postal_code"));
		return a;
	}

	private static JSONObject hit(String name, String formatted, String placeId, double lat, double lng, JSONArray components) {
		return Json.obj("name", name, "formatted_address", formatted, "place_id", placeId,
				"geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng)), "address_components", components, "types", Json.arr(List.of("geocode")));
	}

	private static JSONObject placeHit(Store.Place p) {
		String street = (p.text("street") + " " + p.text("streetNumber")).trim();
		String town = (p.text("zip") + " " + p.text("city")).trim();
		String formatted = String.join(", ", nonEmpty(street, town, p.text("country")));
		return hit(p.text("name"), formatted, "place:" + p.id, p.lat, p.lng,
				components(p.text("streetNumber"), p.text("street"), p.text("city"), p.text("state"), p.text("country"), p.text("country"), p.text("zip")));
	}

	private static JSONArray cityComponents(Store.City c) {
		return components("", "", c.name, c.state, c.country, c.countryCode, c.postalCode);
	}

	private static JSONObject cityHit(Store.City c, String placeId) {
		return hit(c.name, c.name + ", " + c.country, placeId, c.lat, c.lng, cityComponents(c));
	}

	private static List<String> nonEmpty(String... parts) {
		List<String> out = new ArrayList<>();
		for (String s : parts) if (s != null && !s.trim().isEmpty() && !s.trim().equals("null")) out.add(s.trim());
		return out;
	}

	/** Reverse: a stored place within 100 m, else the nearest city within 100 km; coordinates are the request's. */
	private static Object reverse(Calls.Ctx c, Object params) {
		JSONObject p = Calls.obj(params);
		double lat, lng;
		try {
			lat = Double.parseDouble(p.optString("lat"));
			lng = Double.parseDouble(p.optString("lng"));
		} catch (NumberFormatException e) {
			return Json.obj("status", "ZERO_RESULTS", "results", new JSONArray());
		}
		List<Store.Place> near = c.store.placesNear(lat, lng, 0.1, 1);
		Store.City city = c.store.nearestCity(lat, lng, 100);
		JSONObject h;
		if (!near.isEmpty()) h = placeHit(near.get(0));
		else if (city != null) h = cityHit(city, "city:" + c.store.cities.indexOf(city));
		else return Json.obj("status", "ZERO_RESULTS", "results", new JSONArray());
		Json.put(h, "geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng)));
		return Json.obj("status", "OK", "results", Json.arr(List.of(h)));
	}

	/**
	 * Forward: stored places whose name matches, then cities (and countries) named in the query; at
	 * least one result always: otherwise the caller's last location (or the first city) under the query text.
	 */
	static List<JSONObject> forward(Calls.Ctx c, String query) {
		List<String> parts = nonEmpty(query.split(","));
		String clean = String.join(", ", parts), q = clean.toLowerCase();
		List<JSONObject> out = new ArrayList<>();
		for (Store.Place p : c.store.places.values()) {
			String name = p.text("name").toLowerCase();
			if (!q.isEmpty() && !name.isEmpty() && (q.contains(name) || name.contains(q))) out.add(placeHit(p));
		}
		for (int i = 0; i < c.store.cities.size(); i++) {
			Store.City city = c.store.cities.get(i);
			if (q.isEmpty() || !q.contains(city.name.toLowerCase())) continue;
			out.add(q.equals(city.name.toLowerCase()) ? cityHit(city, "city:" + i)
					: hit(parts.get(0), clean, "q:" + clean, city.lat, city.lng, cityComponents(city)));
		}
		if (out.isEmpty()) {
			double lat = 0, lng = 0; int n = 0;
			for (Store.City city : c.store.cities)
				if (!q.isEmpty() && q.contains(city.country.toLowerCase())) { lat += city.lat; lng += city.lng; n++; }
			if (n > 0) out.add(hit(parts.get(0), clean, "q:" + clean, lat / n, lng / n, new JSONArray()));
		}
		if (out.isEmpty()) {
			Store.User me = c.me();
			Store.City first = c.store.cities.get(0);
			boolean located = me != null && me.lat != null;
			out.add(hit(parts.isEmpty() ? "" : parts.get(0), clean, "q:" + clean,
					located ? me.lat : first.lat, located ? me.lng : first.lng, new JSONArray()));
		}
		return out.size() > 10 ? out.subList(0, 10) : out;
	}

	/** Details: top-level object (no "result" wrapper) with geometry and address_components always present. */
	private static Object details(Calls.Ctx c, String placeId) {
		if (placeId.startsWith("place:")) {
			try {
				Store.Place p = c.store.places.get(Integer.parseInt(placeId.substring(6)));
				if (p != null) return placeHit(p);
			} catch (NumberFormatException ignored) { }
		}
		if (placeId.startsWith("city:")) {
			try {
				int i = Integer.parseInt(placeId.substring(5));
				return cityHit(c.store.cities.get(i), placeId);
			} catch (RuntimeException ignored) { }
		}
		JSONObject h = forward(c, placeId.startsWith("q:") ? placeId.substring(2) : "").get(0);
		return Json.put(h, "place_id", placeId);
	}
}
