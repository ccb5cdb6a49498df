package net.lanretra.animemaker.activity.settings

/**
 * Screen state for the subscription query; Failure may carry a null error when no throwable is
 * available.
 */
sealed class SubscriptionStatus {
    object Idle : SubscriptionStatus()

    object Loading : SubscriptionStatus()

    data class Success (
        val isPremium: Boolean,
        val product: ProductDetailValue,
        val offers: List<SubscriptionOffer>
    ) : SubscriptionStatus()

    data class Failure(val error: Throwable?) : SubscriptionStatus()
}
