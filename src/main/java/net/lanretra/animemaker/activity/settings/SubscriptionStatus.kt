/*
 * Models a subscription product query as a sealed set of states: idle, loading, a loaded product
 * with its offers and premium flag, or failure. The companion's from turns a billing Result into
 * Success or Failure. It reads the premium flag from the application's billing manager at call
 * time, so a later change needs a new call.
 */
package net.lanretra.animemaker.activity.settings

import android.content.Context
import com.android.billingclient.api.ProductDetails
import net.lanretra.animemaker.activity.AnimeMakerApplication
import net.lanretra.animemaker.service.description

sealed class SubscriptionStatus {
    object Idle : SubscriptionStatus()

    object Loading : SubscriptionStatus()

    data class Success (
        val isPremium: Boolean,
        val product: ProductDetailValue,
        val offers: List<SubscriptionOffer>
    ) : SubscriptionStatus()

    /**
     * The error is nullable, so a failure may carry no cause.
     */
    data class Failure(val error: Throwable?) : SubscriptionStatus()

    companion object {
        /**
         * The status for a product query: its offers and whether the user is premium, or the
         * failure.
         */
        fun from(context: Context, result: Result<ProductDetails>): SubscriptionStatus =
            result.fold(
                onSuccess = { product ->
                    Success(
                        isPremium = (context.applicationContext as AnimeMakerApplication).billingManager.isPremium(),
                        product = ProductDetailValue(product),
                        offers = product.subscriptionOfferDetails.orEmpty().map {
                            // Each offer keeps only its display text and token; a product with no
                            // offer details gives an empty list.
                            SubscriptionOffer(it.description(context), it.offerToken)
                        }
                    )
                },
                onFailure = { Failure(it) }
            )
    }
}
