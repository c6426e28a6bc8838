package hamburg.appbase.lib.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A live query: its bindings (keyed by binding id), the endpoint that groups them in
 * SubscriptionManager, the resource fetch posts to, and the listener. After dispose nothing
 * reaches the listener.
 */
public class Subscription {
    public final Map<Integer, Binding> bindings = new LinkedHashMap<>();
    public final String endpoint;
    public final String resource;
    volatile boolean disposed = false;
    private final QueryListener listener;

    public Subscription(String endpoint, String resource, QueryListener listener) {
        this.endpoint = endpoint;
        this.resource = resource;
        this.listener = listener;
    }

    public void onResult(ApiResponses responses) {
        if(!disposed) {
            listener.onResult(responses);
        }
    }

    public void onError(Exception e) {
        if(!disposed) {
            listener.onError(e);
        }
    }
}
