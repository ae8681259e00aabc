/*
 * Stand-in for the Tapjoy SDK (ad service; no registry here serves it). Plain: connect succeeds at once,
 * placements come from getPlacement, and what the app hands over is logged with android.util.Log.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * In this stub connect succeeds at once, calling onConnectSuccess before it returns, unlike
 * Tapjoy, which contacts its servers and can fail; the other calls only log.
 */
public class Tapjoy {
    static final String TAG = "Tapjoy";

    private static boolean connected = false;

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, TJConnectListener listener) {
        Log.i(TAG, "connect " + sdkKey + " " + connectFlags);
        connected = true;
        listener.onConnectSuccess();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        Log.i(TAG, "getPlacement " + name);
        return new TJPlacement(name, listener);
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop " + activity.getClass().getSimpleName());
    }

    public static void setActivity(Activity activity) {
        Log.i(TAG, "setActivity " + activity.getClass().getSimpleName());
    }

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
        Log.i(TAG, "trackPurchase " + skuDetails);
    }
}
