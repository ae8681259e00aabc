/*
 * Robolectric tests for MainActivity's ad, analytics and notification features, driven mostly by
 * handing app-api links to its WebView client. Each test then reads what the app leaves behind.
 * That evidence comes from messages logged under library tags, scripts evaluated in the WebView,
 * and the shadow alarm and notification managers. Most tests call start() from the shared base
 * first, so the home page has loaded before any link is opened.
 */
package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.TJActionRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class AdsEventsPushTest extends AppTestBase {

    /**
     * Messages come back in the order they were logged, so the last element is the newest call.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Fails unless exactly one notification has been posted, then returns it.
     */
    Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * After start, content is requested for all three placements. A check gives the page its show
     * script. Showing with amount 7 hides the icon, passes 7 on, and requests the placement again.
     */
    @Test
    public void adIconShowsWhenReadyAndVideoRewardsThePage() throws Exception {
        start();
        assertTrue(logs("Tapjoy").containsAll(Arrays.asList("requestContent CurrencyShop", "requestContent InsufficientTicket", "requestContent InsufficientHp")));

        openLink("app-api://tapjoy,check,InsufficientHp");
        assertEquals("javascript:tapjoy.InsufficientHpShow();", lastScript());

        // Called without openLink, so the looper has not run yet and scriptsWhile can record each
        // script in turn, not only the last one.
        activity.webClient.shouldOverrideUrlLoading(activity.webView, "app-api://tapjoy,show,InsufficientHp,7");
        assertEquals(Arrays.asList("javascript:tapjoy.hide();", "javascript:admob.getInsufficientHp(7)"),
                scriptsWhile(() -> !lastScript().startsWith("javascript:admob")));
        List<String> tapjoy = logs("Tapjoy");
        // The newest log is a fresh request, so a shown placement is loaded again for the next
        // time.
        assertEquals("requestContent InsufficientHp", tapjoy.get(tapjoy.size() - 1));
        assertTrue(tapjoy.contains("showContent InsufficientHp"));

        openLink("app-api://tapjoy,show,InsufficientTicket");
        // Without an amount, the reward argument is 0.
        assertEquals("javascript:admob.getInsufficientTicket(0)", lastScript());
    }

    @Test
    public void noIconBeforeContentAndAdRequestsBringTheAppBack() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openLink("app-api://tapjoy,check,InsufficientHp");
        assertNull(lastScript());

        AtomicInteger completed = new AtomicInteger();
        // Each call the app makes on the request bumps the counter; 2 is expected after the two
        // handlers run.
        TJActionRequest request = completed::incrementAndGet;
        activity.onPurchaseRequest(null, request, "gem_100");
        activity.onRewardRequest(null, request, "ticket", 1);
        assertEquals(2, completed.get());
        // The started intent targets MainActivity with CLEAR_TOP and SINGLE_TOP, which brings the
        // running instance to the front.
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), front.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());
    }

    /**
     * Each launch logs a start event with a running count. An eventLog link with name, key and
     * value reaches both analytics logs, while one missing its value is dropped.
     */
    @Test
    public void eventLogAndLaunchesReachAppsFlyerAndFirebase() throws Exception {
        start();
        assertTrue(logs("AppsFlyer").stream().anyMatch(m -> m.startsWith("trackEvent start {") && m.contains("start_count=1")));

        openLink("app-api://eventLog,tutorial,step,3");
        assertTrue(logs("AppsFlyer").contains("trackEvent tutorial {step=3}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent tutorial Bundle[{step=3}]"));

        int events = logs("AppsFlyer").size();
        openLink("app-api://eventLog,tutorial,step");
        // A key without a value adds no entry.
        assertEquals(events, logs("AppsFlyer").size());

        // Stopping and starting the same activity counts as a second launch, so the count reads 2.
        controller.stop();
        controller.start();
        assertTrue(logs("AppsFlyer").stream().anyMatch(m -> m.startsWith("trackEvent start {") && m.contains("start_count=2")));
    }

    /**
     * push,hp,N schedules an alarm N hours ahead and N of 0 cancels it; a fired alarm posts the
     * app's notification.
     */
    @Test
    public void localPushIsScheduledAndFiresIntoANotification() throws Exception {
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        openLink("app-api://push,hp,3");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 3 hours is 3 × 3,600,000 = 10,800,000 ms after now; one minute of slack covers the time
        // spent getting here.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 3 * 3600000L)) < 60000);

        openLink("app-api://push,hp,0");
        // Zero hours leaves no alarm at all, not even the one set above.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        openLink("app-api://push,hp,2");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Lets queued main-thread work run before the notification is read.
        idle();
        Notification notification = onlyNotification();
        assertEquals("Nexus Code Plus", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        // The text is one of three hp messages, so any of them passes.
        assertTrue(Arrays.asList(activity.getString(R.string.PushMsg_hp_1), activity.getString(R.string.PushMsg_hp_2),
                activity.getString(R.string.PushMsg_hp_3)).contains(text));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertEquals(activity.getColor(R.color.custom_notification_color), notification.color);
    }

    /**
     * A data message with title and body keys is shown as a notification with exactly that title
     * and text.
     */
    @Test
    public void remotePushShowsTitleAndBody() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle data = new Bundle();
        data.putString("title", "Event");
        data.putString("body", "A new event has started");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Notification notification = onlyNotification();
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event has started", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
