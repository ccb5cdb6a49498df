/*
 * Wraps a Google Play Billing client for one subscription product and keeps whether the user is
 * premium in a state flow. Each suspend query first runs connect, which reuses a ready client or
 * waits a bounded time for setup, and then turns the client's callback into a Result. A purchase
 * runs in steps: purchase stores the caller's callback and opens the store sheet, and
 * onPurchasesUpdated takes the answer. The purchase token then goes to SubscriptionAPI for
 * checking, acknowledge confirms it with the store, and finishPurchase reports once and clears the
 * callback.
 */
package net.lanretra.animemaker.service

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import net.lanretra.animemaker.R
import net.lanretra.animemaker.api.SubscriptionAPI
import net.lanretra.animemaker.api.SubscriptionAPIFailure
import net.lanretra.animemaker.api.SubscriptionAPISuccess
import net.lanretra.animemaker.model.AnimeFile
import timber.log.Timber

/**
 * Premium state from Google Play Billing, and the rules it sets: a free user may add frames up to
 * [FREE_FRAME_LIMIT] and may not use the background layer; a premium user, or an anime in its
 * premium trial, may. Where no store answers, the user is not premium.
 */
class BillingManager(context: Context) : PurchasesUpdatedListener {

    companion object {
        const val PREMIUM_PRODUCT_ID = "premium"
        /**
         * With 9 frames a free user's non-premium file may add one more (9 < 10), but at 10 it may
         * not, so such a file holds at most 10 frames.
         */
        const val FREE_FRAME_LIMIT = 10
        /**
         * This is the longest wait for setup in connect, in milliseconds; past it the store counts
         * as unavailable.
         */
        private const val CONNECTION_TIMEOUT_MILLIS = 5000L
    }

    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * Only store answers set it: restorePremium overwrites it and acknowledge raises it to true,
     * while a failed query leaves it unchanged.
     */
    private val isStorePremium = MutableStateFlow(false)
    val premiumStateChanged: StateFlow<Boolean> = isStorePremium.asStateFlow()

    /**
     * Switch of the debug screen. It counts only in a debug build, which this app is not.
     */
    val isDebugPremium = MutableStateFlow(false)

    /**
     * This is one slot for the purchase in flight. A second call to purchase before the first
     * finishes replaces the first callback, which then never hears back.
     */
    private var purchaseCallback: ((Result<String>) -> Unit)? = null

    private fun isDebug(): Boolean = false

    fun isPremium(): Boolean = isStorePremium.value || (isDebug() && isDebugPremium.value)

    /**
     * A file flagged premium lifts the frame limit for that file only, whatever the user's own
     * state.
     */
    fun canAddFrame(file: AnimeFile): Boolean =
        isPremium() || file.isPremium || file.frames.size < FREE_FRAME_LIMIT

    fun canUseBackgroundLayer(file: AnimeFile): Boolean = isPremium() || file.isPremium

    /**
     * The Result is dropped, so on failure the premium state stays as it was and the caller learns
     * nothing.
     */
    suspend fun restorePremiumState() {
        restorePremium()
    }

    /**
     * Reads the user's subscriptions from the store; premium while one of them is purchased.
     */
    suspend fun restorePremium(): Result<Boolean> {
        val connected = connect()
        if (connected.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(BillingException(connected))
        }
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        // Suspends until the client's callback delivers the response and the purchase list as a
        // pair.
        val (result, purchases) = suspendCancellableCoroutine { cont ->
            billingClient.queryPurchasesAsync(params) { result, purchases -> cont.resume(result to purchases) }
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(BillingException(result))
        }
        // Pending and other states do not count. An empty list gives false, which clears an
        // earlier true.
        val premium = purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        isStorePremium.value = premium
        return Result.success(premium)
    }

