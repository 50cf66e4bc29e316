/*
 * Renders one purchased-subscription row: it shows the subscription's display title, then its
 * expiry and purchase dates, then a thin divider. The title is not stored on the purchase entity;
 * it comes as LiveData from the view model, which matches the entity's product identifier against
 * all stored subscriptions.
 */
package com.fenriria.ui.profile.purchasedProdut

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity

@Composable
fun PurchasedItem(
    entity: SubscriptionPurchaseEntity,
) {
    val context = LocalActivity.current as AppCompatActivity
    // Passing the activity as the owner gives every row the same view model instance, scoped to
    // the activity.
    val purchasedProductViewModel = viewModel<PurchasedProductViewModel>(context)

    val subscriptionTitleLiveData = purchasedProductViewModel.getSubscriptionTitleLiveData(entity.productIdentifier)
    // distinctUntilChanged drops repeated emissions of the same title, such as when other
    // subscriptions in the table change. The state stays null until the first emission.
    val subscriptionTitle = subscriptionTitleLiveData.distinctUntilChanged().observeAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        Column(
            modifier = Modifier.padding(vertical = 1.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            // The title line stays empty until the LiveData emits, or when no subscription lists
            // this product identifier.
            Text(
                text = subscriptionTitle.value ?: "",
                color = Color.DarkGray,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Expires: ${entity.getExpirationDateString()}",
                color = Color.DarkGray,
            )

            Text(
                text = "Purchased: ${entity.getPurchaseDateString()}",
                color = Color.DarkGray
            )

        }

        // The divider is 0.2 dp high, so it draws as a hairline separating consecutive rows.
        Divider(
            modifier = Modifier.height(.2.dp),
            color = Color.Gray
        )

    }
}
