package com.fenriria.services

import android.content.Context
import androidx.lifecycle.LiveData
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.offline.AccessControlFlows
import com.fenriria.offline.ProjectAccessControl

/**
 * Keeps the products this user has purchased and evaluates the
 * subscription-required gate.
 *
 * - The persisted list lives behind a [SubscriptionListStore] (one JSON blob
 *   in SharedPreferences, one LiveData).
 * - [savePurchasedBookIds] replaces the list wholesale — callers must always
 *   pass the full set of active purchases.
 *
 * Subscription gates are evaluated by [isSubscriptionRequired].
 */
class SubscriptionPrefsManager(context: Context) {

    private val userProductsStore: SubscriptionListStore by lazy {
        SubscriptionListStore(context, "key_user_purchased_products")
    }

    /** LiveData for UI observation */
    val userPurchasedProducts: LiveData<List<UserAppSubscriptionModel>> by lazy {
        userProductsStore.getListLiveData()
    }

    /**
     * Replace the persisted purchase list with the given active purchases.
     */
    fun savePurchasedBookIds(purchases: List<SubscriptionPurchaseEntity>) {
        // Expired purchases are stored as given; only duplicate entries are dropped.
        userProductsStore.setItems(purchases.map { UserAppSubscriptionModel.fromSubscriptionPurchaseEntity(it) })
    }


    fun clear() {
        userProductsStore.clearAll()
    }

    /**
     * Whether [accessControl] asks for a subscription, given the products
     * currently held in [userPurchasedProducts].
     */
    fun isSubscriptionRequired(
        allSubscriptions: List<SubscriptionEntity>,
        accessControl: ProjectAccessControl?,
    ) : Boolean {
        // A null accessControl means no subscription is required, so this returns false.
        return accessControl?.getFlow(
            profileMap = emptyMap(),
            purchasedItems = userPurchasedProducts.value ?: emptyList(),
            allSubscriptions = allSubscriptions,
        ) is AccessControlFlows.OnSubscriptionRequired
    }

    /**
     * Reads storage directly, so the result is current even when nothing observes the LiveData.
     */
    fun getPurchasedItems(): List<UserAppSubscriptionModel> = userProductsStore.getList()
}
