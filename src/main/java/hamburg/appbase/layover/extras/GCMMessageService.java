/*
 * Turns incoming push messages into system notifications when the application reports it is not in
 * the foreground. onMessageReceived reads the title and body from the message bundle and decides
 * whether to show anything. showNotification sets up the channel, the tap intent that opens
 * MainActivity with extra type=message, and the notification itself. The application singleton's
 * foreground state is the only outside state it reads.
 */
package hamburg.appbase.layover.extras;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;

public class GCMMessageService extends GcmListenerService {


    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("body");
        String title = data.getString("title");

        Log.d("onMessageReceived", data.toString());

        // A null application instance is treated like background, so the notification still
        // appears.
        if (LayoverApplication.instance == null || !LayoverApplication.instance.isInForeground()) {
            showNotification(title, message);
        }
    }


    private void showNotification(String title, String message) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // with the same values does nothing, so doing this for every message leaves a single
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getApplicationContext().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "Layover_msg_channel";
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type", "message");

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This channel id must match the one created above, or on API 26 and later the
        // notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Layover_msg_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Every message uses id 0, so a new notification replaces the one still showing.
        notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
    }
}
