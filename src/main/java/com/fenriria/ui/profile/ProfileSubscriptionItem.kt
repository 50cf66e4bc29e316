/*
 * Adapts one subscription purchase record to a lazy list item by handing it to PurchasedItem,
 * which does all of the drawing.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.ui.profile.purchasedProdut.PurchasedItem

class ProfileSubscriptionItem(private val entity: SubscriptionPurchaseEntity) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope){
        PurchasedItem(entity = entity)

    }
}
