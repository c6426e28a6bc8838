/*
 * Fetches the push token on the IntentService worker thread, where the blocking call is allowed.
 * It then stores the token in the session's TokenRouteManager and asks it to register the token
 * with the backend.
 */
package hamburg.appbase.layover.extras;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.model.SessionManager;

import java.io.IOException;

public class GCMTokenService extends IntentService {

    public GCMTokenService() {
        super("GCMTokenService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try{
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            SessionManager.instance.getTokenRouteManager().setToken(token);
            SessionManager.instance.getTokenRouteManager().registerRoute();
        }
        catch (IOException ex)
        {
            // A failure is only logged, and nothing retries until the service is started again.
            ex.printStackTrace();

        }
    }
}
