package hamburg.appbase.lib.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read access to an answer graph by the same path that was requested. A path is a list of keys:
 * Strings, and Integers or Longs that match the decimal-string keys of an object or the indices of
 * a JSON array, or a List of such keys. An absent key or a JSON null gives the default. List
 * readers accept a JSON array or an object whose numeric keys are taken in ascending order (other
 * keys, such as "length", are skipped).
 */
public class ApiResponses {

    /**
     * A model read from a sub-node; needs a public no-arg constructor.
     */
    public interface JsonModel {
        void deserialize(ApiResponses json);
    }

    public JSONObject json;

    public ApiResponses(JSONObject json) {
        this.json = json;
    }

    public int read(int def, Object... path) {
        Number value = number(find(path));
        return value != null ? value.intValue() : def;
    }

    public long read(long def, Object... path) {
        Number value = number(find(path));
        return value != null ? value.longValue() : def;
    }

    public double read(double def, Object... path) {
        Number value = number(find(path));
        return value != null ? value.doubleValue() : def;
    }

    public boolean read(boolean def, Object... path) {
        Object value = find(path);
        if(value instanceof Boolean) {
            return (Boolean) value;
        }
        else if(value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return def;
    }

    public String read(String def, Object... path) {
        Object value = find(path);
        return value != null ? value.toString() : def;
    }

    /**
     * The value as found, or def when absent or of another type than def.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(T def, Object... path) {
        Object value = find(path);
        if(value == null || def != null && !def.getClass().isInstance(value)) {
            return def;
        }
        return (T) value;
    }

    /**
     * A model made from the object at path, or null when there is none.
     */
    public <T> T getObject(Class<T> type, Object... path) {
        Object value = find(path);
        return value instanceof JSONObject ? create(type, (JSONObject) value) : null;
    }

    /**
     * A new list of models made from the list node at path, or def (untouched) when absent.
     */
    public <T> List<T> getList(List<T> def, Class<T> type, Object... path) {
        List<Object> elements = elements(find(path));
        if(elements == null) {
            return def;
        }
        List<T> list = new ArrayList<>();
        for(Object element : elements) {
            if(element instanceof JSONObject) {
                list.add(create(type, (JSONObject) element));
            }
        }
        return list;
    }

    public JSONObject get(Object... path) {
        Object value = find(path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray readArray(Object... path) {
        Object value = find(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The numbers of the list node at path, or null when absent.
     */
    public List<Integer> getIntList(Object... path) {
        List<Object> elements = elements(find(path));
        if(elements == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for(Object element : elements) {
            Number value = number(element);
            if(value != null) {
                list.add(value.intValue());
            }
        }
        return list;
    }

    /**
     * The int at path in root, or -1 when absent.
     */
    public static int getInt(JSONObject root, Object... path) {
        return new ApiResponses(root).read(-1, path);
    }

    /**
     * The element objects of the list node at path in root, or null when absent.
     */
    public static List<JSONObject> getList(JSONObject root, Object... path) {
        List<Object> elements = elements(new ApiResponses(root).find(path));
        if(elements == null) {
            return null;
        }
        List<JSONObject> list = new ArrayList<>();
        for(Object element : elements) {
            if(element instanceof JSONObject) {
                list.add((JSONObject) element);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }

    /**
     * The node at path, or null when absent or JSON null.
     */
    private Object find(Object... path) {
        Object node = json;
        for(Object key : path) {
            if(node instanceof JSONObject && key instanceof List) {
                // A list of keys (e.g. place ids) gives the values of those keys, in list order.
                JSONArray values = new JSONArray();
                for(Object one : (List<?>) key) {
                    Object value = ((JSONObject) node).opt(String.valueOf(one));
                    if(value != null) {
                        values.put(value);
                    }
                }
                node = values;
            }
            else if(node instanceof JSONObject) {
                node = ((JSONObject) node).opt(String.valueOf(key));
            }
            else if(node instanceof JSONArray && key instanceof Number) {
                node = ((JSONArray) node).opt(((Number) key).intValue());
            }
            else {
                return null;
            }
            if(node == null || node == JSONObject.NULL) {
                return null;
            }
        }
        return node;
    }

    /**
     * The elements of a JSON array, or the values of an object's numeric keys in ascending key
     * order; null for any other node.
     */
    private static List<Object> elements(Object node) {
        List<Object> elements = new ArrayList<>();
        if(node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for(int i = 0; i < array.length(); i++) {
                elements.add(array.opt(i));
            }
        }
        else if(node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            TreeMap<Long, Object> byIndex = new TreeMap<>();
            Iterator<String> keys = object.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    byIndex.put(Long.parseLong(key), object.opt(key));
                }
                catch(NumberFormatException e) {
                    // not an element, e.g. "length"
                }
            }
            elements.addAll(byIndex.values());
        }
        else {
            return null;
        }
        return elements;
    }

    private static Number number(Object value) {
        if(value instanceof Number) {
            return (Number) value;
        }
        else if(value instanceof String) {
            try {
                return Double.valueOf((String) value);
            }
            catch(NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static <T> T create(Class<T> type, JSONObject node) {
        try {
            T item = type.getConstructor().newInstance();
            ((JsonModel) item).deserialize(new ApiResponses(node));
            return item;
        }
        catch(ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
