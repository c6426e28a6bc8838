package hamburg.appbase.layover.extras;

import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.data.ApiRequest;

import org.a.d_2;
import org.a.f;
import org.json.JSONObject;

public class TokenRouteManager {

    private String token = null;
    private boolean registered = false;
    private boolean registering = false;
    public void registerRoute()
    {
        // Skips when already registered, when a call is in flight, when no token is known, or when
        // the user id is -1.
        if(registered || registering || token == null || SessionManager.instance.getUserId() == -1) return;
        registering = true;

        try{
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            SessionManager.instance.connection.call(new ApiRequest("androidAddRoute"), obj)
                    .b(new d_2<Object>() {
                        @Override
                        public void a(Object o) {
                            // Only this callback marks the route registered. The Exception
                            // callback and the catch just clear registering, so a later call tries
                            // again.
                            registered = true;
                            registering = false;
                        }
                    })
                    .a(new f<Exception>() {
                        @Override
                        public void a(Exception e) {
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

    public void setToken(String token)
    {
        this.token = token;
    }

    public void removeRoute()
    {
        if(token == null || SessionManager.instance.getUserId() == -1) return;
        try{
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            // The call's result is not observed.
            SessionManager.instance.connection.call(new ApiRequest("androidRemoveRoute"), obj);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
