/*
 * Tracks live subscriptions and keeps their bindings wired to repository entries. subscribe
 * indexes a subscription by each of its binding ids and attaches the matching entries; the
 * returned handle later detaches them on the background executor. loadSubscriptions groups the
 * requested binding ids by endpoint and fetches only those bindings, reusing cached data for the
 * rest. When every fetch has resolved, the bindings' entries are refreshed, their data is merged
 * into one JSON object and applied, and the subscriber is called on the main thread. The
 * subscriptions map and each binding's data and entries fields are shared between the caller's
 * thread, the executor and the main thread.
 */
package hamburg.appbase.lib.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SubscriptionManager {

    /**
     * Keyed by binding id, not by subscription: a subscription with three bindings occupies three
     * keys that all point to it. unsubscribe removes keys on the executor while loadEntries reads
     * them from promise callbacks, so removal of any one key is what marks the subscription as
     * gone.
     */
    public Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();
    public EntryRepository repository;
    /**
     * Starts null and must be assigned before loadSubscriptions runs, because loadEntries uses it
     * to fetch, apply responses and reach the main thread.
     */
    public ApiClient dispatcher = null;

    SubscriptionManager(EntryRepository repository) {
        this.repository = repository;
    }

    /**
     * Registers the subscription under every binding id, then binds the current repository entries
     * synchronously on the caller's thread, so a later load already has each binding's entries to
     * diff against.
     */
    public ApiClient.Disposable subscribe(final Subscription subscription) {

        for(Binding binding : subscription.bindings.values()) {
            subscriptions.put(binding.id, subscription);
        }

        bindEntries(subscription);

        // Disposing only queues unsubscribe on the executor, so the binding ids may still be in
        // the map for a short time after dispose returns.
        return new ApiClient.Disposable() {
            @Override
            public void dispose() {
                unsubscribe(subscription);
            }
        };
    }

    /**
     * Ids with no registered subscription are skipped. For example, ids {1, 2, 5} where 1 and 2
     * use endpoint "a" and 5 uses "b" give groups a:[1,2] and b:[5], so one load runs per
     * endpoint.
     */
    public org.jdeferred.Promise<String, Exception, Object> loadSubscriptions(Set<Integer> subscriptionIds) {
        Map<String, ItemList<Integer>> endpointGroups = new HashMap<>();
        for(Integer subscriptionId : subscriptionIds) {
            Subscription subscription = subscriptions.get(subscriptionId);
            if(subscription != null) {
                ItemList<Integer> group = endpointGroups.get(subscription.endpoint);
                if(group == null) {
                    group = new ItemList<>();
                }
                group.add(subscriptionId);
                endpointGroups.put(subscription.endpoint, group);
            }
        }

        final org.jdeferred.DeferredManager all = new org.jdeferred.impl.DefaultDeferredManager();
        List<org.jdeferred.Promise<String, Exception, Object>> promises = new ArrayList<>();
        for(ItemList<Integer> group : endpointGroups.values()) {
            // Only the subscription that owns the group's first id is loaded; loadEntries then
            // fetches just those of its bindings whose ids are in the group.
            Subscription subscription = subscriptions.get(group.get(0));
            if(subscription != null) {
                promises.add(loadEntries(subscription, group));
            }
        }

        // With no groups, an already resolved promise is returned, so callers can always chain on
        // the result.
        if(promises.size() > 0) {
            return all.when(promises.toArray(new org.jdeferred.Promise[promises.size()])).then(new org.jdeferred.DonePipe<org.jdeferred.multiple.MultipleResults, String, Exception, Object>() {
                @Override
                public org.jdeferred.Promise<String, Exception, Object> pipeDone(org.jdeferred.multiple.MultipleResults result) {
                    return new org.jdeferred.impl.DeferredObject<String, Exception, Object>().resolve("");
                }
            });
        }
        else {
            return new org.jdeferred.impl.DeferredObject<String, Exception, Object>().resolve("");
        }
    }

    /**
     * Builds one promise per binding of the subscription, waits for all of them, then settles the
     * returned promise after the subscriber has been notified. It resolves with "" on success and
     * with "no subscription anymore" when the subscription was disposed in the meantime.
     */
    private org.jdeferred.Promise<String, Exception, Object> loadEntries(final Subscription subscription, ItemList<Integer> subscribeBindings) {
        List<org.jdeferred.Promise<JSONObject, Exception, Object>> bindings = new ArrayList<>();

        for(final Binding binding : subscription.bindings.values()) {
            if(!subscribeBindings.contains(binding.id)) {
                // Bindings that were not requested resolve immediately with their cached data, or
                // with an empty object, so the merge below still receives one value per binding.
                if (binding.data != null) {
                    bindings.add(new org.jdeferred.impl.DeferredObject<JSONObject, Exception, Object>().resolve(binding.data));
                } else {
                    bindings.add(new org.jdeferred.impl.DeferredObject<JSONObject, Exception, Object>().resolve(new JSONObject()));
                }
            }
            else {
                // The fetched result is cached on the binding before the combined promise
                // proceeds, because the merge step reads binding.data rather than the promise
                // results.
                bindings.add(dispatcher.fetch(subscription.resource, ItemList.of(binding.path)).then(new org.jdeferred.DonePipe<JSONObject, JSONObject, Exception, Object>() {
                    @Override
                    public org.jdeferred.Promise<JSONObject, Exception, Object> pipeDone(JSONObject result) {
                        binding.data = result;
                        return new org.jdeferred.impl.DeferredObject<JSONObject, Exception, Object>().resolve(result);
                    }
                }));
            }
        }

        final org.jdeferred.DeferredManager all = new org.jdeferred.impl.DefaultDeferredManager();

        final org.jdeferred.impl.DeferredObject<String, Exception, Object> result = new org.jdeferred.impl.DeferredObject<String, Exception, Object>();
        if(bindings.size() == 0) {
            result.resolve("");
        }
        else {
            all.when(bindings.toArray(new org.jdeferred.Promise[bindings.size()])).then(new org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>() {
                @Override
                public void onDone(org.jdeferred.multiple.MultipleResults results) {
                    // process the response on the background executor
                    ApiClient.executor.submit(new Callable<Void>() {
                        @Override
                        public Void call() {
                            // The subscription counts as disposed as soon as any one of its
                            // binding ids is missing from the map; the fold starts at true and
                            // ANDs each lookup.
                            boolean dispose = !(new ItemList<>(subscription.bindings.keySet()).fold(new ItemList.Folder<Boolean, Integer>() {
                                @Override
                                public Boolean apply(Boolean a, Integer it) {
                                    return a && subscriptions.containsKey(it);
                                }
                            }, true));
                            if(!dispose) {
                                for(final Binding binding : subscription.bindings.values()) {

                                    // Looks up the binding's path again, because the repository
                                    // may have changed since bindEntries, and marks every entry
                                    // found with this binding's id.
                                    final ItemList<Job> newTree = Job.collect(repository.index.find(binding.path));
                                    newTree.forEachIndexed(new ItemList.Visitor<Job>() {
                                        @Override
                                        public void visit(Job entry, int i) {
                                            entry.addSubscription(binding.id);
                                        }
                                    });
                                    // Entries that Job.diff reports as removed give up this
                                    // binding's id unless their status is "pending", which keeps
                                    // that subscription on them.
                                    ItemList<Job> removed = Job.diff(newTree, binding.entries);
                                    removed.forEachIndexed(new ItemList.Visitor<Job>() {
                                        @Override
                                        public void visit(Job it, int i) {
                                            if (!it.getStatus().equals("pending")) {
                                                it.removeSubscription(binding.id);
                                            }
                                        }
                                    });
                                    binding.entries = newTree;
                                }
                                // Each binding's data is copied before it is merged, so the cached
                                // binding data is not changed by the merge or by applyResponse.
                                final JSONObject object = new JSONObject();
                                for (Binding binding : subscription.bindings.values()) {
                                    JsonUtils.merge(object, JsonUtils.copy(binding.data));
                                }
                                dispatcher.applyResponse(object);

                                // onResult runs on the main thread, and the returned promise is
                                // resolved back on the executor only after onResult has returned.
                                dispatcher.mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        subscription.onResult(new ApiResponses(object));

                                        ApiClient.executor.submit(new Callable<Object>() {
                                            @Override
                                            public Object call() {
                                                result.resolve("");
                                                return null;
                                            }
                                        });
                                    }
                                });
                            }
                            else {
                                // A disposed subscription resolves rather than rejects, and the
                                // subscriber is not called.
                                result.resolve("no subscription anymore");
                            }
                            return null;
                        }
                    });
                }
            }).fail(new org.jdeferred.FailCallback<org.jdeferred.multiple.OneReject>() {
                @Override
                public void onFail(final org.jdeferred.multiple.OneReject e) {
                    // The failure path runs the same disposal check: a live subscription gets
                    // onError on the main thread and a rejected promise, and a disposed one gets a
                    // quiet resolve.
                    boolean dispose = !(new ItemList<>(subscription.bindings.keySet()).fold(new ItemList.Folder<Boolean, Integer>() {
                        @Override
                        public Boolean apply(Boolean a, Integer it) {
                            return a && subscriptions.containsKey(it);
                        }
                    }, true));
                    if(!dispose) {
                        dispatcher.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                subscription.onError(new Exception(e.toString()));

                                ApiClient.executor.submit(new Callable<Object>() {
                                    @Override
                                    public Object call() {
                                        result.reject(new Exception(e.toString()));
                                        return null;
                                    }
                                });
                            }
                        });
                    }
                    else {
                        result.resolve("no subscription anymore");
                    }
                }
            });
        }
        return result.promise();
    }

    /**
     * Tags each entry found under a binding's path with the binding id and stores the collected
     * entries, which later loads and detaching read.
     */
    private void bindEntries(Subscription subscription) {
        for(Binding binding : subscription.bindings.values()) {
            final ItemList<Job> dataEntries = repository.index.find(binding.path);
            for(Job dataEntry : dataEntries) {
                dataEntry.addSubscription(binding.id);
            }
            binding.entries = Job.collect(dataEntries);
        }
    }

    /**
     * Keys are removed first, so any load that finishes after this point sees the subscription as
     * disposed.
     */
    private void unsubscribe(final Subscription subscription) {
        ApiClient.executor.submit(new Runnable() {
            @Override
            public void run() {
                for(final Binding binding : subscription.bindings.values()) {
                    subscriptions.remove(binding.id);
                }
                detachEntries(subscription);
            }
        });
    }

    /**
     * Uses the entries last stored by bindEntries or loadEntries, so entries that have since
     * appeared under the path but were never collected keep nothing to remove.
     */
    private void detachEntries(final Subscription subscription) {
        for(final Binding binding : subscription.bindings.values()) {
            binding.entries.forEachIndexed(new ItemList.Visitor<Job>() {
                @Override
                public void visit(Job it, int i) {
                    it.removeSubscription(binding.id);
                }
            });
        }
    }
}
