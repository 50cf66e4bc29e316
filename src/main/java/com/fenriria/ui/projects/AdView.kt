/*
 * Draws one ad, looked up by id in the ads store's observed list, as a full-width row of fixed
 * height with an optional background, an optional icon and up to three labels. It draws nothing
 * when the ad is missing or inactive. A remembered flag holds the last visibility reported by
 * VisibilityTracker, so a view event is sent only when the ad turns visible. Taps log the click,
 * and they navigate and send a click event only when a link URL is set.
 */
package com.fenriria.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.AsyncImage

import com.fenriria.core.LocalAppContainer
import com.fenriria.database.models.Label
import com.fenriria.ui.components.TableCellTitlesView
import com.fenriria.utils.VisibilityTracker
import com.fenriria.utils.extensions.handleAdClick
import com.fenriria.utils.extensions.getAdjustedCellHeight

import timber.log.Timber

@Composable
fun AdView(adId: String) {
    val container = LocalAppContainer.current
    val adsStore = container.adsStore
    // The initial value is an empty list, so on the first composition model is null and nothing
    // draws until the store emits a list containing this id.
    val ads = adsStore.adsLiveData.observeAsState(initial = emptyList()).value
    // find returns the first ad with a matching id, or null if none matches.
    val model = ads.find { it.id == adId }
    val navigator = LocalNavigator.currentOrThrow
    val context = LocalContext.current
    // remember keeps this flag across recompositions, so the callback can compare each report
    // against the last one.
    val visible = remember { mutableStateOf(false) }
    if (model != null) {
        if (model.isActive) {
            // An active ad is expected to carry a table cell; `!!` throws here if it does not.
            val cell = model.tableCell!!
            val adjustedCellHeight = cell.getAdjustedCellHeight()

            // The threshold of .3f and the callback below are handed to VisibilityTracker, which
            // is not shown here.
            VisibilityTracker(
                threshold= .3f,
                onVisibilityChanged = {
                    // Only react to changes, so a view is tracked once per appearance
                    if (it != visible.value) {
                        visible.value = it
                        if(it) {
                            Timber.d("Ad ${adId} is visible, tracking...")

                            // Example: the ad is reported visible (one event), then hidden (no
                            // event), then visible again (a second event).
                            container.eventTrackingManager.trackAdViewed(adId)
                        }
                    }
                },

            ) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(adjustedCellHeight.dp)
                    .clickable {
                        Timber
                            .tag("AdView")
                            .d("Link clicked for ad ${adId} - ${model.linkedUrl}")
                        // With an empty link a tap is only logged: there is no navigation and no
                        // click event.
                        if(model.linkedUrl.isNotEmpty()) {
                            // handleAdClick receives a callback that pushes the screen given by
                            // the resulting action onto the Voyager navigator.
                            context.handleAdClick(adId, model.linkedUrl) { action ->
                                navigator.push(action.getScreenToNavigateTo())
                            }

                            container.eventTrackingManager.trackAdClicked(adId)
                        }
                    }, contentAlignment = Alignment.TopStart) {

                    // The background is declared first in the Box, so the Row below is drawn over
                    // it; an empty URL skips the image.
                    if (cell.backgroundImageUrl.isNotEmpty()) {
                        AsyncImage(
                            model = cell.backgroundImageUrl,
                            contentDescription = "",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only showIcon is checked here, not whether iconUrl is empty.
                        if (cell.showIcon) {
                            AsyncImage(
                                model = cell.iconUrl,
                                contentDescription = "",
                                modifier = Modifier.padding(10.dp),
                                contentScale = ContentScale.FillBounds,
                            )
                        }
                        // A missing label is passed on as an empty string, so TableCellTitlesView
                        // always gets three non-null texts.
                        val mainLabel: Label? = cell.mainLabel
                        val sLabel: Label? = cell.secondaryLabel
                        val tLabel: Label? = cell.thirdLabel


                        // weight(1f) gives the titles the row width that the icon leaves free.
                        TableCellTitlesView(
                            modifier = Modifier.fillMaxHeight().weight(1f),
                            tableCell = cell,
                            firstLabel = mainLabel?.text ?: "",
                            secondLabel = sLabel?.text ?: "",
                            thirdLabel = tLabel?.text ?: ""
                        )
                    }
                }
            }
        }
    }
}
