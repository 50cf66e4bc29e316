/*
 * Shows the current BrowserAction's URL in a WebView inside a modal bottom sheet, and draws the
 * sheet only while BrowserActionHandler holds a non-null action. Closing the sheet, or pressing
 * back when the page has no history, clears the handler. That recomposes this function with null
 * and removes the sheet. The WebView gets a BrowserWebClient built from the event tracking manager
 * and the action.
 */
package com.fenriria.ui

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.fenriria.core.LocalAppContainer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserBottomSheet() {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    val configuration = LocalConfiguration.current
    // Takes 85% of the screen height; for example, an 800dp screen gives 680dp. Min and max are
    // both set to it, so the column height is fixed.
    val heightDp = configuration.screenHeightDp * 0.85f

    val minHeight = heightDp.dp
    val maxHeight = heightDp.dp

    val browserAction = BrowserActionHandler.currentBrowserAction.collectAsState(initial = null).value

    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager

    // Because this return comes before remember, the WebView is created only once an action
    // exists, using the action present at that moment.
    if (browserAction == null) return

    // Remember the WebView so back navigation persists
    val webView = remember {
        WebView(context).apply {
            // Stops parent views from intercepting touches, so the sheet's drag handling does not
            // take scrolls meant for the page. The event is then passed to the WebView's own touch
            // handling.
            setOnTouchListener { v, event ->
                v.parent?.requestDisallowInterceptTouchEvent(true)
                v.onTouchEvent(event)
            }
            settings.javaScriptEnabled = true
            webViewClient = BrowserWebClient(eventTrackingManager, browserAction)
        }
    }

    // Back-press dismissal is turned off here, so the BackHandler below decides between going back
    // in page history and closing the sheet.
    ModalBottomSheet(
        onDismissRequest = {
            BrowserActionHandler.clear()
        },
        modifier = Modifier
            .fillMaxWidth(),
        sheetState = sheetState,
        containerColor = Color.White,
        properties = ModalBottomSheetDefaults.properties(
            shouldDismissOnBackPress = false
        )
    ) {

        BackHandler(enabled = true) {
            if (webView.canGoBack()) {
                webView.goBack()          // Normal browser back
            } else {
                BrowserActionHandler.clear()  // No history → close sheet
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight, max = maxHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The same remembered WebView instance is returned from the factory, so its page
            // history survives recomposition.
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize(),
                update = { it.loadUrl(browserAction.url) }
            )
        }
    }
}
