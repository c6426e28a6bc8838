/*
 * When the push token is refreshed, starts GCMTokenService to fetch the new token and register it.
 */
package hamburg.appbase.layover.extras;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GCMTokenService.class);
        startService(intent);
    }


}
