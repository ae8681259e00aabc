/*
 * Maps product IDs to the purchases the billing helper collected, so each one can be looked up by
 * ID.
 */
package info.zenberex.fwe.nexuscodeplus.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有しているアイテム (未消費の購入) の一覧
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A later purchase with the same product ID replaces the earlier one.
        purchases.put(purchase.getProductId(), purchase);
    }

    // 未所有の場合は null
    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }
}
