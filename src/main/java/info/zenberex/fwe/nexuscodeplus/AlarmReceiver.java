/*
 * Turns a broadcast from the alarm set in AppUtil.setAlarm into a visible notification. onReceive
 * reads the title and body extras that setAlarm stored, builds the notification with the app's
 * push icon and accent colour, and posts it under id 0. MyFirebaseMessagingService uses the same
 * id, so each new notification replaces whichever of them is still shown.
 */
package info.zenberex.fwe.nexuscodeplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {
    //通知を作成
    private Notification buildNotification(Context context, String title, String content) {
        Notification.Builder builder = new Notification.Builder(context);
        //必須項目
        builder
                .setSmallIcon(R.drawable.push_icon)
                .setColor(ContextCompat.getColor(context,R.color.custom_notification_color))
                .setContentTitle(title)
                .setContentText(content);
        //autoCancel, setCategoryなど必要であれば append

        return builder.build();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        //タイトルと本文
        String title = intent.getStringExtra("localpushTitle");
        String content = intent.getStringExtra("localpushBody");

        //NotificationManager呼び出し
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //IntentからNotification作成して通知発行
        nm.notify(0, buildNotification(context, title, content));
    }
}
