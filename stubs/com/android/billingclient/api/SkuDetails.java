// Stand-in for com.android.billingclient.api.SkuDetails of Play Billing 3.x (not served here; 4.0.0 has
// another API).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The product details Play sends as JSON ("productId", "price"). */
public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
