/*
 * Wraps a Play Billing client that connects to Play, restores owned purchases and listens for new
 * ones, then turns the result into a single premium flag. A purchase arriving through the listener
 * goes from onPurchasesUpdated to handlePurchase, which grants premium, acknowledges it and
 * reports it. A restore goes from connect to restoreAndQuery to queryPurchasesAsync, which
 * recomputes premium from everything Play returns. Both paths end in updatePremiumState and share
 * _pendingPurchase. Every query returns early until connect has made the client ready.
 */
package app.ads

import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ============================================================
 * 💳 BillingManager — Premium Billing
 * ============================================================
 * Handles Google Play billing for:
 *   - One-time INAPP purchase  : "remove_all_ads"
 *   - Auto-renewing SUBS       : "remove_ads_weekly_new"
 *                              : "remove_ads_yearly"
 *                              : "remove_all_ads_monthly"
 *
 * Flow:
 *   1. connect()            → connects to Play
 *   2. queryPurchasesAsync  → restores existing entitlements
 *   3. queryProductDetails  → queries the subscription and in-app products
 *   4. onPurchasesUpdated   → grants premium for completed purchases
 *   5. acknowledgePurchase  → acknowledges purchases not yet acknowledged
 *
 * Integrates with:
 *   - DiscoveryManager.getInstance(context).getSettings().setPremium()  → ad suppression
 *   - AdManager.setRemoveAds()                                          → banner/interstitial off
 *   - Firebase Analytics                                                → purchase telemetry
 * ============================================================
 */

class BillingManager(private val context: Context) {

    /**
     * SUBSCRIPTION_SKUS and INAPP_SKU build the product detail requests, and ALL_SKUS decides
     * which purchases handlePurchase accepts.
     */
    companion object {
        // Subscription SKUs (auto-renewing)
        private val SUBSCRIPTION_SKUS = listOf(
            "remove_ads_weekly_new",
            "remove_all_ads_monthly",
            "remove_ads_yearly"
        )
        // In-app one-time SKU
        private const val INAPP_SKU = "remove_all_ads"
        // All product IDs
        private val ALL_SKUS = setOf(
            "remove_ads_weekly_new",
            "remove_all_ads_monthly",
            "remove_ads_yearly",
            "remove_all_ads"
        )
    }

    // ── State ────────────────────────────────────────────────────────────────
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written only by updatePremiumState, so the flow, DiscoveryManager and AdManager all receive
     * the same value.
     */
    private val _premiumFlow = MutableStateFlow(false)
    val premiumFlow: StateFlow<Boolean> = _premiumFlow.asStateFlow()

    private val _ownedSkus = MutableStateFlow<List<Purchase>>(emptyList())
    val ownedSkusFlow: StateFlow<List<Purchase>> = _ownedSkus.asStateFlow()

    /**
     * Holds the last purchase handlePurchase accepted, or the first active subscription after a
     * restore (null when there is none). handlePurchase uses it as the baseline for detecting a
     * plan change.
     */
    private val _pendingPurchase = MutableStateFlow<Purchase?>(null)
    val pendingPurchaseFlow: StateFlow<Purchase?> = _pendingPurchase.asStateFlow()

    /**
     * Stays true from startConnection until setup fails, or until the restore after a successful
     * setup finishes.
     */
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    /** Emits purchase lifecycle events for UI feedback (e.g., show a snackbar). */
    private val _eventFlow = MutableSharedFlow<BillingEvent>(extraBufferCapacity = 1)
    val eventFlow: SharedFlow<BillingEvent> = _eventFlow.asSharedFlow()

    // ── Internal ──────────────────────────────────────────────────────────────
    private val billingClient: BillingClient
    /**
     * Counts scheduled reconnects since the last finished setup; scheduleRetry stops once it
     * reaches maxRetries.
     */
    private var retryCount = 0
    private val maxRetries = 5

