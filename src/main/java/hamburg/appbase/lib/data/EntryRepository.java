package hamburg.appbase.lib.data;

import org.json.JSONArray;

/**
 * The index of the fetched paths (Jobs). Used on ApiClient.executor only.
 */
public class EntryRepository {
    public final Index index = new Index();

    public class Index {
        private final ItemList<Job> jobs = new ItemList<>();

        /**
         * The entries of the same shape as path: same length, and segment by segment
         * TreePathSegment.isSamePath (integer segments are wildcards).
         */
        public ItemList<Job> find(ItemList<TreePathSegment> path) {
            ItemList<Job> found = new ItemList<>();
            for(Job job : jobs) {
                if(job.path.size() == path.size() && matches(job.path, path)) {
                    found.add(job);
                }
            }
            return found;
        }

        /**
         * The entry of exactly this path, made when missing, with status "pending".
         */
        Job record(ItemList<TreePathSegment> path) {
            Job entry = null;
            for(Job job : jobs) {
                if(job.path.equals(path)) {
                    entry = job;
                }
            }
            if(entry == null) {
                entry = new Job(path);
                jobs.add(entry);
            }
            entry.setStatus("pending");
            return entry;
        }

        ItemList<Job> startingWith(JSONArray prefix) {
            ItemList<Job> found = new ItemList<>();
            for(Job job : jobs) {
                if(job.startsWith(prefix)) {
                    found.add(job);
                }
            }
            return found;
        }

        private boolean matches(ItemList<TreePathSegment> path1, ItemList<TreePathSegment> path2) {
            for(int i = 0; i < path1.size(); i++) {
                if(!TreePathSegment.isSamePath(path1.get(i), path2.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
