/*
 * Turns a chosen book or item schema into subscription options and resolves them to Play Billing
 * product details. A caller passes a SubscriptionOption to setSubscriptionsOptions, which gathers
 * display data in a coroutine and posts a CurrentSubscriptionModel into subscriptionsOptions. That
 * LiveData is the shared state: coverImageUrl maps it, and subscriptionDetails starts a fresh
 * query for each new value. Details are only fetched while subscriptionDetails has an active
 * observer.
 */
package com.fenriria.ui.subscription

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.fenriria.App
import com.fenriria.app_database.dao.ProjectMetadataDao
import com.fenriria.app_database.dao.SubscriptionDao
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.app_database.entities.SubscriptionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SubscriptionHandler(
    private val subscriptionDao: SubscriptionDao,
    private val projectMetadataDao: ProjectMetadataDao,
    val billingClient: BillingClient,
) {

    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope, so later calls can still
     * launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // LiveData to hold subscription options from the sealed class
    val subscriptionsOptions = MutableLiveData<CurrentSubscriptionModel?>(null)

    // LiveData for image URLs
    val coverImageUrl: LiveData<String?> = subscriptionsOptions.map { it?.covertImage }

    // LiveData for all subscriptions
    val allSubscriptionsLiveData: LiveData<List<SubscriptionEntity>> =
        subscriptionDao.getAllLive()

    // LiveData for subscription details fetched using billingClient
    val subscriptionDetails: LiveData<List<ProductDetails>> = subscriptionsOptions.switchMap { options ->
        liveData {
            // Collect the product identifiers of the subscriptions in the current options
            val subIds = options?.subscriptionIds ?: emptyList()
            // Product IDs follow the order of getAllList, not of subIds; e.g. subIds [a] with
            // stored a→[p1,p2] and b→[p3] gives [p1,p2].
            val allProductIDs = subscriptionDao.getAllList().filter { subIds.contains(it.id) }.flatMap { it.productIdentifiers }
            // Make network calls using billingClient to fetch subscription details
            if (allProductIDs.isEmpty()) {
                emit(emptyList()) // Emit an empty list if no product identifiers are found
                return@liveData
            }

            val productList = allProductIDs.map { id ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS) // Subscription type
                    .build()
            }

            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            // Suspends until Play Billing answers; once switchMap has moved to a newer option,
            // this result is no longer forwarded.
            val productDetailsResult = billingClient.queryProductDetails(queryProductDetailsParams)
            val productDetailsList = productDetailsResult.productDetailsList
            // A null list emits nothing, so subscriptionDetails keeps the value it last held.
            productDetailsList?.let {
                emit(it)
            }
        }
    }

    // Sets subscription options for a book
    fun setSubscriptionsOptionsForBook(bookId: String?, subscriptionIds: List<String>) {
        // A null bookId is accepted; the lookup below then falls back to a placeholder title and
        // image.
        setSubscriptionsOptions(SubscriptionOption.BookSubscriptionOptions(bookId, subscriptionIds))
    }

    // Sets subscription options based on the given option type
    fun setSubscriptionsOptions(subOption: SubscriptionOption) {
        App.subscriptionLoading.postValue(false)
        coroutineScope.launch {
            // The when covers every subtype of the sealed class, so adding a subtype requires a
            // new branch here.
            when (subOption) {
                is SubscriptionOption.BookSubscriptionOptions -> {
                    val bookId = subOption.bookId
                    var bookMetadata: ProjectMetadataEntity? = null
                    // Null or empty IDs skip the DAO lookup, giving the title Untitled and an
                    // empty cover URL.
                    if (!bookId.isNullOrEmpty()) {
                        bookMetadata = projectMetadataDao.getProjectMetadata(bookId)
                    }
                    val title = bookMetadata?.title ?: "Untitled"
                    val coverImage = bookMetadata?.coverImageUrl ?: ""
                    // postValue means observers see the model on a later main-thread pass, not
                    // during this call.
                    subscriptionsOptions.postValue(CurrentSubscriptionModel(
                        title,
                        coverImage,
                        subOption.subscriptionIds
                    ))
                }

                is SubscriptionOption.ItemSchemaSubscriptionOptions -> {
                    val title = subOption.schemaTitle
                    // A null icon becomes an empty string so the model's cover field stays
                    // non-null.
                    val icon = subOption.iconImageUrl
                    subscriptionsOptions.postValue(CurrentSubscriptionModel(
                        title,
                        icon ?: "",
                        subOption.subscriptionIds
                    ))
                }
            }
        }
    }

    // Clear the subscription options
    fun clearSubscriptionsOptions() {
        // Null makes coverImageUrl null and drives subscriptionDetails to an empty list through
        // the early return.
        subscriptionsOptions.postValue(null)
    }

    // Sealed class for different types of subscription options
    sealed class SubscriptionOption(val subscriptionIds: List<String>) {
        class BookSubscriptionOptions(val bookId: String?, subscriptionIds: List<String>) :
            SubscriptionOption(subscriptionIds)

        class ItemSchemaSubscriptionOptions(
            val schemaTitle: String,
            val iconImageUrl: String?,
            subscriptionIds: List<String>
        ) : SubscriptionOption(subscriptionIds)
    }
}
