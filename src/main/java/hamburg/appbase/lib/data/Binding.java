package hamburg.appbase.lib.data;

import org.json.JSONObject;

/**
 * One path of a Subscription. data holds the last fetched graph fragment (null before the
 * first), entries the repository entries tagged with this binding's id.
 */
public class Binding {
    public final int id;
    public final ItemList<TreePathSegment> path;
    public JSONObject data;
    public ItemList<Job> entries = new ItemList<>();

    public Binding(int id, ItemList<TreePathSegment> path) {
        this.id = id;
        this.path = path;
    }
}
