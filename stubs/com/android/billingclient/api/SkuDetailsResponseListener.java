// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of Play Billing 3.x (not served here; 4.0.0 has
// another API).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
