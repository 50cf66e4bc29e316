/*
 * Shows the terms-of-service text from the app config under a 50 dp top bar whose back button pops
 * the Voyager navigator. The AppConfigViewModel state LiveData is observed starting from Loading,
 * and the HTML body appears only once data() yields a config whose termsOfService is non-null.
 * Text zoom comes from the "files_prefs" shared preferences key "textzoom", defaulting to 30. It
 * is passed, with the view model's webView, into HtmlComposeView together with the linkified
 * terms.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
fun TermsOfService() {
    val navigator = LocalNavigator.currentOrThrow
    val viewModel = viewModel<AppConfigViewModel>()
    // The Loading initial value gives the first composition a state before the LiveData emits;
    // data() may still return null, which is why config is read with ?.
    val configState: AppConfigState by viewModel.state.observeAsState(AppConfigState.Loading)
    val config = configState.data()
    val terms : String? = config?.termsOfService

    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart){

        val textSizeValue = remember {
            mutableStateOf(30)
        }
        val context = LocalContext.current
        val sharedPreferences = context.getSharedPreferences(
            "files_prefs" , Context.MODE_PRIVATE)

        // This runs on every recomposition, so the remembered 30 is always replaced by the stored
        // zoom, and a newly saved value is picked up on the next recomposition.
        textSizeValue.value = sharedPreferences.getInt("textzoom", 30)

        Column( verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            Column(Modifier.fillMaxWidth().
            height(50.dp).background(MaterialTheme.colorScheme.primary),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // weight(1f) stretches the row to the full 50 dp height of the bar column.
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top) {
                    TextButton(onClick = {navigator.pop()}){
                        TopBarBackIcon()
                    }
                    // These two equal-weight spacers split the free width evenly, centring the
                    // title between the left and right buttons.
                    Spacer(modifier = Modifier.weight(1f))
                    Text("Terms of Service", modifier = Modifier.align(Alignment.CenterVertically),
                        color = Color.White)
                    Spacer(modifier = Modifier.weight(1f))
                    // The empty onClick and empty icon still take up button space, so the title
                    // stays centred against the back button.
                    TextButton(onClick = { }){
                        TopBarRightIcon()
                    }
                }

            }
            // While the config is loading or has no terms, only the top bar is drawn.
            if (terms != null){
                HtmlComposeView(Modifier.padding(top = 30.dp),
                    HtmlContentType.HtmlText(linkify(terms)), textSizeValue.value,
                    viewModel.webView)
            }
        }
    }
}

@Composable
private fun TopBarBackIcon() {
    Icon(
        modifier = Modifier.padding(5.dp),
        imageVector = Icons.Filled.ArrowBack,
        tint = Color.White,
        contentDescription = "Back"
    )
}

/** The right slot is empty, as in PrivacyPolicy; it only balances the bar. */
@Composable
private fun TopBarRightIcon() {
}
