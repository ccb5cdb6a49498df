package net.lanretra.animemaker.service

import android.content.Context
import com.android.billingclient.api.ProductDetails
import net.lanretra.animemaker.R

/**
 * Builds one line per pricing phase, "period : price", joined with newlines.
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
