// Stand-in for com.android.billingclient.api.BillingResult of Play Billing 3.x (not served here; 4.0.0 has
// another API).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "";
    }
}
