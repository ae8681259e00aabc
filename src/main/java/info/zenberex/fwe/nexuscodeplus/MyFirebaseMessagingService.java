/*
 * Shows a notification for each incoming Firebase Cloud Messaging message that has a notification
 * payload, using its title and body with the app's push icon and accent colour. Notifications are
 * posted under id 0, the same id AlarmReceiver uses, so a new one replaces whichever of them is
 * still shown. onNewToken only defers to the superclass.
 */
package info.zenberex.fwe.nexuscodeplus;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    // FCMでプッシュ通知が飛んできたときに呼び出される
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.push_icon);
        builder.setColor(ContextCompat.getColor(this,R.color.custom_notification_color));
        builder.setContentTitle(title);
        builder.setContentText(body);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(0, builder.build());
    }
}
