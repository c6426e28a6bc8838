package hamburg.appbase.lib.data;

/**
 * Receives the answer of ApiClient.query or ApiClient.subscribe. Both methods run on the main
 * thread.
 */
public interface QueryListener {
    void onResult(ApiResponses responses);

    void onError(Exception e);
}
