/*
 * Records a purchase's product id and dates, with billing ProductDetails attached later.
 */
package com.fenriria

import com.android.billingclient.api.ProductDetails

data class PurchasedProductDetails(
    val productId: String,
    val purchasedDate: Long,
    val expiryDate: Long?
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var productDetails: ProductDetails? = null

    fun setDetailsOfProduct(productDetails: ProductDetails) {
        this.productDetails = productDetails
    }


}
