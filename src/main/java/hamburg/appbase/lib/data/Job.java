package hamburg.appbase.lib.data;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * One entry of the EntryRepository: a path that was fetched, with the ids of the subscription
 * bindings that cover it. The status is "pending" while its fetch is loading, then "loaded" or
 * "failed". The binding ids are only touched on ApiClient.executor.
 */
public class Job {
    public final ItemList<TreePathSegment> path;
    final Set<Integer> subscriptions = new HashSet<>();
    private volatile String status = "pending";

    Job(ItemList<TreePathSegment> path) {
        this.path = path;
    }

    public void addSubscription(int bindingId) {
        subscriptions.add(bindingId);
    }

    public void removeSubscription(int bindingId) {
        subscriptions.remove(bindingId);
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    /**
     * The tree of the found entries. Entries are leaves (one per fetched path), so this is the
     * found entries themselves.
     */
    public static ItemList<Job> collect(ItemList<Job> found) {
        return found;
    }

    /**
     * The entries of previous that are not in current.
     */
    public static ItemList<Job> diff(ItemList<Job> current, ItemList<Job> previous) {
        ItemList<Job> removed = new ItemList<>();
        for(Job job : previous) {
            if(!current.contains(job)) {
                removed.add(job);
            }
        }
        return removed;
    }

    /**
     * True when each key of the prefix is one of the labels of this path's segment at the same
     * position. A path shorter than the prefix does not start with it.
     */
    boolean startsWith(JSONArray prefix) {
        if(prefix.length() > path.size()) {
            return false;
        }
        for(int i = 0; i < prefix.length(); i++) {
            if(!path.get(i).labels.contains(String.valueOf(prefix.opt(i)))) {
                return false;
            }
        }
        return true;
    }
}
