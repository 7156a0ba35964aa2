package com.privivik.japanese.google.billing

/**
 * What BillingRepository reports to its screen. onBillingError's isPurchasesUpdated is true when
 * the error came from a purchase flow, false when it came from the startup check.
 */
interface IBillingHandler {
    fun onPurchasesUpdated(purchaseState: Int)
    fun onSyncPremium(receipt: String, signature: String)
    fun onCheckSubscriptionSupport(isSubscriptionSupported: Boolean)
    fun onBillingError(errorCode: Int, isPurchasesUpdated: Boolean = false)
    fun onCheckPremiumSuccess(isPremium: Boolean)
}
