package hamburg.appbase.lib.data;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Deep copy. null gives an empty object.
     */
    public static JSONObject copy(JSONObject source) {
        JSONObject target = new JSONObject();
        if(source != null) {
            merge(target, source);
        }
        return target;
    }

    /**
     * Deep merge of source into target. Objects are merged key by key, arrays element by element
     * by position; any other source value replaces the target value. Nothing of source is shared
     * with target afterwards.
     */
    public static void merge(JSONObject target, JSONObject source) {
        try {
            Iterator<String> keys = source.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                target.put(key, mergeValue(target.opt(key), source.get(key)));
            }
        }
        catch(JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(JSONArray target, JSONArray source) throws JSONException {
        for(int i = 0; i < source.length(); i++) {
            target.put(i, mergeValue(target.opt(i), source.get(i)));
        }
    }

    /**
     * The merged value for one position: the target node itself when both are objects or both
     * arrays, otherwise a copy of the source value.
     */
    private static Object mergeValue(Object target, Object source) throws JSONException {
        if(source instanceof JSONObject) {
            JSONObject object = target instanceof JSONObject ? (JSONObject) target : new JSONObject();
            merge(object, (JSONObject) source);
            return object;
        }
        else if(source instanceof JSONArray) {
            JSONArray array = target instanceof JSONArray ? (JSONArray) target : new JSONArray();
            merge(array, (JSONArray) source);
            return array;
        }
        else {
            return source;
        }
    }
}
