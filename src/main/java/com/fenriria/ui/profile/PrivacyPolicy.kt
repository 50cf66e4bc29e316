/*
 * Renders a privacy policy screen by reading the app config from AppConfigViewModel's LiveData,
 * taking its privacyPolicy HTML, wrapping bare URLs in anchor tags through linkify and showing the
 * result in HtmlComposeView below a fixed 50dp toolbar. The text zoom is read from the "textzoom"
 * entry of the "files_prefs" shared preferences, with 30 as the fallback. The back button pops the
 * Voyager navigator, so the composable must run where LocalNavigator is provided.
 */
package com.fenriria.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.ui.projects.HtmlComposeView
import com.fenriria.ui.projects.HtmlContentType

@Composable
fun PrivacyPolicy() {
    // currentOrThrow throws if no Voyager navigator is present in the composition.
    val navigator = LocalNavigator.currentOrThrow
    val model = viewModel<AppConfigViewModel>()
    // State starts as Loading until the LiveData emits, so config can be null on the first frames.
    val state = model.state.observeAsState(AppConfigState.Loading)
    val config = state.value.data()
    // A null config or a null privacyPolicy skips the content block below, leaving only the
    // toolbar.
    val content = config?.privacyPolicy
    val webView = model.webView
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        val defTextZoom = 30
        // remember current zoom value
        val textZoom = remember {
            mutableStateOf(defTextZoom)
        }

        val ctx = LocalContext.current
        val prefs = ctx.getSharedPreferences("files_prefs", Context.MODE_PRIVATE)
        // This runs on every recomposition, so the saved preference overwrites whatever the
        // remembered state held, and with no saved entry it becomes 30.
        textZoom.value = prefs.getInt("textzoom", defTextZoom)

        Column() {
            Column(
                modifier = Modifier
                    .height(50.dp)
                    .fillMaxWidth().background(
                        MaterialTheme.colorScheme.primary
                    )
            ) {
                // weight(1f) lets the row fill the height of the 50dp toolbar column.
                Row(verticalAlignment = Alignment.Top,horizontalArrangement = Arrangement.Start,modifier = Modifier.weight(1f)) {
                    TextButton(onClick = {  navigator.pop() }) {
                        Icon(
                            modifier = Modifier.padding(5.dp),
                            imageVector = Icons.Filled.ArrowBack,
                            tint = Color.White,
                            contentDescription = "Back"
                        )
                    }
                    // This spacer and the one after the title share the leftover width equally,
                    // centring the title between the two buttons.
                    Spacer(Modifier.weight(1f))
                    Text("Privacy Policy", modifier = Modifier.align(Alignment.CenterVertically), color = Color.White)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = {

                    }) {
                    }
                }
            }
            content?.apply {
                // This shadows the outer content with the linked version, and it is rebuilt on
                // each recomposition.
                val content = linkify(this)
                HtmlComposeView(
                    Modifier.padding(top = 30.dp),
                    content = HtmlContentType.HtmlText(content),
                    textZoom = textZoom.value,
                    webView =  webView
                )
            }
        }
    }
}
fun linkify(html: String): String {
    // The lookbehind skips URLs that directly follow href=" so existing anchors stay untouched,
    // and the lookahead needs whitespace or a dot after the URL, so a URL at the very end of the
    // text or right before a tag is not wrapped.
    val pattern =
        "(?<!href=\")(((http|https)://|www\\.)[\\w\\d\\-_]+(\\.[\\w\\d\\-_]+)+([\\w\\d\\-.,@?^=%&amp;:/~+#]*[\\w\\d\\-@?^=%&amp;/~+#])?)(?=[\\s\\.])".toRegex()
    // replace each match in place so repeated or overlapping links are wrapped only once
    return pattern.replace(html) { match ->
        val link = match.value
        val href = if (link.startsWith("www.")) "https://$link" else link
        "<a href=\"$href\">$link</a>"
    }
}
