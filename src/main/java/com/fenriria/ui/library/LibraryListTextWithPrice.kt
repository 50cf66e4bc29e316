/*
 * Renders one library row for a project, with a cover image, the title, an optional blurb and a
 * status line that shows either a price or the expiry of the newest matching purchase.
 * Subscriptions and purchases come from two activity-scoped view models. The user profile comes
 * from the App object, and purchased products come from the subscription prefs manager. A tap runs
 * the project's access control flow, which either opens the project or first stores subscription
 * options; with no access control the project opens directly. openItem records the view, tidies
 * saved state and pushes the screen that fits the card type.
 */
package com.fenriria.ui.library

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.App
import com.fenriria.ProjectScreen
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.di.AppContainer
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.projects.ProjectOpenedFrom
import com.fenriria.ui.projects.TOCScreen
import com.fenriria.ui.subscription.SubscriptionHandler

@Composable
fun LibraryListTextWithPrice(projectEntityMetadata: ProjectMetadataEntity, type: ProjectCardType = ProjectCardType.Default) {
    val navigator = LocalNavigator.currentOrThrow
    val appContainer = LocalAppContainer.current
    val subscriptionPrefsManager = appContainer.subscriptionPrefsManager
    val accessControl = projectEntityMetadata.accessControl
    val projectId = projectEntityMetadata.id
    val projectTitle = projectEntityMetadata.title
    val coverImageUrl = projectEntityMetadata.coverImageUrl ?: ""
    val blurbText = projectEntityMetadata.blurb ?: ""


    // all subscriptions, used for the price text and the access check
    val viewModel: LibraryViewModel = viewModel(viewModelStoreOwner = (LocalActivity.current as AppCompatActivity))
    val allSubscriptionsState = viewModel.allSubscriptions.observeAsState(emptyList())
    val allSubscriptions = allSubscriptionsState.value

    // Keyed on both the metadata and the subscription list, so the price is recomputed when either
    // changes. It is a var so the purchase logic below can replace it for this composition without
    // touching the remembered value.
    var priceTextNew = remember(projectEntityMetadata, allSubscriptions) { projectEntityMetadata.getPriceText(allSubscriptionsState.value) }
    val context = LocalContext.current
    val subscriptionHandler = appContainer.subscriptionHandler

    val vm: AppConfigViewModel = viewModel(viewModelStoreOwner = (LocalActivity.current as AppCompatActivity))
    val purchasesList = vm.purchasesListLiveData.observeAsState(emptyList())
    // Keeps only purchases that cover at least one of this project's subscriptions, judged against
    // the full subscription list.
    val filteredPurchases = purchasesList.value.filter {
        it.hasPurchasedAny(projectEntityMetadata.subscriptionsMetadata.values, allSubscriptionsState.value)
    }
    // Picks the purchase that expires latest. For example, given one purchase expiring in March
    // and one in June, the June purchase decides the text.
    val purchase = filteredPurchases.maxByOrNull { it.expirationDate }
    // The price text is replaced only when a matching purchase exists. A valid purchase shows its
    // end date, and an expired one shows a two-line renewal prompt.
    if (filteredPurchases.isNotEmpty()) {
        priceTextNew = if (purchase != null) {
            if (purchase.isValid())
                "Available until ${purchase.getExpirationDateDDMMYYYY()}"
            else
                "Your subscription expired on ${purchase.getExpirationDateDDMMYYYY()}.\nTap here for renewal options."
        } else {
            "" //TODO probably never hits
        }
    }

    // user profile and purchased products are handed to the access control on click
    val userProfileState = context.applicationContext.applicationContext.let {
        it as App
    }.userProfileState
    // Until the first emission, the access flow receives an empty profile map and an empty product
    // list.
    val collectedState = userProfileState.observeAsState(initial = emptyMap())
    val userPurchasedProducts =
        subscriptionPrefsManager.userPurchasedProducts.observeAsState(initial = emptyList())

    val modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight()
    val shape = RoundedCornerShape(0)
    // The same value sets the cover column's width and the image height, so the cover area is
    // square: 80dp for default cards and 40dp for search cards.
    val coverHeight = when(type) {
        ProjectCardType.Default -> 80
        ProjectCardType.Search -> 40
    }

    // The click handler reads each state's value at tap time, so the access check always sees the
    // latest profile, products and subscriptions.
    TextButton(
        onClick = {
            if (accessControl != null) {
                // handleFlow decides the outcome. Either openProject runs, or
                // onSubscriptionRequired runs with the options to offer.
                accessControl.handleFlow(
                    profileMap = collectedState.value,
                    purchasedItems = userPurchasedProducts.value,
                    openProject = {
                        openItem(appContainer, projectId, type, context, subscriptionHandler, navigator)
                    },
                    onSubscriptionRequired = { options ->
                        subscriptionHandler.setSubscriptionsOptionsForBook(
                            projectId,
                            options
                        )
                        openItem(appContainer, projectId, type, context, subscriptionHandler, navigator, fromOptions = true)
                    },
                    allSubscriptions = allSubscriptionsState.value
                )
            } else {
                openItem(appContainer, projectId, type, context, subscriptionHandler, navigator)
            }
        },
        modifier = modifier,
        shape = shape,
        contentPadding =
            if (type == ProjectCardType.Search)
                PaddingValues(0.dp)
            else
                ButtonDefaults.TextButtonContentPadding,
    ) {
        Row(
            modifier = Modifier
                .background(if (type == ProjectCardType.Search) MaterialTheme.colorScheme.primary else Color.Transparent)
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.width(coverHeight.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Image(
                    painter = rememberCacheImagePainter(coverImageUrl),

                    contentDescription = "Book Cover Image",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(coverHeight.dp)
                )
            }
            Column(
                modifier = Modifier
                    .padding(start = 5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // A title that is the literal text "null" counts as still loading, so a spinner is
                // shown instead of text.
                if (projectTitle == "null") { // fixme this can be solved better
                    CircularProgressIndicator()
                } else {
                    Text(
                        text = projectTitle,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The blurb is hidden both when it was null, which becomes empty above, and
                    // when it is the literal text "null".
                    if (blurbText.isNotEmpty() && blurbText != "null") {
                        Text(
                            text = blurbText,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                    // This text has no line limit, so the two-line expiry message is shown in
                    // full.
                    Text(
                        text = priceTextNew,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shared by all three click outcomes. fromOptions is true only on the subscription-required path,
 * where the options were just stored and must survive the navigation.
 */
private fun openItem(
    appContainer: AppContainer,
    projectId: String,
    type: ProjectCardType,
    context: Context,
    subscriptionHandler: SubscriptionHandler,
    navigator: Navigator,
    fromOptions: Boolean = false,
) {
    // The view is tracked on every open, including the subscription-options path.
    appContainer.eventTrackingManager.trackLibraryCategoryViewed(projectId)
    // Only a direct open saves the project as the last one (for default cards) and clears leftover
    // options. The options path skips both, which keeps the options it just set.
    if (!fromOptions) {
        if (type == ProjectCardType.Default)
            context.saveLastSavedProjectId(projectId)
        subscriptionHandler.clearSubscriptionsOptions()
    }
    // Search cards open the project screen directly, while default cards open the table of
    // contents marked as coming from the library tab.
    if (type == ProjectCardType.Search)
        navigator.push(ProjectScreen(projectId, ProjectOpenedFrom.Other))
    else
        navigator.push(TOCScreen(projectId, ProjectOpenedFrom.LibraryTab))
}
