package com.priribex.musicplayer.IAPUtill;

import org.json.JSONException;
import org.json.JSONObject;

/** What Google Play tells of an item on sale. */
public class SkuDetails {
    private final String sku;

    public SkuDetails(String skuDetailsJson) throws JSONException {
        this.sku = new JSONObject(skuDetailsJson).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
