// Stand-in for Play Billing's Kotlin extensions (billing-ktx): suspend forms of BillingClient's callbacks.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * These suspending wrappers wait with suspendCoroutine, so cancelling the caller does not end the
 * wait, unlike billing-ktx, whose waits can be cancelled.
 */
data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    suspendCoroutine { cont -> acknowledgePurchase(params) { result -> cont.resume(result) } }

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    suspendCoroutine { cont ->
        queryProductDetailsAsync(params) { result, details -> cont.resume(ProductDetailsResult(result, details.productDetailsList)) }
    }

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    suspendCoroutine { cont -> queryPurchasesAsync(params) { result, purchases -> cont.resume(PurchasesResult(result, purchases)) } }
