// Stands in for com.google.android.gms.iid.InstanceIDListenerService (Google Play services
// instance ID). A plain stand-in, not the real library: each start calls onTokenRefresh, on the
// main thread, and stops.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
