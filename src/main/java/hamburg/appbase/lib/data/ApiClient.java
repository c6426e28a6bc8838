package hamburg.appbase.lib.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the data server (HTTP + JSON).
 *
 * Threads: blocking HTTP runs on the io pool (one thread per connection also runs the long poll
 * of /api/events); subscription processing runs on the single-thread executor; promises and
 * listeners are settled on the main thread through the ApiPlatform.
 *
 * Requests queue until the connection is READY; auth-required ones (the default) also until
 * setAuthenticated(true) for that session.
 */
public class ApiClient {

    public interface ApiPlatform {
        void runOnMainThread(Runnable r);
    }

    public interface Disposable {
        void dispose();
    }

    public interface ConnectionListener {
        void onConnected();
    }

    public enum State {
        DISCONNECTED, CONNECTING, READY
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    /**
     * Posts to the main thread through the ApiPlatform.
     */
    public class MainThread {
        public void post(Runnable r) {
            platform.runOnMainThread(r);
        }
    }

    /**
     * The single worker that processes subscription answers and unsubscribes.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreads("ApiClient-executor"));
    /**
     * Blocking HTTP calls and the long poll.
     */
    private static final ExecutorService io = Executors.newCachedThreadPool(daemonThreads("ApiClient-io"));

    private static final String GET = "/api/get";

    public final MainThread mainThread = new MainThread();
    /**
     * The server session id of this connection (the upload sends it).
     */
    public volatile String sessionId;

    private final String url;
    private final ApiPlatform platform;
    private final EntryRepository repository = new EntryRepository();
    private final SubscriptionManager subscriptionManager = new SubscriptionManager(repository);
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile ConnectionListener connectionListener;

    // guarded by this
    private final List<Pending> queue = new ArrayList<>();
    /**
     * The sends under way, so that disconnect() closes the session only after they reached the server.
     */
    private final List<Future<?>> sending = new ArrayList<>();
    private State state = State.DISCONNECTED;
    private boolean authenticated = false;
    private boolean hadSession = false;
    /**
     * Counts connect() and disconnect() calls; a connection thread ends when it changed.
     */
    private int generation = 0;

    /**
     * A request waiting for its turn, then sent once.
     */
    private abstract static class Pending {
        final String path;
        final JSONObject body;
        final boolean authRequired;

        Pending(String path, JSONObject body, boolean authRequired) {
            this.path = path;
            this.body = body;
            this.authRequired = authRequired;
        }

        /**
         * Called on an io thread with the answer, or with error (the server's error text, or the
         * transport failure) and a null answer.
         */
        abstract void answer(JSONObject answer, Exception error);
    }

    public ApiClient(String url, ApiPlatform platform) {
        this.url = resolveUrl(url);
        this.platform = platform;
        subscriptionManager.dispatcher = this;
    }

    /**
     * With the system property layover.server set (e.g. http://127.0.0.1:40123), a URL whose host
     * ends with ".example" gets the property's scheme, host and port; its path and query stay.
     * Any other URL is returned unchanged.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty("layover.server");
        if(server == null || server.isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            if(uri.getHost() == null || !uri.getHost().endsWith(".example")) {
                return url;
            }
            String rest = uri.getRawPath();
            if(uri.getRawQuery() != null) {
                rest += "?" + uri.getRawQuery();
            }
            return server + rest;
        }
        catch(URISyntaxException e) {
            return url;
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Opens a session unless one is open or opening. Every new session starts unauthenticated.
     */
    public void connect() {
        final int connection;
        synchronized(this) {
            if(state != State.DISCONNECTED) {
                return;
            }
            connection = ++generation;
            setState(State.CONNECTING);
        }
        io.submit(new Runnable() {
            @Override
            public void run() {
                runConnection(connection);
            }
        });
    }

    /**
     * Closes the session, if any. Queued requests stay queued for the next connect().
     */
    public void disconnect() {
        final String session;
        final List<Future<?>> before;
        synchronized(this) {
            if(state == State.DISCONNECTED) {
                return;
            }
            session = state == State.READY ? sessionId : null;
            before = new ArrayList<>(sending);
            sending.clear();
            generation++;
            authenticated = false;
            setState(State.DISCONNECTED);
        }
        if(session != null) {
            io.submit(new Runnable() {
                @Override
                public void run() {
                    for(Future<?> send : before) {
                        try {
                            send.get();
                        }
                        catch(Exception e) {
                            // answered with its error
                        }
                    }
                    close(session);
                }
            });
        }
    }

    public void setAuthenticated(boolean authenticated) {
        synchronized(this) {
            this.authenticated = authenticated;
            flush();
        }
    }

    public Promise<Object, Exception, Object> request(ApiRequest function, Object params) {
        return request(function, params, null);
    }

