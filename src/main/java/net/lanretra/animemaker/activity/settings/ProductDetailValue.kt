/*
 * Holds the title and description shown for a billing product, copied from its ProductDetails.
 */
package net.lanretra.animemaker.activity.settings

import com.android.billingclient.api.ProductDetails

data class ProductDetailValue(val title: String, val description: String) {
    constructor(product: ProductDetails): this(product.title, product.description)
}
