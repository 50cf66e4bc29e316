/*
 * Reconciles a batch of billing purchases with the locally stored projects and the signed-in
 * user's subscriptions node in the Firebase Realtime Database. Each purchased product is verified,
 * and then its subscription details are fetched from the billing client. Only products that
 * receive details go on to be matched against every project's access-control subscription options,
 * which yields purchase entities. These are merged with the entries already on the server, reduced
 * to the newest entry per product identifier, and written back. After that the merged list is
 * handed to updatePurchases.
 */
package com.fenriria

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.services.event_tracking.InAppSubscriptionEvent
import com.fenriria.utils.BillingPeriodHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun App.updatePurchasesOnFirebase(
    handleLoading: Boolean,
    purchases: List<Purchase>,
    onSaveCompleteListener: (() -> Unit)? = null
) {
    // Only the raising of the loading flag depends on handleLoading; both Firebase callbacks clear
    // the flag unconditionally.
    if (handleLoading) {
        App.subscriptionLoading.postValue(true)
    }
    val purchasedProductDetails: ArrayList<PurchasedProductDetails> = arrayListOf()

    // Each product id inside a purchase gets its own entry, so a purchase with two products yields
    // two entries sharing one purchaseTime.
    purchases.forEach { purchase ->
        purchase.products.forEach { productId ->
            val pPurchased = purchase.purchaseTime
            // A failed verification becomes null here, but the entry is still added, with a null
            // expiry, so verification alone never drops a product.
            val productDetails = withContext(Dispatchers.IO) {
                verifyNewPurchase(productId, purchase)
            }.getOrNull()
            productDetails?.let {
                Timber.d("Purchase verified for [$productId] - $productDetails")
            }
            purchasedProductDetails.add(
                PurchasedProductDetails(
                    productId = productId,
                    purchasedDate = pPurchased,
                    expiryDate = productDetails?.expiryTimeMillis?.toLongOrNull()
                )
            )
        }
    }

    val data = withContext(Dispatchers.IO) {
        val productList = purchasedProductDetails.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
        // Every collected id is queried as a subscription product in a single request.
        billingClient.queryProductDetails(params.build())
    }
    val skuDetailsList = data.productDetailsList

    skuDetailsList?.let { detailsList ->
        detailsList.takeIf { it.isNotEmpty() }?.forEach { productDetails ->
            val productId = productDetails.productId
            // If a product id occurs in several entries, only the first one receives details, so
            // the later duplicates are removed by the filter below.
            val purchase = purchasedProductDetails.firstOrNull { it.productId == productId }
            purchase?.setDetailsOfProduct(productDetails)
        }
    }

    // Entries whose product the billing query did not return are discarded here.
    val validPurchases = purchasedProductDetails.filter { it.productDetails != null }

    val projects = withContext(Dispatchers.IO) {
        dbHelper.projectEntityDao().getList()
    }

    val firebasePurchases = arrayListOf<SubscriptionPurchaseEntity>()
    for (entity in projects) {
        val id = entity.id
        // A project whose model cannot be built contributes an empty map and therefore no
        // purchases.
        val accessControlMap = entity.toBookModel()?.getAccessControlMap() ?: emptyMap()
        for ((key, accessControl) in accessControlMap) {
            for (subscriptionId in accessControl.subscriptionOptionsList) {
                for (product in validPurchases) {
                    val subscription =
                        appContainer.appDatabase.subscriptionDao().getSubscriptionEntityById(subscriptionId)
                    if (subscription != null && subscription.isPurchasedByUser(product)) {
                        val purchasedDate = product.purchasedDate
                        // Fallback expiry: purchase date plus one billing period of the first offer
                        val expiryDate =
                            purchasedDate + BillingPeriodHelper.iso8601DurationToTimeInMillis(
                                product.productDetails!!.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.billingPeriod
                            )
                        // One event is tracked for every matching project, access key and
                        // subscription option, so the same subscription can be reported more than
                        // once.
                        eventTrackingManager.trackSubscriptionEvent(
                            InAppSubscriptionEvent.SubscriptionSuccess(
                                subscriptionId
                            )
                        )
                        // An expiry obtained from verification takes precedence over the computed
                        // fallback.
                        val purchaseEntity = SubscriptionPurchaseEntity(
                            subscriptionId,
                            id,
                            key,
                            product.productId,
                            purchasedDate,
                            product.expiryDate ?: expiryDate
                        )
                        Timber.e("uploadToFirebase: $purchaseEntity")
                        firebasePurchases.add(purchaseEntity)
                    }
                }
            }
        }
    }
    Timber.e("uploadToFirebase: $validPurchases")

    // With no signed-in user nothing is read or written and onSaveCompleteListener is never
    // invoked.
    FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
        Firebase.database.reference.child("users").child(uid).child("subscriptions")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Children that cannot be deserialized into the entity are skipped.
                    val purchasesFromServer =
                        snapshot.children.map { child ->
                            child.getValue(
                                SubscriptionPurchaseEntity::class.java
                            )
                        }.filterNotNull()

                    // Local entries precede server entries, so the stable sort keeps the local one
                    // on equal dates. For example, local A at 200 and server A at 100 leave only A
                    // at 200.
                    firebasePurchases.addAll(
                        purchasesFromServer
                    )
                    Timber.e("onDataChange: $firebasePurchases")
                    val list = firebasePurchases
                        .sortedByDescending { it.purchaseDate }
                        .distinctBy { it.productIdentifier }

                    // This replaces the whole subscriptions node with the deduplicated list.
                    val postValue =
                        snapshot.ref.setValue(list)

                    postValue
                        .addOnCompleteListener {
                            App.subscriptionLoading.postValue(false)
                            onSaveCompleteListener?.invoke()
                            if (it.isSuccessful) {
                                Timber.e("==> Firebase Upload Success")
                            } else {
                                Timber.e(it.exception)
                            }
                        }

                    // This runs before the write completes and receives the merged list without
                    // deduplication, not list.
                    updatePurchases(firebasePurchases)
                }

                // On cancellation nothing is written and onSaveCompleteListener is not called.
                override fun onCancelled(error: DatabaseError) {
                    App.subscriptionLoading.postValue(false)
                }
            })
    }
}
