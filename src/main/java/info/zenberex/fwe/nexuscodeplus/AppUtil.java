/*
 * Static helpers for the app: fixed server and country settings, launch tracking and analytics,
 * and scheduling or cancelling local push alarms that AlarmReceiver delivers. State lives in
 * static fields and in the user_pref SharedPreferences file, which JavaScriptInterface also opens.
 * saveSelectedHost needs setContext to have run first, and the three tag fields stay null until
 * initTags runs. Each analytics event goes to both AppsFlyer and Firebase Analytics.
 */
package info.zenberex.fwe.nexuscodeplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AppUtil {

    /**
     * Set by setContext and read only by saveSelectedHost; null until setContext runs.
     */
    static Context appContext;

    /**
     * Always true, since getBaseUrl returns a constant.
     */
    public static boolean hasBaseUrl(){
        return getBaseUrl() != null;
    }

    public static String getCountryCode() {
        return "JP";
    }

    public static String currencyShopTag;
    public static String insufficientTicketTag;
    public static String insufficientHpTag;

    public static void initTags() {
        currencyShopTag = "CurrencyShop";
        insufficientTicketTag =  "InsufficientTicket";
        insufficientHpTag =  "InsufficientHp";
    }

    /**
     * JavaScriptInterface appends every relative path to this value, and isAppHost compares
     * request URLs against its scheme and host.
     */
    public static String getBaseUrl() {
        return "https://game-server.example/";
    }

    /**
     * Writes the fixed server URL under SELECTED_HOST in user_pref; apply saves asynchronously, so
     * the write may finish after this method returns.
     */
    public static void saveSelectedHost(String key, String url) {
        SharedPreferences pref = appContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE  );
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SELECTED_HOST", "https://game-server.example/");

        editor.apply();
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Each call raises APP_LAUNCH_COUNT by one and sends a start event with that count and the
     * current hour. The count reads as 0 when absent, so the first launch records 1.
     */
    public static void trackAppLaunch(Context context){
        SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE  );
        int launchCount = pref.getInt("APP_LAUNCH_COUNT", 0);
        launchCount += 1;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("APP_LAUNCH_COUNT", launchCount);
        editor.apply();

        // Pattern H gives the hour from 0 to 23 without padding, so 09:30 Tokyo time gives "9".
        // The fixed zone keeps the value the same whatever the device's own time zone is.
        DateFormat dateFormat = new SimpleDateFormat("H");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String current_time = dateFormat.format(new Date(System.currentTimeMillis()));

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("start_count", String.valueOf(launchCount));
        eventValue.put("start_time", current_time);
        AppUtil.trackEvent(context, "start", eventValue);
     }

    /**
     * Firebase receives every value as a string through toString, so each value in the map must be
     * non-null.
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValue) {

        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);

        Bundle firebaseParamMap = new Bundle();
        for (Map.Entry<String, Object> entry : eventValue.entrySet()) {
            firebaseParamMap.putString(entry.getKey(), entry.getValue().toString());
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventName, firebaseParamMap);

    }

    /**
     * Rebuilds the same Intent setAlarm used, with the same tag and request code 0. PendingIntent
     * matching compares component and type but not extras, so this finds the alarm set with this
     * tag. Cancelling both the PendingIntent and the AlarmManager entry removes the scheduled
     * broadcast.
     */
    public static void cancelAlarm(final Context context, String tag) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setType(tag);
        //同じIDのpendingIntentをcancel
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //set処理を打ち消す
        pendingIntent.cancel();
        am.cancel(pendingIntent);
    }

    //hour時間後にローカルプッシュ (AlarmReceiver) を設定
    public static void setAlarm(final Context context, String tag, String message, int hour) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setType(tag);
        intent.putExtra("localpushTitle", context.getString(R.string.app_name));
        intent.putExtra("localpushBody", message);
        // The request code is 0 and the tag is the type, so a second setAlarm with the same tag
        // updates the extras and replaces the earlier alarm. Different tags keep separate alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // INTERVAL_HOUR is a long, so the product is computed as a long without int overflow. For
        // example, hour 3 fires 10,800,000 ms from now, and RTC_WAKEUP wakes the device at that
        // wall-clock time.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + hour * AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    // ログ出力は行わない
    public static void logError(String message) {
    }

    // ログ出力は行わない
    public static void logDebug(String message) {
    }
}
