package hamburg.appbase.lib.data;

/**
 * Options of one request. By default a request waits until the session is authenticated.
 */
public class RequestOptions {
    public boolean authRequired = true;

    public static RequestOptions create() {
        return new RequestOptions();
    }

    /**
     * false lets the request go out as soon as the connection is READY, before login.
     */
    public RequestOptions setAuthRequired(boolean required) {
        this.authRequired = required;
        return this;
    }
}