    private val purchasesListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(billingResult, purchases)
    }

    /**
     * Pending purchases are enabled for one-time products, so an INAPP purchase can arrive in
     * PENDING state; handlePurchase ignores it until it is PURCHASED.
     */
    init {
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
    }

    // ── Callbacks ────────────────────────────────────────────────────────────

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null or empty list changes no state and emits no event.
                if (purchases.isNullOrEmpty()) {
                    Log.d("BillingManager", "Purchase list empty — likely pending.")
                    return
                }
                // One coroutine handles the purchases one after another, so acknowledgments and
                // events keep the list order.
                scope.launch {
                    purchases.forEach { handlePurchase(it) }
                }
            }
            // A user cancel emits Loading, not Error.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                scope.launch { _eventFlow.emit(BillingEvent.Loading) }
            }
            // Re-reads ownership from Play to sync state, then emits Restored even if the client
            // was not ready and the query did nothing.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                scope.launch {
                    queryPurchasesAsync()
                    _eventFlow.emit(BillingEvent.Restored)
                }
            }
            else -> {
                // Every other response code becomes an Error event carrying the code and the debug
                // message.
                scope.launch {
                    _eventFlow.emit(BillingEvent.Error(
                        "Error ${billingResult.responseCode}: ${billingResult.debugMessage}"
                    ))
                    Log.w("BillingManager", "PurchasesUpdated error: ${billingResult.debugMessage}")
                }
            }
        }
    }

    /**
     * Grants premium for a completed purchase of one of our SKUs and acknowledges it
     * (required by Play), then reports the purchase to analytics and the event flow.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        // Pending or unspecified purchases are skipped here; they are handled when they return
        // through the listener or a later restore as PURCHASED.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.d("BillingManager", "Purchase not yet PURCHASED (state=${purchase.purchaseState}): ${purchase.products}")
            return
        }

        val productIds = purchase.products
        // One known product ID is enough: products ["remove_ads_yearly"] passes, while
        // ["other_item"] returns without any effect.
        val isOurSku = productIds.any { it in ALL_SKUS }
        if (!isOurSku) return

        // Store locally in memory so UI can observe
        val existingSub = _pendingPurchase.value
        // Must be read before the write below replaces the baseline. For example, previous
        // ["remove_ads_weekly_new"] and new ["remove_ads_yearly"] gives true; the same list, or no
        // previous purchase, gives false.
        val isPlanChange = existingSub != null && existingSub.products != purchase.products

        withContext(Dispatchers.Main) {
            _pendingPurchase.value = purchase
        }

        // Premium is granted before acknowledgment, so a failed acknowledgment leaves premium on
        // and is only logged.
        updatePremiumState(true)
        acknowledgePurchase(purchase)

        withContext(Dispatchers.Main) {
            val eventName = if (isPlanChange) "subscription_changed" else "subscription_started"
            Firebase.analytics.logEvent(eventName) {
                // Only the first product ID is reported, and "unknown" is sent when the list is
                // empty.
                param("sku", productIds.firstOrNull() ?: "unknown")
                param("is_plan_change", if (isPlanChange) "true" else "false")
            }
            _eventFlow.emit(if (isPlanChange) BillingEvent.SubscriptionChanged else BillingEvent.SubscriptionStarted)
        }

        Log.d("BillingManager", "Purchase handled: ${purchase.products}  planChange=$isPlanChange")
    }

    private suspend fun acknowledgePurchase(purchase: Purchase) {
        // Already acknowledged purchases skip the Play call. A failed call is logged and not
        // retried here, but the next restore tries again.
        if (purchase.isAcknowledged) return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val result = billingClient.acknowledgePurchase(params)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("BillingManager", "Acknowledged: ${purchase.products}")
        } else {
            Log.w("BillingManager", "Acknowledge failed (${result.responseCode}): ${result.debugMessage}")
        }
    }

    // ── Query logic ───────────────────────────────────────────────────────────

    private suspend fun queryPurchasesAsync() {
        // When the client is not ready, premium and _pendingPurchase keep their current values.
        if (!billingClient.isReady) return

        // Subscriptions and in-app purchases are queried in sequence, each with its own product
        // type.
        val subsResult = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        )
        val inappResult = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        )

        // Only PURCHASED entries count; pending ones neither grant premium nor get acknowledged.
        val subs = subsResult.purchasesList.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
        }
        val inapps = inappResult.purchasesList.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
        }

        // Any active subscription grants premium whatever its ID, but an in-app purchase grants it
        // only if it contains INAPP_SKU. For example, a single in-app purchase of "other_item"
        // gives false.
        val isPremium = subs.isNotEmpty() || inapps.any { INAPP_SKU in it.products }

        withContext(Dispatchers.Main) {
            // This also resets the plan-change baseline, which is cleared to null when there are
            // no subscriptions.
            _pendingPurchase.value = subs.firstOrNull()  // first active subscription
        }
        // Can be false, which revokes premium when Play reports nothing qualifying.
        updatePremiumState(isPremium)

        // Acknowledge everything uncleared
        (subs + inapps).forEach { if (!it.isAcknowledged) acknowledgePurchase(it) }

        Log.d("BillingManager", "Purchases restored. isPremium=$isPremium  subs=${subs.size}  inapp=${inapps.size}")
    }

    /**
     * Returns early when the client is not ready; it sends one SUBS request for all three
     * subscription IDs and a separate INAPP request.
     */
    private suspend fun queryProductDetails() {
        if (!billingClient.isReady) return

        val subsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                SUBSCRIPTION_SKUS.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()
        val inappParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(INAPP_SKU)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()

        billingClient.queryProductDetails(subsParams)
        billingClient.queryProductDetails(inappParams)
    }

    /**
     * Purchases are restored before product details are queried, so premium is settled first.
     */
    private suspend fun restoreAndQuery() {
        queryPurchasesAsync()
        queryProductDetails()
    }

    // ── Connection ────────────────────────────────────────────────────────────

    /** Connects to Play, or restores purchases right away when already connected. */
    fun connect() {
        // An already ready client is not reconnected; only a background refresh runs.
        if (billingClient.isReady) {
            scope.launch { restoreAndQuery() }
            return
        }
        _isConnecting.value = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Reset on every setup result, including failure, so a later disconnect restarts
                // backoff at one second.
                retryCount = 0
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingManager", "Billing client connected.")
                    scope.launch {
                        restoreAndQuery()
                        _isConnecting.value = false
                    }
                } else {
                    // A failed setup schedules no retry; only onBillingServiceDisconnected does.
                    _isConnecting.value = false
                    Log.w("BillingManager", "Setup failed (${billingResult.responseCode}): ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.w("BillingManager", "Billing service disconnected.")
                scheduleRetry()
            }
        })
    }

    private fun scheduleRetry() {
        if (retryCount >= maxRetries) {
            Log.w("BillingManager", "Max retries reached — billing unavailable.")
            return
        }
        // The delay is 1000 × 2^retryCount, capped at 30000 ms. Attempts 0 to 4 wait 1, 2, 4, 8
        // and 16 seconds, so the cap is never reached before maxRetries stops retries.
        val delayMs = minOf(1000L * (1 shl retryCount), 30_000L)
        // Incremented before launch, so the log shows the attempt number starting at 1.
        retryCount++
        scope.launch {
            delay(delayMs)
            Log.d("BillingManager", "Reconnecting billing client (attempt $retryCount)…")
            // Goes through connect again, which only refreshes if the client became ready in the
            // meantime.
            connect()
        }
    }

    // ── Integration: sync entitlement ─────────────────────────────────────────

    /**
     * Central point for entitlement → ad suppression.
     * Call this whenever premium status changes.
     */
    private fun updatePremiumState(isPremium: Boolean) {
        // The flow is set first. Each external call is wrapped separately, so an exception from
        // one is swallowed and does not block the other.
        _premiumFlow.value = isPremium

        // 1. DiscoveryManager
        runCatching {
            app.discovery.DiscoveryManager.getInstance(context)
                .getSettings()
                .setPremium(isPremium)
        }

        // 2. AdManager
        runCatching {
            AdManager.getInstance(context).setRemoveAds(isPremium)
        }
    }
}
