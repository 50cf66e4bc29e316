/*
 * Backs an item details screen. It exposes the bookmark store's items, toggles bookmarks and gates
 * opening an item behind its schema's access control. The access check combines the current user
 * profile, stored purchases and known subscriptions. It then either runs the open callback or
 * hands subscription options for that schema to the shared subscription handler.
 */
package com.fenriria.ui.items

import android.app.Application

import androidx.lifecycle.LiveData

import com.fenriria.App
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.di.BaseViewModel
import com.fenriria.ui.subscription.SubscriptionHandler

class ItemDetailsViewModel (app: Application) : BaseViewModel(app) {

    private val subscriptionHandler = appContainer.subscriptionHandler
    private val subscriptionPrefsManager = appContainer.subscriptionPrefsManager

    // User profile data from the app instance
    private val profileMap: LiveData<Map<String, Any>> = (app as App).userProfileState

    val bookmarkedItemsFlow = appContainer.itemsBookmarkStore.items

    fun checkForAccessControl(
        itemsSchemasModel: ItemsSchemasModel?,
        onOpen: () -> Unit = {}
    ) {
        // A null schema, or a schema with no access control, opens at once.
        val accessControl = itemsSchemasModel?.accessControl
        if (accessControl != null) {
            val purchasedItems = subscriptionPrefsManager.getPurchasedItems()
            // Profile and subscriptions are read as current LiveData snapshots, so data that has
            // not loaded yet is passed as empty.
            accessControl.handleFlow(
                profileMap = profileMap.value ?: emptyMap(),
                purchasedItems = purchasedItems,
                openProject = { onOpen() },
                onSubscriptionRequired = { subsIds ->
                    subscriptionHandler.setSubscriptionsOptions(
                        SubscriptionHandler.SubscriptionOption.ItemSchemaSubscriptionOptions(
                            itemsSchemasModel.name ?: "",
                            itemsSchemasModel.iconImageUrl ?: "",
                            subsIds
                        )
                    )
                },
                allSubscriptions = subscriptionHandler.allSubscriptionsLiveData.value ?: emptyList()
            )
        } else {
            onOpen()
        }
    }

    /**
     * Passes the item id and its category to the bookmark store.
     */
    fun toggleBookmark(id: String, type: String) {
        appContainer.itemsBookmarkStore.toggleBookmark(id, type)
    }

}