    /**
     * Calls the remote function named by the request's first segment. Resolves with the result
     * value (JSONObject, JSONArray, Integer, String, Boolean, ... or null), rejects with an
     * Exception carrying the server's error text.
     */
    public Promise<Object, Exception, Object> request(ApiRequest function, Object params, RequestOptions options) {
        final DeferredObject<Object, Exception, Object> deferred = new DeferredObject<>();
        JSONObject body = object("name", function.path.get(0).labels.get(0), "params", params);
        enqueue(new Pending("/api/call", body, authRequired(options)) {
            @Override
            void answer(JSONObject answer, Exception error) {
                Object result = answer != null ? answer.opt("result") : null;
                settle(deferred, result == JSONObject.NULL ? null : result, error);
            }
        });
        return deferred.promise();
    }

    /**
     * Reads one path; resolves with the answer graph.
     */
    public Promise<JSONObject, Exception, Object> get(ApiRequest path) {
        final DeferredObject<JSONObject, Exception, Object> deferred = new DeferredObject<>();
        enqueue(new Pending(GET, pathsBody(ItemList.of(path.path)), true) {
            @Override
            void answer(JSONObject answer, Exception error) {
                settle(deferred, graph(answer), error);
            }
        });
        return deferred.promise();
    }

    /**
     * Reads all paths in one request and delivers the answer graph once to the listener, on the
     * main thread. After dispose() nothing is delivered.
     */
    public Disposable query(final QueryListener listener, RequestOptions options, ApiRequest... paths) {
        ItemList<ItemList<TreePathSegment>> wirePaths = new ItemList<>();
        for(ApiRequest path : paths) {
            wirePaths.add(path.path);
        }
        final AtomicBoolean disposed = new AtomicBoolean(false);
        final Pending pending = new Pending(GET, pathsBody(wirePaths), authRequired(options)) {
            @Override
            void answer(final JSONObject answer, final Exception error) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if(disposed.get()) {
                            return;
                        }
                        if(error != null) {
                            listener.onError(error);
                        }
                        else {
                            listener.onResult(new ApiResponses(graph(answer)));
                        }
                    }
                });
            }
        };
        enqueue(pending);
        return new Disposable() {
            @Override
            public void dispose() {
                disposed.set(true);
                synchronized(ApiClient.this) {
                    queue.remove(pending);
                }
            }
        };
    }

    /**
     * A live query: one binding per path. Delivers now and again whenever the server invalidates
     * one of its paths, and after each reconnect.
     */
    public Disposable subscribe(QueryListener listener, ApiRequest... paths) {
        final Subscription subscription = new Subscription("subscription-" + ids.incrementAndGet(), GET, listener);
        for(ApiRequest path : paths) {
            Binding binding = new Binding(ids.incrementAndGet(), path.path);
            subscription.bindings.put(binding.id, binding);
        }
        // The manager is only used on the executor, which runs these in order.
        final Disposable[] registration = new Disposable[1];
        executor.submit(new Runnable() {
            @Override
            public void run() {
                registration[0] = subscriptionManager.subscribe(subscription);
                subscriptionManager.loadSubscriptions(new HashSet<>(subscription.bindings.keySet()));
            }
        });
        return new Disposable() {
            @Override
            public void dispose() {
                subscription.disposed = true;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        registration[0].dispose();
                    }
                });
            }
        };
    }

    /**
     * Reads the paths from resource and records them in the EntryRepository ("pending" until the
     * answer is in). Called by the SubscriptionManager on the executor.
     */
    public Promise<JSONObject, Exception, Object> fetch(String resource, ItemList<ItemList<TreePathSegment>> paths) {
        final DeferredObject<JSONObject, Exception, Object> deferred = new DeferredObject<>();
        final ItemList<Job> entries = new ItemList<>();
        for(ItemList<TreePathSegment> path : paths) {
            entries.add(repository.index.record(path));
        }
        enqueue(new Pending(resource, pathsBody(paths), true) {
            @Override
            void answer(JSONObject answer, Exception error) {
                for(Job entry : entries) {
                    entry.setStatus(error == null ? "loaded" : "failed");
                }
                settle(deferred, graph(answer), error);
            }
        });
        return deferred.promise();
    }

    /**
     * Called on the executor with each merged subscription answer. Nothing here reads a cache of
     * the graph: the subscription's listener gets the answer itself.
     */
    public void applyResponse(JSONObject graph) {
    }

    // ---- connection

    /**
     * One connection's thread: opens a session, then long-polls its events until disconnect().
     * A session the server no longer knows is replaced by a new one.
     */
    private void runConnection(int connection) {
        String session = null;
        while(isCurrent(connection)) {
            if(session == null) {
                session = open(connection);
                continue;
            }
            try {
                JSONObject answer = http("GET", "/api/events", session, null);
                if(answer.has("error")) {
                    session = null;
                    synchronized(this) {
                        if(connection == generation) {
                            authenticated = false;
                            setState(State.CONNECTING);
                        }
                    }
                }
                else {
                    invalidate(answer.optJSONArray("events"));
                }
            }
            catch(Exception e) {
                pause();
            }
        }
    }

    /**
     * POST /api/connect. Returns the new session id, or null when it failed or disconnect() came
     * first.
     */
    private String open(int connection) {
        String session;
        try {
            session = http("POST", "/api/connect", null, new JSONObject()).getString("sessionId");
        }
        catch(Exception e) {
            pause();
            return null;
        }
        boolean current;
        boolean reconnect;
        synchronized(this) {
            current = connection == generation;
            reconnect = hadSession;
            if(current) {
                sessionId = session;
                authenticated = false;
                hadSession = true;
                setState(State.READY);
                flush();
            }
        }
        if(!current) {
            // disconnect() came first
            close(session);
            return null;
        }
        final ConnectionListener listener = connectionListener;
        if(listener != null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
        }
        if(reconnect) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Set<Integer> all = new HashSet<>(subscriptionManager.subscriptions.keySet());
                    if(!all.isEmpty()) {
                        subscriptionManager.loadSubscriptions(all);
                    }
                }
            });
        }
        return session;
    }

    private void close(String session) {
        try {
            http("POST", "/api/disconnect", session, new JSONObject());
        }
        catch(Exception e) {
            // the server forgets the session anyway
        }
    }

    private synchronized boolean isCurrent(int connection) {
        return connection == generation;
    }

    /**
     * Reloads the subscription bindings whose entries start with an invalidated prefix.
     */
    private void invalidate(final JSONArray events) {
        if(events == null || events.length() == 0) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Set<Integer> bindingIds = new HashSet<>();
                for(int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    JSONArray prefixes = event != null && "invalidate".equals(event.optString("type")) ? event.optJSONArray("paths") : null;
                    for(int j = 0; prefixes != null && j < prefixes.length(); j++) {
                        JSONArray prefix = prefixes.optJSONArray(j);
                        if(prefix != null) {
                            for(Job entry : repository.index.startingWith(prefix)) {
                                bindingIds.addAll(entry.subscriptions);
                            }
                        }
                    }
                }
                if(!bindingIds.isEmpty()) {
                    subscriptionManager.loadSubscriptions(bindingIds);
                }
            }
        });
    }

    // must hold this
    private void setState(final State state) {
        this.state = state;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for(StateListener listener : stateListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    // ---- requests

    private synchronized void enqueue(Pending pending) {
        queue.add(pending);
        flush();
    }

    /**
     * Sends every queued request that may go now. Must hold this.
     */
    private void flush() {
        if(state != State.READY) {
            return;
        }
        final String session = sessionId;
        for(Iterator<Future<?>> i = sending.iterator(); i.hasNext(); ) {
            if(i.next().isDone()) {
                i.remove();
            }
        }
        for(final Pending pending : new ArrayList<>(queue)) {
            if(!pending.authRequired || authenticated) {
                queue.remove(pending);
                sending.add(io.submit(new Runnable() {
                    @Override
                    public void run() {
                        send(pending, session);
                    }
                }));
            }
        }
    }

    private void send(Pending pending, String session) {
        JSONObject answer;
        try {
            answer = http("POST", pending.path, session, pending.body);
        }
        catch(Exception e) {
            pending.answer(null, new Exception(String.valueOf(e)));
            return;
        }
        if(answer.has("error")) {
            pending.answer(null, new Exception(String.valueOf(answer.opt("error"))));
        }
        else {
            pending.answer(answer, null);
        }
    }

    private <D> void settle(final DeferredObject<D, Exception, Object> deferred, final D value, final Exception error) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if(error != null) {
                    deferred.reject(error);
                }
                else {
                    deferred.resolve(value);
                }
            }
        });
    }

    private JSONObject http(String method, String path, String session, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method);
            if(session != null) {
                connection.setRequestProperty("X-Session", session);
            }
            if(body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        }
        finally {
            connection.disconnect();
        }
    }

    // ---- helpers

    private static boolean authRequired(RequestOptions options) {
        return options == null || options.authRequired;
    }

    /**
     * {"paths":[path,...]}, each path a JSON array of its segments' toJsonArray().
     */
    private static JSONObject pathsBody(ItemList<ItemList<TreePathSegment>> paths) {
        JSONArray wirePaths = new JSONArray();
        for(ItemList<TreePathSegment> path : paths) {
            JSONArray wirePath = new JSONArray();
            for(TreePathSegment segment : path) {
                wirePath.put(segment.toJsonArray());
            }
            wirePaths.put(wirePath);
        }
        return object("paths", wirePaths);
    }

    /**
     * A JSON object of key/value pairs; a null value leaves its key out.
     */
    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for(int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        catch(JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static JSONObject graph(JSONObject answer) {
        JSONObject graph = answer != null ? answer.optJSONObject("result") : null;
        return graph != null ? graph : new JSONObject();
    }

    private static void pause() {
        try {
            Thread.sleep(1000);
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