    suspend fun fetchProduct(): Result<ProductDetails> {
        val connected = connect()
        if (connected.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(BillingException(connected))
        }
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PREMIUM_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        val (result, details) = suspendCancellableCoroutine { cont ->
            billingClient.queryProductDetailsAsync(params) { result, details ->
                cont.resume(result to details.productDetailsList)
            }
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(BillingException(result))
        }
        // An OK answer with no details for the id becomes a failure rather than a null.
        return details.firstOrNull()?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("Product is not found"))
    }

    /**
     * Starts the store's purchase flow. The callback gets the order id once the purchase is
     * verified by the server and acknowledged, or the reason it failed.
     */
    fun purchase(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String,
        callback: (Result<String>) -> Unit
    ) {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            ))
            .build()
        // The callback is stored before launching so that both the launch failure below and the
        // later listener call can reach it.
        purchaseCallback = callback
        val result = billingClient.launchBillingFlow(activity, params)
        // A refused launch reports at once; on OK the outcome arrives later through
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            finishPurchase(Result.failure(BillingException(result)))
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Only the first purchased entry is checked, and pending entries are passed over.
        val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // A non-OK code ends the flow as a failure carrying this result, and so does a list that
        // is null, empty or has no purchased entry.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchase == null) {
            finishPurchase(Result.failure(BillingException(result)))
            return
        }
        // The token goes to the server before the store is asked to acknowledge. A server failure
        // ends the flow with its message and leaves the purchase unacknowledged.
        SubscriptionAPI.verify(purchase.purchaseToken) { response ->
            when (response) {
                is SubscriptionAPISuccess -> acknowledge(purchase)
                is SubscriptionAPIFailure -> finishPurchase(Result.failure(Exception(response.message)))
            }
        }
    }

    private fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // This is set before the callback runs, so a caller reading isPremium inside it
                // already sees true.
                isStorePremium.value = true
                // A null order id comes back as an empty string.
                finishPurchase(Result.success(purchase.orderId ?: ""))
            } else {
                finishPurchase(Result.failure(BillingException(result)))
            }
        }
    }

    private fun finishPurchase(result: Result<String>) {
        // Invoking and then clearing makes each stored callback run at most once; with no callback
        // stored, the result is dropped.
        purchaseCallback?.invoke(result)
        purchaseCallback = null
    }

    /**
     * Connects to the store once; a store that does not answer counts as unavailable.
     */
    private suspend fun connect(): BillingResult {
        // A ready client answers OK without starting a new connection.
        if (billingClient.isReady) {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        }
        // A timeout gives null, which the elvis below turns into a SERVICE_UNAVAILABLE result, so
        // callers fail the same way as on a store error.
        return withTimeoutOrNull(CONNECTION_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { cont ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // The timeout may already have cancelled the waiter, and this check keeps
                        // a late setup answer from resuming it.
                        if (cont.isActive) cont.resume(result)
                    }

                    // This only logs and resumes no waiting call.
                    override fun onBillingServiceDisconnected() {
                        Timber.i("Billing service disconnected")
                    }
                })
            }
        } ?: BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
            .setDebugMessage("The store does not answer")
            .build()
    }

    /**
     * The message falls back when the store gives no debug text: response code 3 with an empty
     * message reads "Billing error 3".
     */
    class BillingException(val result: BillingResult) :
        Exception(result.debugMessage.ifEmpty { "Billing error ${result.responseCode}" })
}

/**
 * Builds one line per pricing phase, each "period : price", joined with newlines. A monthly phase
 * gives the P1M text plus its formatted price, and any period other than the four ISO 8601
 * durations listed shows "-".
 */
fun ProductDetails.SubscriptionOfferDetails.description(context: Context): String {
    return pricingPhases.pricingPhaseList.joinToString(separator = "\n") { pricingPhase ->
        val period = when (pricingPhase.billingPeriod) {
            "P1W" -> context.getString(R.string.subs_free_period_P1W)
            "P1M" -> context.getString(R.string.subs_free_period_P1M)
            "P6M" -> context.getString(R.string.subs_free_period_P6M)
            "P1Y" -> context.getString(R.string.subs_free_period_P1Y)
            else -> "-"
        }
        period + " : " + pricingPhase.formattedPrice
    }
}
