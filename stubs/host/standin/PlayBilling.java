/*
 * Stand-in for the Play billing service (Google Play's in-app billing v3, which the app binds through
 * com.android.vending) and its purchase screen. Billing services are not rebuilt here: products come from
 * stubs/server/products.json, and the answer is unpaid. Nothing is owned and the purchase screen answers
 * cancelled, unless a test's own call to pay() makes the next purchase screen pay.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class PlayBilling extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Application application;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    // productId -> INAPP_PURCHASE_DATA of an owned, not yet consumed purchase
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private String screenProductId;
    private String screenPayload;
    private boolean pays = false;
    private int orders = 0;

    private PlayBilling(Application application) throws Exception {
        this.application = application;
        JSONArray list = new JSONArray(new String(Files.readAllBytes(GameServer.PRODUCTS.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject product = list.getJSONObject(i);
            product.remove("id");
            products.put(product.getString("productId"), product);
        }
    }

    /** Binding the billing intent (package com.android.vending) reaches this stand-in from now on. */
    public static PlayBilling register(Application application) throws Exception {
        PlayBilling billing = new PlayBilling(application);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** A test's own call: the next purchase screen pays. */
    public void pay() {
        pays = true;
    }

    public synchronized boolean owns(String productId) {
        return owned.containsKey(productId);
    }

    /** The purchase screen answers as the player would, and the host hands the answer to the activity. */
    public void answerPurchaseScreen(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        Intent answer = new Intent();
        if (!pays) {
            answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, answer);
            return;
        }
        pays = false;
        orders++;
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA.0000-" + orders);
        purchase.put("packageName", application.getPackageName());
        purchase.put("productId", screenProductId);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", screenPayload);
        purchase.put("purchaseToken", "token-" + orders + "-" + screenProductId);
        synchronized (this) {
            owned.put(screenProductId, purchase);
        }
        answer.putExtra("RESPONSE_CODE", RESULT_OK);
        answer.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        answer.putExtra("INAPP_DATA_SIGNATURE", signature(purchase));
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * The Play service signs INAPP_PURCHASE_DATA with the developer's RSA key and returns that
     * Base64 signature. This stub returns fixed text built from the orderId, e.g.
     * signature-GPA.0000-1.
     */
    private static String signature(JSONObject purchase) {
        return "signature-" + purchase.optString("orderId");
    }

    /**
     * Answers OK (0) whatever the apiVersion, package and type are. Play answers
     * BILLING_UNAVAILABLE (3) for an API version or type it does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(productId)) details.add(products.get(productId).toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        screenProductId = sku;
        screenPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Ignores type and continuationToken and returns every owned purchase in one bundle. Play may
     * split a long list across calls and return INAPP_CONTINUATION_TOKEN.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
            signatures.add(signature(purchase));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
