/*
 * Builds the app's root Compose screen and maps home sections to tab objects. LASScreen reads app
 * config from an activity-scoped view model, uses the config's server colors or a fallback
 * palette, and wraps everything in LasTheme. Inside the theme, singleton handlers drive a global
 * access dialog, a blocking loading overlay, snackbars and login redirects. The Scaffold holding
 * the Voyager Navigator appears only once the config has sections. The file also adds an extension
 * that turns a section's tab type into a NavTab, and a String-to-Color parser.
 */
package com.fenriria

import android.graphics.Color as AndroidColor
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import com.google.firebase.auth.FirebaseAuth
import com.fenriria.core.LocalAppContainer
import com.fenriria.core.navigation.NavTab
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.TabType
import com.fenriria.services.AccessDialog
import com.fenriria.services.ActivityEvent
import com.fenriria.services.ActivityEventHandler
import com.fenriria.services.AppLoadingHandler
import com.fenriria.services.DialogHandler
import com.fenriria.services.SnackBarHandler
import com.fenriria.ui.BrowserBottomSheet
import com.fenriria.ui.StartRoute
import com.fenriria.ui.components.ErrorDialog
import com.fenriria.ui.components.GeneralDialog
import com.fenriria.ui.components.LoginRequiredDialog
import com.fenriria.ui.components.NoAccessDialog
import com.fenriria.ui.home.tabs.AccountTab
import com.fenriria.ui.home.tabs.ItemsListTab
import com.fenriria.ui.home.tabs.LibraryTab
import com.fenriria.ui.home.tabs.MapTab
import com.fenriria.ui.home.tabs.ProjectTab
import com.fenriria.ui.home.tabs.SearchTab
import com.fenriria.ui.home.tabs.ShopifyTab
import com.fenriria.ui.home.tabs.SplashTab
import com.fenriria.ui.home.tabs.UnknownTab
import com.fenriria.ui.login.NotLoggedInRoute
import com.fenriria.ui.login.isFromHomeScreen
import com.fenriria.ui.theme.LasTheme
import com.fenriria.ui.theme.ServerColors
import com.fenriria.ui.theme.Blue4
import com.fenriria.ui.theme.Blue6
import com.fenriria.ui.theme.Blue7
import com.fenriria.ui.theme.Lavender7
import com.fenriria.ui.theme.Ocean7
import com.fenriria.ui.theme.Rose3
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Fallback palette for every config state other than Success, so the theme has colors before the
 * config arrives or when it fails.
 */
val defaultServerColors = ServerColors(
    navColor = Ocean7,
    secondaryColor = Lavender7,
    tertiaryColor = Rose3,
    isStatusBarDark = false
)

/**
 * Root composable for the activity. If initialScreen is non-null, it sits above the
 * sign-in-dependent base route. The first composition always sees Loading and default colors, and
 * it recomposes once the config LiveData emits.
 */
