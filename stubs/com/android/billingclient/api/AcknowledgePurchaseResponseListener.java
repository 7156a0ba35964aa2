// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of Play Billing 3.x (not served here; 4.0.0 has
// another API).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
