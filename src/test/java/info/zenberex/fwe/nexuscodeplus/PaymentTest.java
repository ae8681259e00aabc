package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PaymentTest extends AppTestBase {

    /**
     * Reads "user_pref" through the application rather than the activity, so tests can seed it
     * before any activity exists.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    /** A returning player: the server gave this id before. */
    void startKnownPlayer() throws Exception {
        // commit() writes synchronously, so the id is stored before start() launches the app and
        // sends its first requests.
        prefs().edit().putString("X-Open-Social-Id", "user123456").commit();
        start();
    }

    /** The page's purchase link, up to the purchase screen's answer as the host delivers it. */
    void buy(String productId, String paymentId) throws Exception {
        openLink("app-api://payment," + productId + "," + paymentId);
        idle();
        billing.answerPurchaseScreen(activity);
    }

    List<RecordedRequest> callbacks() {
        return server.requests("/game/shop/callback");
    }

    @Test
    public void setPriceSetsEachStorePriceInThePage() throws Exception {
        start();
        // The command goes straight to the WebView client, and the loading view must already show
        // after one idle().
        activity.webClient.shouldOverrideUrlLoading(activity.webView, "app-api://payment,setPrice");
        idle();
        View loading = activity.findViewById(R.id.loadingView);
        assertEquals(View.VISIBLE, loading.getVisibility());

        // Gathers every script written while loading shows. Exactly two are expected, one per
        // store price, and loading must end hidden.
        List<String> scripts = scriptsWhile(() -> loading.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(scripts.contains("javascript:setPrice(1,'¥120');"));
        assertTrue(scripts.contains("javascript:setPrice(2,'¥610');"));
        assertEquals(2, scripts.size());
    }

    @Test
    public void setPriceHidesLoadingWhenServerFails() throws Exception {
        start();
        // With the server stopped the price lookup fails; loading must still end hidden, and no
        // script may be written.
        server.stop();
        openLink("app-api://payment,setPrice");
        View loading = activity.findViewById(R.id.loadingView);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertNull(lastScript());
    }

    @Test
    public void paidAcceptedPurchaseIsVerifiedConsumedAndFinished() throws Exception {
        startKnownPlayer();
        server.acceptPurchases();
        billing.pay();
        buy("gem_100", "p12");

        waitFor(() -> lastLoadedUrl().endsWith("game/shop/buyfinish"));
        RecordedRequest callback = callbacks().get(0);
        String form = callback.getBody().readUtf8();
        // The form ends with the signature of the first order (GPA.0000-1), the paymentId and
        // status=2. The receipt is taken from after "receipt=" up to the first '&'.
        assertTrue(form.endsWith("&signature=signature-GPA.0000-1&paymentId=p12&status=2"));
        String receipt = form.substring("receipt=".length(), form.indexOf('&'));
        // The receipt is URL-safe Base64 of the purchase JSON. The asserted payload "p1223456"
        // begins with the paymentId p12 and ends with 23456, the tail of the stored id user123456.
        JSONObject purchase = new JSONObject(new String(Base64.decode(receipt, Base64.URL_SAFE)));
        assertEquals("gem_100", purchase.getString("productId"));
        assertEquals("p1223456", purchase.getString("developerPayload"));
        assertEquals("user123456", callback.getHeader("X-Open-Social-Id"));
        assertEquals("gl", callback.getHeader("X-NOVEL-APPLICATION"));
        assertNotNull(callback.getHeader("User-Agent"));

        // An accepted purchase must be consumed, its backup removed, and both trackers must log
        // it.
        assertFalse(billing.owns("gem_100"));
        assertFalse(prefs().contains("PAYMENT_BACKUP"));
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.startsWith("trackPurchase") && l.msg.contains("gem_100")));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.startsWith("trackEvent af_purchase") && l.msg.contains("af_revenue=120.0")));
    }

    @Test
    public void refusedPurchaseKeepsBackupAndResendsItAtNextStart() throws Exception {
        startKnownPlayer();
        billing.pay();
        buy("gem_100", "p12");

        // Without acceptPurchases the check is refused, so the app posts once and returns to
        // game/top/index; the purchase stays owned and the backup stays.
        waitFor(() -> callbacks().size() == 1 && lastLoadedUrl().endsWith("game/top/index"));
        assertTrue(prefs().contains("PAYMENT_BACKUP"));
        assertTrue(billing.owns("gem_100"));

        server.acceptPurchases();
        // A new launch with the server now accepting must resend the kept backup, byte for byte,
        // before buyfinish loads.
        launch();
        waitFor(() -> lastLoadedUrl().endsWith("game/shop/buyfinish"));
        assertEquals(2, callbacks().size());
        assertEquals(callbacks().get(0).getBody().readUtf8(), callbacks().get(1).getBody().readUtf8());
        assertFalse(prefs().contains("PAYMENT_BACKUP"));
    }

    @Test
    public void cancelledOwnedAndUnknownPlayerPurchases() throws Exception {
        // the purchase screen is cancelled: nothing is posted
        startKnownPlayer();
        buy("gem_100", "p1");
        // The pause and idle give any background post time to happen, so that the empty check
        // means something.
        Thread.sleep(300);
        idle();
        assertTrue(callbacks().isEmpty());
        assertFalse(prefs().contains("PAYMENT_BACKUP"));

        // an owned, unconsumed purchase is verified again with no new purchase flow
        billing.pay();
        buy("gem_550", "p2");
        waitFor(() -> callbacks().size() == 1);
        Object screen = shadowOf(activity).getLastIntentSenderRequest();
        openLink("app-api://payment,gem_550,p3");
        waitFor(() -> callbacks().size() == 2);
        assertEquals(screen, shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(callbacks().get(1).getBody().readUtf8().contains("&paymentId=p3&"));

        // no social id known: the flow is not launched
        prefs().edit().clear().commit();
        start();
        openLink("app-api://payment,gem_100,p4");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
