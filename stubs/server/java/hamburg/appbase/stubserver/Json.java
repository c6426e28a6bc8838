// A replacement of the app's server for this machine: small JSON helpers over org.json (Android's
// flavour, whose JSONException is checked), shared by the other files of the replacement server.
package hamburg.appbase.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
	private Json() {}

	/** {@code obj("a", 1, "b", "x")}; null values are left out. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) { throw new IllegalStateException(e); }
		return o;
	}

	static JSONArray arr(Collection<?> items) {
		JSONArray a = new JSONArray();
		for (Object x : items) a.put(x);
		return a;
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try { o.put(key, value); } catch (JSONException e) { throw new IllegalStateException(e); }
		return o;
	}

	static List<String> keys(JSONObject o) {
		List<String> out = new ArrayList<>();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
		return out;
	}

	static List<Integer> ints(JSONArray a) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.optInt(i));
		return out;
	}

	/** A string parameter, or null when absent or JSON null. */
	static String str(JSONObject o, String key) {
		return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
	}

	/** Deep merge of b into a: objects key by key, arrays element by element (the client merges the same way). */
	static Object merge(Object a, Object b) throws JSONException {
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a, y = (JSONObject) b;
			for (String k : keys(y)) x.put(k, x.has(k) ? merge(x.get(k), y.get(k)) : y.get(k));
			return x;
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a, y = (JSONArray) b;
			for (int i = 0; i < y.length(); i++) x.put(i, i < x.length() ? merge(x.get(i), y.get(i)) : y.get(i));
			return x;
		}
		return b;
	}
}
