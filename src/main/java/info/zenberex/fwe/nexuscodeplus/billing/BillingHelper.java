/*
 * Binds to the Play in-app billing service, then makes three kinds of request to it: it lists
 * owned items page by page, starts a purchase screen, and reads that screen's result. startSetup
 * must run first, because the other calls use the service object that it stores once the binding
 * connects. A purchase spans two calls, launchPurchaseFlow and handleActivityResult, which share
 * the purchasing flag, the request code and the listener. Results reach the caller as a
 * BillingResult through a listener, and dispose releases the binding.
 */
package info.zenberex.fwe.nexuscodeplus.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Play の課金サービス (In-app Billing v3) とのやり取り。
 * レシートと署名の検証はゲームサーバー側で行う (MainActivity.verifyPurchase)。
 */
public class BillingHelper {

    /**
     * Called from onServiceConnected with the support check's code, or straight from startSetup
     * when the bind itself fails.
     */
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryReceived(BillingResult result, Inventory inventory);
    }

    /**
     * The purchase is null except on the one path where the purchase completed with code 0.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * API version passed to every service call, including the support check.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // RESPONSE_CODE
    static final int RESULT_OK = 0;
    /**
     * Also reported when the purchase screen ends unsuccessfully but its RESPONSE_CODE is 0.
     */
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Used for remote and JSON failures, and for a missing result intent or missing code.
     */
    static final int RESULT_ERROR = 6;

    private final Context context;
    private final String base64PublicKey;

    /**
     * Set when the binding connects and cleared on disconnect or dispose; queryInventory and
     * launchPurchaseFlow call it directly.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;

    // 実行中の購入フロー
    private boolean purchasing = false;
    /**
     * Request code the pending purchase screen was started with; results with any other code are
     * ignored.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Stored before the support check, so later calls find the service even if the
                // check throws.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed remote call is reported to the listener as 6 instead of escaping
                    // the callback.
                    response = RESULT_ERROR;
                }
                listener.onSetupFinished(new BillingResult(response, "isBillingSupported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind to the Play Store package, so only that app can answer the action.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will follow, so the listener gets
        // 3 here. The connection is dropped so that dispose does not unbind it.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    // 所有アイテムを取得する (続きがあれば continuation token で取得を続ける)
    public void queryInventory(InventoryListener listener) {
        Inventory inventory = new Inventory();
        int response;
        try {
            String continuationToken = null;
            do {
                // A null token asks for the first page; each later round passes the token from the
                // previous answer.
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                response = owned.getInt("RESPONSE_CODE");
                // On a failure code the loop stops and that code is reported, with the inventory
                // holding only the pages read before it.
                if (response != RESULT_OK) break;

                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Both lists are read by the same index, so purchase i is paired with signature i.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                // A null token means the last page has been read and ends the loop.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException | JSONException e) {
            // Purchase JSON that cannot be parsed turns the whole query into 6, even if earlier
            // pages were read.
            response = RESULT_ERROR;
        }
        // The listener runs before this method returns, with whatever items were collected.
        listener.onInventoryReceived(new BillingResult(response, "getPurchases"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String productId, int requestCode, PurchaseListener listener, String payload) {
        // Only one purchase may be pending; a second launch before its result is handled throws
        // rather than replace the listener.
        if (purchasing) {
            throw new IllegalStateException("A purchase flow is already in progress: " + productId);
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refused buy intent ends here without setting any pending state, so a new launch
            // stays possible.
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "getBuyIntent"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The pending state is recorded before the screen starts, so a result that comes back
            // finds it.
            purchasing = true;
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Clears the flag set above when the intent sender fails to start.
            purchasing = false;
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, e.toString()), null);
        }
    }

    // 購入画面の結果。購入フローの requestCode でなければ false
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no purchase is pending, so the caller can pass every activity result
        // through here.
        if (!purchasing || requestCode != purchaseRequestCode) return false;
        purchasing = false;

        // A missing intent or missing extra counts as 6.
        int response = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_ERROR);
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            // A canceled screen that reports code 0 becomes 1. A non-zero code such as 7 is passed
            // on as is, even when resultCode was OK.
            BillingResult result = new BillingResult(response == RESULT_OK ? RESULT_USER_CANCELED : response, "Purchase not completed");
            purchaseListener.onPurchaseFinished(result, null);
            return true;
        }
        try {
            // Invalid purchase JSON is reported as 6 by the catch below, with no purchase.
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            purchaseListener.onPurchaseFinished(new BillingResult(RESULT_OK, "Purchase completed"), purchase);
        } catch (JSONException e) {
            purchaseListener.onPurchaseFinished(new BillingResult(RESULT_ERROR, e.toString()), null);
        }
        return true;
    }

    /**
     * Unbinds only after a successful bind; a second call finds connection null and just clears
     * the fields.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
    }
}
