/*
 * Keeps the current push token and whether the backend already holds a route for it. setToken is
 * fed each fetched token, registerRoute sends it unless it is already registered or in flight, and
 * removeRoute asks the backend to drop it.
 */
package hamburg.appbase.layover.extras;

import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.data.ApiRequest;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class TokenRouteManager {

    private String token = null;
    private boolean registered = false;
    private boolean registering = false;
    public void registerRoute()
    {
        // Returns early if the token is registered or in flight, if no token is known yet, or if
        // no user is logged in (user id -1). A skipped call is not queued.
        if(registered || registering || token == null || SessionManager.instance.getUserId() == -1) return;
        // This is set before the request, so a second call during the round trip returns early.
        // Both callbacks and the catch clear it, so a failed attempt can be retried.
        registering = true;

        try{
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            SessionManager.instance.connection.request(new ApiRequest("androidAddRoute"), obj)
                    .done(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object o) {
                            registered = true;
                            registering = false;
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            registering = false;
                        }
                    });

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            registering = false;
        }
    }

    /**
     * Passing null throws, because equals is called on the argument.
     */
    public void setToken(String token)
    {
        // A new token (after a refresh) has no route yet.
        if (!token.equals(this.token)) registered = false;
        this.token = token;
    }

    public void removeRoute()
    {
        if(token == null || SessionManager.instance.getUserId() == -1) return;
        try{
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            SessionManager.instance.connection.request(new ApiRequest("androidRemoveRoute"), obj);
            // The next login registers the route again.
            registered = false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
