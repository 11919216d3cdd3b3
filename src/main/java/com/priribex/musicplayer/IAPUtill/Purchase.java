/*
 * Parses one signed purchase JSON at construction and keeps its fields along with the signature.
 * Only productId is required: JSON without it throws JSONException, while other missing keys
 * become an empty string or 0.
 */
package com.priribex.musicplayer.IAPUtill;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase data that Google Play signed. */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final int purchaseState;
    private final String developerPayload;
    private final String signature;

    public Purchase(String purchaseJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        this.sku = json.getString("productId");
        this.orderId = json.optString("orderId");
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        // The signature is stored as given; IabHelper verifies it before building a Purchase.
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }
    public String getOrderId() {
        return orderId;
    }
    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }
    public String getDeveloperPayload() {
        return developerPayload;
    }
    public String getSignature() {
        return signature;
    }
}
