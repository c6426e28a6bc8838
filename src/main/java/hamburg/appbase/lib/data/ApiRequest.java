package hamburg.appbase.lib.data;

/**
 * A path into the server's data graph, or (with a single string) the name of a remote function.
 * Each constructor argument becomes one TreePathSegment: a String, an Integer or Long, or a List
 * of them (a key set).
 */
public class ApiRequest {
    public ItemList<TreePathSegment> path = new ItemList<>();

    public ApiRequest(Object... path) {
        for(Object segment : path) {
            this.path.add(new TreePathSegment(segment));
        }
    }

    /**
     * A key set segment.
     */
    public static ItemList<String> fields(String... keys) {
        return ItemList.of(keys);
    }

    /**
     * The indices from..to, both inclusive.
     */
    public static ItemList<Integer> range(int from, int to) {
        ItemList<Integer> indices = new ItemList<>();
        for(int i = from; i <= to; i++) {
            indices.add(i);
        }
        return indices;
    }
}
