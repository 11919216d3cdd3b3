/*
 * Holds the results of one inventory query in two maps keyed by product id. The adders are
 * package-private, so IabHelper fills them, and a later entry with the same id replaces the
 * earlier one.
 */
package com.priribex.musicplayer.IAPUtill;

import java.util.HashMap;
import java.util.Map;

/** The items on sale and the purchases owned, as the last inventory query found them. */
public class Inventory {
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    void addSkuDetails(SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }
    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }
    /**
     * Returns null when no purchase with that id was owned.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