@Composable
fun LASScreen(initialScreen: Screen?) {
    val activity = LocalActivity.current as AppCompatActivity
    // Passing the activity as ViewModelStoreOwner ties the view model to the activity, so every
    // viewModel(activity) call in the same activity gets this same instance and state.
    val appConfigViewModel: AppConfigViewModel = viewModel(activity)
    // Loading is the value until the LiveData delivers its first state, so the when below starts
    // on the fallback branch.
    val appConfigState: AppConfigState = appConfigViewModel.state.observeAsState(AppConfigState.Loading).value

    // Only Success supplies config colors. For example, Loading gives defaultServerColors, so the
    // nav background starts as Ocean7.
    val serverColors = when (appConfigState) {
        is AppConfigState.Success -> appConfigState.appConfig.getServerColors()
        else -> defaultServerColors
    }

    // Request the notification permission when the app config enables notifications.
    val isNotificationsEnabled = appConfigState.data()?.notificationsEnabled ?: false
    val appNotificationManager = LocalAppContainer.current.appNotificationManager
    // Keyed on the boolean, the effect reruns only when the flag changes. The request event is
    // sent on first composition if the flag is true, or on a later false-to-true change, not on
    // every recomposition.
    LaunchedEffect(isNotificationsEnabled) {
        if (isNotificationsEnabled) {
            ActivityEventHandler.sendEvent(ActivityEvent.RequestNotificationPermission)
        }
    }

    // Composed outside the LasTheme wrapper, so it does not receive this theme's server colors.
    BrowserBottomSheet()

    LasTheme(serverColors = serverColors) {
        // Observed inside the theme so the dialogs pick up the server colors. None is the starting
        // value, so no dialog shows until DialogHandler posts one.
        val accessDialog by DialogHandler.accessDialogState.observeAsState(AccessDialog.None)
        val appLoadingState by AppLoadingHandler.appLoadingState.observeAsState()
        // One shared lambda, so every dialog's dismissal goes back through DialogHandler instead
        // of local state.
        val dismiss = { DialogHandler.dismissDialog() }
        // Binding accessDialog to a local lets the branches smart-cast; a delegated property
        // cannot be smart-cast directly.
        when (val dialog = accessDialog) {
            is AccessDialog.ErrorDialog -> ErrorDialog(dialog.errorMessages, dismiss)
            is AccessDialog.GeneralDialog -> GeneralDialog(dialog.message, dialog.title, dismiss)
            is AccessDialog.NoAccessDialog -> NoAccessDialog(dialog.message, dismiss)
            is AccessDialog.LoginRequiredDialog -> LoginRequiredDialog(dialog.message, dismiss) {
                // The confirm action does not navigate here. It posts toLogin to LoginRedirector,
                // and the collector inside the Navigator below turns it into a push.
                LoginRedirector.setAction(LoginRedirectAction.toLogin)
            }
            AccessDialog.None -> {}
        }
        // Any non-null loading state shows the overlay and its value is never read. The overlay
        // goes away only when the handler sets the state back to null.
        if (appLoadingState != null) {
            // The empty dismiss handler means back presses and outside taps do not close the
            // overlay while work is running.
            Dialog(
                onDismissRequest = { /* NO DISMISS WHILE LOADING */ },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Blue7,
                                    Blue6
                                ),
                                start = Offset.Zero,
                                end = Offset.Infinite
                            )
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Working...", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = Color.White)
                        Spacer(Modifier.height(16.dp))
                        // The width is 80% of the Column's incoming maximum. On a 400dp-wide
                        // overlay, the 16dp padding leaves 368dp, so the bar is about 294dp wide.
                        // The track uses the bar color at 30% alpha.
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .height(8.dp),
                            color = Blue4,
                            trackColor = Blue4.copy(alpha = 0.3f)
                        )
                    }
                }
            }
        }

        // The main scaffold is only shown once the app config has sections.
        val coroutineScope = rememberCoroutineScope()
        val tabsConfig = appConfigState.data()
        // This is true only when config data exists and asList is non-empty. While loading, or
        // with an empty list, only the dialogs and the loading overlay render.
        val isTabSection = tabsConfig?.asList?.isNotEmpty() ?: false
        if (isTabSection) {
            val snackBarHostState = remember { SnackbarHostState() }

            // Started once while this branch stays composed. showSnackbar suspends until the
            // snackbar is dismissed, so it runs in its own coroutine and the collector is not
            // blocked. Clearing the value right after means the collector next sees null, which
            // the let skips.
            LaunchedEffect(Unit) {
                SnackBarHandler.snackEvents.collectLatest { event ->
                    event?.let {
                        coroutineScope.launch {
                            snackBarHostState.showSnackbar(
                                message = event.message,
                                actionLabel = event.actionLabel,
                                duration = SnackbarDuration.Long
                            )
                        }
                        // Reset after consumption
                        SnackBarHandler.snackEvents.value = null
                    }
                }
            }

            Scaffold(
                modifier = Modifier.fillMaxSize(),
                snackbarHost = { SnackbarHost(snackBarHostState) }
            ) { paddingValue ->
                val showNotificationRationale by appNotificationManager.showNotificationPermissionRationale.observeAsState(false)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(serverColors.navColor)
                        .padding(paddingValue),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Read directly during composition and not observed, so a later sign-in or
                    // sign-out does not by itself change the base route chosen here.
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // The base route depends on sign-in state: anonymous or absent users get
                    // StartRoute. initialScreen sits above it as the current screen. listOfNotNull
                    // drops it when null, so the stack is never empty.
                    // The navigator takes the height the rationale card leaves.
                    Box(Modifier.weight(1f)) {
                    // For example, a signed-in non-anonymous user with initialScreen X gets the
                    // stack [HomeRoute, X] and sees X first. An anonymous user with null
                    // initialScreen gets [StartRoute].
                    Navigator(
                        screens = listOfNotNull(
                            if (currentUser != null && !currentUser.isAnonymous) HomeRoute() else StartRoute(),
                            initialScreen
                        )
                    ) { navigator ->
                        CurrentScreen()

                        // Open the login screen whenever a login redirect is requested.
                        LaunchedEffect(Unit) {
                            // Placed inside the Navigator content so the collector can reach
                            // navigator. It runs for as long as this content stays composed.
                            LoginRedirector.loginRedirectAction.collectLatest { action ->
                                action?.let {
                                    // toLogin is the only branch handled; any other action value
                                    // passes through without effect.
                                    when (it) {
                                        LoginRedirectAction.toLogin -> {
                                            // Back and a sign-in on this login screen pop to the screen below it.
                                            isFromHomeScreen = true
                                            navigator.push(NotLoggedInRoute())
                                            // Cleared after the push, so each request is consumed
                                            // once and does not push a second login screen.
                                            LoginRedirector.clearAction()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    }

                    // The card comes after the weighted Box in the Column, so it sits at the
                    // bottom and the navigator shrinks by the card's height plus padding.
                    if (showNotificationRationale) {
                        // A tap asks for the permission (BaseLasActivity clears this card).
                        Card(
                            onClick = { ActivityEventHandler.sendEvent(ActivityEvent.ForceRequestNotificationPermission) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                        ) {
                            Text(
                                text = "Enable notifications to stay up to date.",
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts a home section to its tab, using the section's type as the title and passing the index
 * through. The when has no else, so a new TabType value must get a branch here or this will not
 * compile. Shopify, Account and Unknown tabs are built without the homeSection.
 */
fun HomeSectionWithIndex.toTab(): NavTab {
    return when (this.section.tabType) {
        TabType.Splash ->  SplashTab(
            index = this.index,
            title = this.section.type,
            homeSection = this.section
        )
        TabType.Project -> {
            // A null projectId is passed as an empty string, because ProjectTab takes a non-null
            // id.
            ProjectTab(
                index = this.index,
                title = this.section.type,
                projectId = this.section.projectId ?: "",
                homeSection = this.section
            )
        }
        TabType.Library -> LibraryTab(
            index = this.index,
            title = this.section.type,
            homeSection = this.section
        )
        TabType.ItemsList -> ItemsListTab(
            index = this.index,
            title = this.section.type,
            homeSection = this.section
        )
        TabType.Search -> SearchTab(
            index = this.index,
            title = this.section.type,
            homeSection = this.section
        )
        TabType.Map -> MapTab(
            index = this.index,
            title = this.section.type,
            homeSection = this.section
        )
        TabType.Shopify -> ShopifyTab(
            index = this.index,
            title = this.section.type
        )
        TabType.Account -> AccountTab(
            index = this.index,
            title = this.section.type
        )
        TabType.Unknown -> UnknownTab(
            index = this.index,
            title = this.section.type
        )
    }
}

/**
 * Parses through Android's Color.parseColor. For example, "#FF0000" gives opaque red, and a string
 * it cannot parse throws IllegalArgumentException instead of returning a fallback.
 */
val String.color: Color
    get() = Color(AndroidColor.parseColor(this))
