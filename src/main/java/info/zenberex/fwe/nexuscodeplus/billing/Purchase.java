/*
 * Parses one purchase JSON string and keeps the text and its signature unchanged, alongside the
 * order ID, product ID and purchase token read from it.
 */
package info.zenberex.fwe.nexuscodeplus.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報 (INAPP_PURCHASE_DATA の JSON と署名)
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String productId;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // Throws JSONException when the text is not a JSON object, so no half-built Purchase is
        // ever returned.
        JSONObject json = new JSONObject(originalJson);
        // optString gives an empty string for a missing field rather than failing.
        orderId = json.optString("orderId");
        productId = json.optString("productId");
        token = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }
}
