/*
 * Shows a splash screen while the app configuration loads, then picks the start screen. A splash
 * image URL stored in shared preferences is drawn full size, and a centered column shows the
 * activity-scoped config state: a loading message, an error message with a header image, or the
 * config's header image. On success the config goes to LoginHandler, and each result it emits
 * replaces the current screen with either the not-logged-in route or the home route. A progress
 * spinner is shown under the column in every state.
 */
package com.fenriria.ui

import android.content.Context

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.fenriria.HomeRoute
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.login.LoginHandler
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.login.NotLoggedInRoute

import timber.log.Timber

@Composable
fun LandingScreen(
    modifier: Modifier = Modifier
) {
    // The view model is scoped to the activity rather than to this composable, so every screen in
    // the same activity reads the same config state.
    val appConfigViewModel: AppConfigViewModel = viewModel(LocalActivity.current as AppCompatActivity)
    // Starts as Loading until the LiveData emits, so the first frame shows the loading message.
    val appConfigState by appConfigViewModel.state.observeAsState(AppConfigState.Loading)
    val navigator = LocalNavigator.currentOrThrow
    val context = LocalContext.current
    val sharedPreferences = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE)

    // toString turns the platform's nullable String? result into the non-null String the painter
    // needs.
    val imageUrl = sharedPreferences.getString("splashImageUrl", "")
    val splashPainter = rememberCacheImagePainter(imageUrl.toString())

    // Emitted before the Box, so where the caller's layout stacks children, the splash sits
    // beneath the column.
    Image(
        painter = splashPainter,
        contentDescription = "App Logo",
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
    )
    Box(
        modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (val state = appConfigState) {
                is AppConfigState.Success -> {
                    val painter = rememberCacheImagePainter(state.appConfig.headerImageUrl)
                    Image(painter = painter, contentDescription = "App Header Image")
                    // Navigate to the home screen or perform other actions
                    LaunchedEffect(key1 = true) {
                        // Keyed on a constant, the effect starts once when the Success branch
                        // first enters composition and is not restarted by recomposition or by a
                        // new Success value while the branch stays shown.
                        LoginHandler()
                            .handleServerConfig(state.appConfig)
                            .collect { result ->
                                Timber.tag("StartRoute").e("Result => $result")
                                // Both failure results and Login go to the not-logged-in screen;
                                // only Home goes to the home route. replace swaps out the current
                                // screen, so the landing screen does not stay on the back stack.
                                when (result) {
                                    LoginHandler.Result.AnonymousLoginFailure,
                                    is LoginHandler.Result.OtherFailure,
                                    -> {
                                        navigator.replace(NotLoggedInRoute())
                                    }

                                    is LoginHandler.Result.Login -> {
                                        navigator.replace(NotLoggedInRoute())
                                    }


                                    is LoginHandler.Result.Home -> {
                                        Timber.tag("StartRoute")
                                            .e("Items => ${navigator.items.map { it::class.java }}")
                                        navigator.replace(HomeRoute())
                                    }
                                }
                            }
                    }

                }

                is AppConfigState.Loading -> {
                    Text(
                        text = "Loading App Configuration...",
                        color = Color.Black,
                        textAlign = TextAlign.Center,
                    )
                }

                is AppConfigState.Failed -> {
                    // The translucent black background keeps the message readable over the splash
                    // image.
                    Text(
                        text = "An error occurred loading. ${state.error.message}",
                        modifier = Modifier
                            .background(Color(0x99000000))
                            .padding(10.dp)
                    )

                    CreateHeaderImage(Modifier.height(75.dp).fillMaxWidth())
                    // This runs during composition, so the stack trace is printed again on each
                    // recomposition of this branch.
                    state.error.toException().printStackTrace()
                }
            }

            // Placed outside the when, so the spinner shows in every state, including after
            // success or failure.
            CircularProgressIndicator()
        }
    }
}
