// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of Play Billing 3.x (not served here; 4.0.0 has
// another API).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
