/*
 * Shows a scrollable, white screen that lists the plans of the selected subscription group and
 * lets the user buy one through Google Play Billing. It observes LiveData from the app container's
 * subscription handler, the user's purchased products and App.subscriptionLoading, and recomposes
 * whenever any of them changes. For each product-details entry it finds the matching subscription
 * model and checks for an unexpired purchase. It builds button text from the first offer's pricing
 * phases, then shows either an already-purchased note or a purchase button. Pressing back and
 * owning a plan both set the handler's subscriptionsOptions to null.
 */
package com.fenriria.ui.subscription

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.fenriria.App
import com.fenriria.core.LocalAppContainer
import com.fenriria.services.event_tracking.InAppSubscriptionEvent
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.utils.BillingPeriodHelper
import timber.log.Timber

@Composable
fun SubscriptionDetailsView(onBack: () -> Unit) {
    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager
    val userSubscriptionManager = LocalAppContainer.current.subscriptionPrefsManager
    val context = LocalContext.current
    val subscriptionHandler = LocalAppContainer.current.subscriptionHandler
    // Has no initial value, so it is null until the handler posts one; the header title then falls
    // back to an empty string.
    val subscription by subscriptionHandler.subscriptionsOptions.observeAsState()
    val subscriptionDetails by subscriptionHandler.subscriptionDetails.observeAsState(initial = emptyList())
    val image by subscriptionHandler.coverImageUrl.observeAsState()
    val subscriptionList by subscriptionHandler.allSubscriptionsLiveData.observeAsState(initial = emptyList())
    val loading by App.subscriptionLoading.observeAsState(initial = false)
    // Each purchase carries a productId and an expired flag; both are used below to decide
    // ownership per plan.
    val products by userSubscriptionManager.userPurchasedProducts.observeAsState(emptyList())

    // subscriptionsOptions is set to null before onBack runs, so the handler no longer holds a
    // selected group once the caller navigates away.
    BackHandler(enabled = true) {
        subscriptionHandler.subscriptionsOptions.value = null
        onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
    ) {
        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
        )
        // Properties delegated with "by" are not smart-cast, so !! is needed even though the check
        // just ruled out null.
        if(!image.isNullOrEmpty()) BitmapImageViewCached(image!!)
        Text(modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp), text = subscription?.name ?: "",
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold, color = Color.Black, fontSize = 20.sp)
        Text(modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp), text ="Pick a subscription below!",
            textAlign = TextAlign.Center,
            color = Color.Black, fontSize = 18.sp)
        // While loading is true only the spinner shows and no plan rows are composed; when it
        // turns false, every row is composed again.
        if(loading) CircularProgressIndicator(modifier = Modifier
            .padding(10.dp)
            .align(Alignment.CenterHorizontally), color = Color.Black, strokeWidth = 3.dp)
        else subscriptionDetails?.forEach plan@ { subscriptionDetailsEntity ->
            val items = subscriptionDetailsEntity.subscriptionOfferDetails?.map {
                // String plus on a nullable offerId turns a null id into the text "null" in front
                // of the base plan id.
                it.offerId + it.basePlanId
            }
            // Logs the offer list at error level; the value is not used anywhere else.
            Timber.e(items.toString())
            // When no model lists this productId, the plan's name and marketing text render as
            // empty strings.
            val subscriptionModel = subscriptionList.firstOrNull {
                it.productIdentifiers.contains(subscriptionDetailsEntity.productId)
            }
            // Expired purchases are ignored, so a plan whose only purchase has lapsed shows the
            // purchase button again.
            val hasSubscription = products.filter { !it.expired }.map { it.productId }.contains(
                subscriptionDetailsEntity.productId)

            var btnText = "Subscribe Now "
            // Only the first offer's phases are scanned, and a phase counts as a trial when its
            // formatted price contains "Free" (case-sensitive).
            var offerModel: ProductDetails.PricingPhase? = subscriptionDetailsEntity.subscriptionOfferDetails
                ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull {
                    it.formattedPrice.contains("Free")
                }
            // Takes the first phase without "Free". For example, phases "Free"/P1W and "$4.99"/P1M
            // give "Subscribe Now Free Trial (<text for P1W>)\n(<text for P1M>) - $4.99".
            var pricingModel: ProductDetails.PricingPhase? = subscriptionDetailsEntity.subscriptionOfferDetails
                ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull {
                    it.formattedPrice.contains("Free").not()
                }
            if(offerModel != null) {
                btnText += "Free Trial (" + BillingPeriodHelper.iso8601DurationToReadableString(offerModel.billingPeriod) + ")\n"
            }
            if(pricingModel != null) {
                val billPeriod = BillingPeriodHelper.iso8601DurationToReadableString(pricingModel.billingPeriod)
                btnText += "(" + billPeriod + ") - " + pricingModel.formattedPrice
            }

            // Keyed on hasSubscription, so it reruns when ownership flips; clearing
            // subscriptionsOptions happens once per owned plan row.
            LaunchedEffect(hasSubscription) {
                if(hasSubscription) subscriptionHandler.subscriptionsOptions.value = null
            }
            // This effect sits inside the loop, so each plan row gets its own; with three plans,
            // three SubscriptionViewed events are sent, and more after a loading cycle rebuilds
            // the rows.
            LaunchedEffect(true) {
                eventTrackingManager.trackSubscriptionEvent(
                    InAppSubscriptionEvent.SubscriptionViewed
                )
            }
            Column(modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally) {

                Divider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                    color = Color.LightGray
                )
                Text(modifier = Modifier.padding(10.dp), text = subscriptionModel?.name ?: "",
                    color = Color.Black, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center)
                Text(modifier = Modifier.padding(10.dp), text = subscriptionModel?.marketingText ?: "",
                    color = Color.Black, fontSize = 13.sp,
                    textAlign = TextAlign.Center)
                if(hasSubscription) {
                    Text(modifier = Modifier.padding(10.dp), text ="You have already purchased this subscription", color = Color.Black)
                } else {
                    Button(modifier = Modifier, onClick = {
                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(subscriptionDetailsEntity)
                                .setOfferToken(subscriptionDetailsEntity.subscriptionOfferDetails?.get(0)!!.offerToken)
                                .build()
                        )

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(Firebase.auth.currentUser!!.uid)
                            .build()

                        val billingResult = (context as Activity).application.let{
                            (it as App).billingClient.launchBillingFlow(context, billingFlowParams)
                        }
                        subscription?.subscriptionIds?.forEach {
                            // Sends one SubscriptionAttempted event per id in the selected group,
                            // right after launchBillingFlow returns and without looking at its
                            // result.
                            eventTrackingManager.trackSubscriptionEvent(
                                InAppSubscriptionEvent.SubscriptionAttempted(it)
                            )
                        }
                    }, colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = Color.White,
                    )) {
                        // The text holds a line break when a trial line comes before the price
                        // line; center alignment keeps both lines centered.
                        Text(modifier = Modifier.padding(10.dp), text = btnText, color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * Fills the full width at a fixed height, 240 dp by default. The painter comes from
 * rememberCacheImagePainter for the given URL.
 */
@Composable
fun BitmapImageViewCached(imageUrl: String, height: Int = 240) {
    Image(painter = rememberCacheImagePainter(imageUrl), contentDescription = "App Image", modifier = Modifier
        .fillMaxWidth()
        .height(height.dp))
}
