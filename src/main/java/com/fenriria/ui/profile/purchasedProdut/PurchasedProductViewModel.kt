/*
 * Looks up a subscription's name for a product identifier. Every title stream is derived from one
 * live list of all subscriptions, so each one re-evaluates whenever that table changes.
 */
package com.fenriria.ui.profile.purchasedProdut

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.fenriria.app_database.dao.SubscriptionDao
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.di.BaseViewModel

class PurchasedProductViewModel(app: Application) : BaseViewModel(app) {
    private val subscriptionDao: SubscriptionDao = appContainer.appDatabase.subscriptionDao()
    private val allSubscriptions: LiveData<List<SubscriptionEntity>> = subscriptionDao.getAllLive()
    fun getSubscriptionTitleLiveData(productIdentifier: String): LiveData<String?> {
        // Each call returns a new mapped LiveData; the lookup only runs while that result is
        // observed.
        return allSubscriptions.map { subscriptions -> findProductIdTitle(productIdentifier, subscriptions) }
    }

    private fun findProductIdTitle(
        productIdentifier: String,
        subscriptions: List<SubscriptionEntity>
    ): String? {
        // Scans in list order and returns the first match. If several subscriptions list the same
        // identifier, the earliest wins. An empty list returns null.
        for (entity in subscriptions) {
            if (entity.productIdentifiers.contains(productIdentifier)) {
                return entity.name
            }
        }
        return null
    }
}
