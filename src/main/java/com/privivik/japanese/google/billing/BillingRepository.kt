/*
 * Wraps one Google Play Billing client as a process-wide singleton: it connects, loads product
 * details and caches their prices in PreferencesHelper, reads existing purchases, launches
 * purchase flows, and reports results through IBillingHandler. Control starts at
 * startDataSourceConnections, continues in onBillingSetupFinished, and ends in processPurchases,
 * which either consumes or acknowledges each valid purchase. The SKU picked in launchBillingFlow
 * is kept in skuPurchasesUpdate, saved to preferences when the flow returns OK, and read back
 * during processing to decide which purchase to store and report. launchBillingFlow does nothing
 * useful until the asynchronous product queries have filled listSkuDetails.
 */
package com.privivik.japanese.google.billing

import android.app.Activity
import android.app.Application
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.privivik.japanese.R
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The instance listens both to connection events and to purchase results of the single client it
 * builds; the constructor is private, so instances come only from getInstance.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener,
    BillingClientStateListener {
    /**
     * Created on first use; holds the cached prices, the SKU awaiting a purchase result, and the
     * JSON and signature of the last stored purchase.
     */
    internal val preferencesHelper by lazy {
        PreferencesHelper(application)
    }

    /**
     * Assigned only in instantiateAndConnectToPlayBillingService, so calling
     * endDataSourceConnections before startDataSourceConnections throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    /**
     * Each call builds a new client and replaces the reference to the previous one.
     */
    fun startDataSourceConnections() {
        instantiateAndConnectToPlayBillingService()
    }

    fun endDataSourceConnections() {
        playStoreBillingClient.endConnection()
    }

    private fun instantiateAndConnectToPlayBillingService() {
        // enablePendingPurchases allows purchases in the PENDING state to be delivered, and
        // setListener(this) routes flow results to onPurchasesUpdated.
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases().setListener(this).build()
        connectToPlayBillingService()
    }

    /**
     * Returns true when a connection attempt was started and false when the client is already
     * ready; the outcome arrives later in onBillingSetupFinished, and no caller here uses the
     * return value.
     */
    private fun connectToPlayBillingService(): Boolean {
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * The setter gets another JVM name because its default name would have the same signature as
     * the explicit setIBillingHandler below.
     */
    @set:JvmName("assignIBillingHandler")
    var iBillingHandler: IBillingHandler? = null
    fun setIBillingHandler(handler: IBillingHandler?) { iBillingHandler = handler }
    /**
     * On OK both product queries and the purchase query start together; the product queries finish
     * asynchronously, so prices and listSkuDetails may still be empty while purchases are
     * processed.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The billing client is ready. You can query purchases here.
                querySkuDetailsAsync(
                    BillingClient.SkuType.INAPP,
                    PrivivikSku.INAPP_SKUS
                )
                querySkuDetailsAsync(
                    BillingClient.SkuType.SUBS,
                    PrivivikSku.SUBS_SKUS
                )
                queryPurchasesAsync()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                iBillingHandler?.onBillingError(
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                )
            }
            else -> iBillingHandler?.onBillingError(billingResult.responseCode)
        }
    }

    /**
     * Retries the connection at once, with no limit or delay.
     */
    override fun onBillingServiceDisconnected() {
        connectToPlayBillingService()
    }

    /**
     * Gathers one-time and subscription purchases into one set, reports whether subscriptions are
     * supported, then processes the set on the startup path, where isPurchasesUpdated is false.
     */
    private fun queryPurchasesAsync() {
        val purchasesSet = HashSet<Purchase>()

        var result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)

        result.purchasesList?.apply {
            purchasesSet.addAll(this)
        }

        if (isSubscriptionSupported()) {
            result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            result.purchasesList?.apply {
                purchasesSet.addAll(this)
            }
            iBillingHandler?.onCheckSubscriptionSupport(true)
        } else {
            iBillingHandler?.onCheckSubscriptionSupport(false)
        }
        processPurchases(purchasesSet)
    }

    /**
     * Each call runs in its own new scope on the IO dispatcher, so handler callbacks arrive on a
     * background thread; the first step overwrites the in-memory SKU with the one saved in
     * preferences.
     */
    private fun processPurchases(purchasesResult: Set<Purchase>, isPurchasesUpdated: Boolean = false) = CoroutineScope(Job() + Dispatchers.IO).launch {
        skuPurchasesUpdate = preferencesHelper.skuPurchasesUpdated

        val consumablePurchases = ArrayList<Purchase>()
        val nonConsumablePurchases = ArrayList<Purchase>()
        val pendingPurchases = ArrayList<Purchase>()
        val notValidPurchases = ArrayList<Purchase>()
        var isUpdatePending = false
        var isUpdateSuccess = false

        // A purchased item with a valid signature is consumed if it is one of the eight 1-year
        // SKUs and acknowledged otherwise; a match with the awaited SKU marks success, while a
        // pending match marks pending only when no success was seen earlier in the set.
        purchasesResult.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                if (purchase.sku == PrivivikSku.SKU_1YEAR
                    || purchase.sku == PrivivikSku.SKU_1YEAR10
                    || purchase.sku == PrivivikSku.SKU_1YEAR15
                    || purchase.sku == PrivivikSku.SKU_1YEAR20
                    || purchase.sku == PrivivikSku.SKU_1YEAR25
                    || purchase.sku == PrivivikSku.SKU_1YEAR30
                    || purchase.sku == PrivivikSku.SKU_1YEAR35
                    || purchase.sku == PrivivikSku.SKU_1YEAR40
                ) {
                    consumablePurchases.add(purchase)
                } else {
                    nonConsumablePurchases.add(purchase)
                }
                if (purchase.sku == skuPurchasesUpdate) {
                    isUpdateSuccess = true
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                pendingPurchases.add(purchase)
                // get purchase is pending
                if (purchase.sku == skuPurchasesUpdate && !isUpdateSuccess) {
                    isUpdatePending = true
                }
            } else {
                notValidPurchases.add(purchase)
                if (purchase.sku == skuPurchasesUpdate && !isUpdateSuccess && !isUpdatePending) {
                    return@forEach
                }
            }
        }

        // The stored SKU is cleared here for the monthly product, so the consume and acknowledge
        // callbacks below, which compare against the stored value, will not match a monthly
        // purchase.
        if (skuPurchasesUpdate == PrivivikSku.SKU_1MONTH) {
            preferencesHelper.skuPurchasesUpdated = ""
        }

        // Both calls return at once; their callbacks run later, after the handler below has
        // already been notified.
        handleConsumablePurchasesAsync(consumablePurchases, isPurchasesUpdated)
        acknowledgeNonConsumablePurchasesAsync(nonConsumablePurchases, isPurchasesUpdated)

        // On the startup path the result is true when a monthly purchase is auto-renewing, when
        // the awaited SKU is pending without a success, or when purchase JSON is already stored;
        // for example, with no monthly purchase, nothing pending and empty stored JSON it is
        // false.
        if (!isPurchasesUpdated) {
            var isAutoRenewing = false
            for (purchase in nonConsumablePurchases) {
                if (purchase.sku == PrivivikSku.SKU_1MONTH) {
                    // The monthly purchase time is saved as epoch milliseconds in string form.
                    preferencesHelper.premiumExpiredDate = purchase.purchaseTime.toString()
                    isAutoRenewing = purchase.isAutoRenewing
                }
                if (isAutoRenewing) {
                    break
                }
            }
            if (!isAutoRenewing) {
                isAutoRenewing = isUpdatePending && !isUpdateSuccess
            }
            if (!isAutoRenewing) {
                isAutoRenewing = preferencesHelper.purchases.isNotBlank()
            }
            iBillingHandler?.onCheckPremiumSuccess(isAutoRenewing)
        } else {
            // On the flow path the code is 1 for success, 2 for pending, and 0 when the awaited
            // SKU is neither.
            val codePurchases = when {
                isUpdateSuccess -> 1
                isUpdatePending -> 2
                else -> 0
            }
            iBillingHandler?.onPurchasesUpdated(codePurchases)
        }
    }

    /**
     * Consumes each 1-year purchase; on OK, if it is the awaited SKU, its JSON and signature are
     * saved, the awaited SKU is cleared, and on the flow path onSyncPremium is called.
     */
    private fun handleConsumablePurchasesAsync(consumablePurchases: List<Purchase>, isPurchasesUpdated: Boolean) {
        consumablePurchases.forEach { purchase ->
            val params =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            playStoreBillingClient.consumeAsync(params
            ) { result, _ ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (preferencesHelper.skuPurchasesUpdated == purchase.sku) {
                        preferencesHelper.purchases = purchase.originalJson
                        preferencesHelper.signaturePurchase = purchase.signature
                        preferencesHelper.skuPurchasesUpdated = ""
                        if (isPurchasesUpdated) {
                            iBillingHandler?.onSyncPremium(
                                purchase.originalJson,
                                purchase.signature
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Unacknowledged purchases are acknowledged first and stored only when the call returns OK;
     * purchases already acknowledged are stored straight away under the same awaited-SKU rule.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(nonConsumablePurchases: List<Purchase>, isPurchasesUpdated: Boolean) {
        nonConsumablePurchases.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                val params =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                playStoreBillingClient.acknowledgePurchase(params
                ) { result ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (preferencesHelper.skuPurchasesUpdated == purchase.sku) {
                            preferencesHelper.purchases = purchase.originalJson
                            preferencesHelper.signaturePurchase = purchase.signature
                            preferencesHelper.skuPurchasesUpdated = ""
                            if (isPurchasesUpdated) {
                                iBillingHandler?.onSyncPremium(
                                    purchase.originalJson,
                                    purchase.signature
                                )
                            }
                        }
                    }
                }
            } else {
                if (preferencesHelper.skuPurchasesUpdated == purchase.sku) {
                    preferencesHelper.purchases = purchase.originalJson
                    preferencesHelper.signaturePurchase = purchase.signature
                    preferencesHelper.skuPurchasesUpdated = ""
                    if (isPurchasesUpdated) {
                        iBillingHandler?.onSyncPremium(
                            purchase.originalJson,
                            purchase.signature
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks the purchase JSON against its signature with the key held by Security.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        return Security.verifyPurchase(
            Security.BASE_64_ENCODED_PUBLIC_KEY,
            purchase.originalJson,
            purchase.signature
        )
    }

    /**
     * Appended to by each successful product query and read by launchBillingFlow, which needs at
     * least one entry.
     */
    private var listSkuDetails = ArrayList<SkuDetails>()
    /**
     * A SERVICE_DISCONNECTED result starts a reconnect, but this call still returns false.
     */
    private fun isSubscriptionSupported(): Boolean {
        val billingResult =
            playStoreBillingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS
            )
        var succeeded = false
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingClient.BillingResponseCode.OK -> succeeded = true
            else -> {
            }
        }
        return succeeded
    }

    /**
     * Other response codes are ignored, so prices from an earlier query remain in preferences.
     */
    private fun querySkuDetailsAsync(@BillingClient.SkuType skuType: String,
                                     skuList: List<String>) {
        val params =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()

        playStoreBillingClient.querySkuDetailsAsync(
            params
        ) { billingResult, skuDetailsList ->
            // Process the result.
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if (skuDetailsList!!.isNotEmpty()) {
                        // Entries are added to the list and each known SKU's localized price
                        // string is written to its own preference: monthly to pricePremium3, the
                        // 1-year family to pricePremium2 keys, and the SKU_PREMIUM family to
                        // pricePremium1 keys.
                        listSkuDetails.addAll(skuDetailsList)
                        skuDetailsList.forEach {
                            when (it.sku) {
                                PrivivikSku.SKU_1MONTH -> preferencesHelper.pricePremium3 = it.price
                                PrivivikSku.SKU_1YEAR -> preferencesHelper.pricePremium2 = it.price
                                PrivivikSku.SKU_1YEAR10 -> preferencesHelper.pricePremium2_10 = it.price
                                PrivivikSku.SKU_1YEAR15 -> preferencesHelper.pricePremium2_15 = it.price
                                PrivivikSku.SKU_1YEAR20 -> preferencesHelper.pricePremium2_20 = it.price
                                PrivivikSku.SKU_1YEAR25 -> preferencesHelper.pricePremium2_25 = it.price
                                PrivivikSku.SKU_1YEAR30 -> preferencesHelper.pricePremium2_30 = it.price
                                PrivivikSku.SKU_1YEAR35 -> preferencesHelper.pricePremium2_35 = it.price
                                PrivivikSku.SKU_1YEAR40 -> preferencesHelper.pricePremium2_40 = it.price
                                PrivivikSku.SKU_PREMIUM -> preferencesHelper.pricePremium1 = it.price
                                PrivivikSku.SKU_PREMIUM10 -> preferencesHelper.pricePremium1_10 = it.price
                                PrivivikSku.SKU_PREMIUM15 -> preferencesHelper.pricePremium1_15 = it.price
                                PrivivikSku.SKU_PREMIUM20 -> preferencesHelper.pricePremium1_20 = it.price
                                PrivivikSku.SKU_PREMIUM25 -> preferencesHelper.pricePremium1_25 = it.price
                                PrivivikSku.SKU_PREMIUM30 -> preferencesHelper.pricePremium1_30 = it.price
                                PrivivikSku.SKU_PREMIUM35 -> preferencesHelper.pricePremium1_35 = it.price
                                PrivivikSku.SKU_PREMIUM40 -> preferencesHelper.pricePremium1_40 = it.price
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a toast and stops when no product details are loaded yet; otherwise the result comes
     * back later through onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, type: EventSettingHelper.StateChange) {
        if (listSkuDetails.isEmpty()) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        // UPGRADE_1_MONTH selects the monthly SKU, UPGRADE_1_YEAR uses percent2 and any other
        // change uses percent1; for example percent2 = 25 gives SKU_1YEAR25, and percent2 = 12
        // gives the plain SKU_1YEAR.
        skuPurchasesUpdate = when (type) {
            EventSettingHelper.StateChange.UPGRADE_1_MONTH -> PrivivikSku.SKU_1MONTH
            EventSettingHelper.StateChange.UPGRADE_1_YEAR -> when (percent2) {
                10 -> PrivivikSku.SKU_1YEAR10
                15 -> PrivivikSku.SKU_1YEAR15
                20 -> PrivivikSku.SKU_1YEAR20
                25 -> PrivivikSku.SKU_1YEAR25
                30 -> PrivivikSku.SKU_1YEAR30
                35 -> PrivivikSku.SKU_1YEAR35
                40 -> PrivivikSku.SKU_1YEAR40
                else -> PrivivikSku.SKU_1YEAR
            }
            else -> when (percent1) {
                10 -> PrivivikSku.SKU_PREMIUM10
                15 -> PrivivikSku.SKU_PREMIUM15
                20 -> PrivivikSku.SKU_PREMIUM20
                25 -> PrivivikSku.SKU_PREMIUM25
                30 -> PrivivikSku.SKU_PREMIUM30
                35 -> PrivivikSku.SKU_PREMIUM35
                40 -> PrivivikSku.SKU_PREMIUM40
                else -> PrivivikSku.SKU_PREMIUM
            }
        }

        // Starts from the first loaded entry and takes the last entry whose SKU matches; if none
        // matches, the first entry is used.
        var skuDetailsUpdate = listSkuDetails[0]

        listSkuDetails.forEach {
            if (skuPurchasesUpdate == it.sku) {
                skuDetailsUpdate = it
            }
        }

        // setOldSku(null) means the flow replaces no existing subscription.
        val flowParams =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsUpdate).setOldSku(null)
                .build()
        playStoreBillingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Set by launchBillingFlow, saved to preferences on an OK result, and reloaded from
     * preferences at the start of processPurchases.
     */
    var skuPurchasesUpdate = ""
    /**
     * Every error branch passes true as the second argument, marking errors that come from a
     * purchase flow rather than from setup.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Saving the chosen SKU before processing lets processPurchases and the later
                // consume and acknowledge callbacks recognise which purchase this flow produced.
                preferencesHelper.skuPurchasesUpdated = skuPurchasesUpdate
                purchases?.apply {
                    processPurchases(this.toSet(), true)
                }
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
                iBillingHandler?.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, true)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Re-reading purchases lets the owned item go through startup processing, so
                // premium status is reported again.
                queryPurchasesAsync()
                iBillingHandler?.onBillingError(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, true)
            }
            else -> iBillingHandler?.onBillingError(billingResult.responseCode, true)
        }

    }

    /**
     * Product IDs: the 1-year and SKU_PREMIUM families have a base ID plus discount variants from
     * 10 to 40 in steps of 5.
     */
    object PrivivikSku {
        val SKU_1MONTH = "com.privivik.japanese.monthly"
        val SKU_1YEAR = "com.privivik.japanese.1year"
        val SKU_1YEAR10 = "com.privivik.japanese.1year10"
        val SKU_1YEAR15 = "com.privivik.japanese.1year15"
        val SKU_1YEAR20 = "com.privivik.japanese.1year20"
        val SKU_1YEAR25 = "com.privivik.japanese.1year25"
        val SKU_1YEAR30 = "com.privivik.japanese.1year30"
        val SKU_1YEAR35 = "com.privivik.japanese.1year35"
        val SKU_1YEAR40 = "com.privivik.japanese.1year40"
        val SKU_PREMIUM = "com.privivik.japanese.forever"
        val SKU_PREMIUM10 = "com.privivik.japanese.forever10"
        val SKU_PREMIUM15 = "com.privivik.japanese.forever15"
        val SKU_PREMIUM20 = "com.privivik.japanese.forever20"
        val SKU_PREMIUM25 = "com.privivik.japanese.forever25"
        val SKU_PREMIUM30 = "com.privivik.japanese.forever30"
        val SKU_PREMIUM35 = "com.privivik.japanese.forever35"
        val SKU_PREMIUM40 = "com.privivik.japanese.forever40"

        /**
         * All 16 non-monthly IDs are queried as one-time products, so processPurchases consumes
         * the 1-year ones rather than treating them as subscriptions.
         */
        val INAPP_SKUS = listOf(
            SKU_PREMIUM, SKU_PREMIUM10, SKU_PREMIUM15, SKU_PREMIUM20,
            SKU_PREMIUM25, SKU_PREMIUM30, SKU_PREMIUM35, SKU_PREMIUM40,
            SKU_1YEAR, SKU_1YEAR10, SKU_1YEAR15, SKU_1YEAR20, SKU_1YEAR25,
            SKU_1YEAR30, SKU_1YEAR35, SKU_1YEAR40
        )
        /**
         * Only the monthly product is queried as a subscription.
         */
        val SUBS_SKUS = listOf(SKU_1MONTH)
    }

    companion object {
        /**
         * Discount tiers read by launchBillingFlow; the default 0, or any value outside 10 to 40
         * in steps of 5, selects the base SKU.
         */
        @set:JvmName("assignPercent1")
        var percent1 = 0
        @set:JvmName("assignPercent2")
        var percent2 = 0
        /**
         * The explicit setters have the default JVM setter names, which is why the property
         * setters above are renamed.
         */
        fun setPercent1(value: Int) { percent1 = value }
        fun setPercent2(value: Int) { percent2 = value }
        @Volatile
        private var INSTANCE: BillingRepository? = null
        fun getInstance(application: Application) =
            INSTANCE ?: synchronized(this) {
                INSTANCE
                    ?: BillingRepository(application).also { INSTANCE = it }
            }
    }
}
