/*
 * Splash screen composable. It draws a full-screen splash image taken from the activity-scoped
 * AppConfigViewModel's config state, then a header bar over the top. The header bar holds an image
 * whose URL is read from shared preferences, and a profile button when the config state allows it.
 * On each composition it writes the GPS tracker's coordinates into myLat/myLon. It also makes Back
 * call finishAffinity on the activity.
 */
package com.fenriria.ui.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.database.splashImageUrl
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.map.GPSTracker
import com.fenriria.ui.profile.ProfileScreen

@Composable
fun Splash(section: HomeSection) {

    val navigator = LocalNavigator.currentOrThrow
    // The host activity must be an AppCompatActivity, or this cast fails at runtime.
    val activity = LocalActivity.current as AppCompatActivity
    // Using the activity as the ViewModelStoreOwner shares one AppConfigViewModel with every
    // screen composed in that activity, rather than creating one per screen.
    val viewModel: AppConfigViewModel = viewModel(
        viewModelStoreOwner = activity
    )
    val context = LocalContext.current
    // Until the LiveData emits, this is AppConfigState.Loading; the splash image URL is read from
    // it.
    val configState = viewModel.state.observeAsState(AppConfigState.Loading).value
    val activityStore = context as AppCompatActivity
    val sharedViewModel: AppConfigViewModel = viewModel(
        viewModelStoreOwner = activityStore
    )
    // Observing trigger makes any emission on it recompose Splash, so the config state is read
    // again and a new GPS fix is stored.
    sharedViewModel.trigger.observeAsState()

    // This state feeds the profile button decision further down.
    val state = sharedViewModel.state.observeAsState(AppConfigState.Loading).value

    val shownTabs = mutableSetOf<Any>()
    val localContext = LocalContext.current
    // No remember is used here, so a new GPSTracker is built on every composition.
    val tracker = GPSTracker(localContext)
    val latitude = tracker.latitude.toString()
    val longitude = tracker.longitude.toString()
    // The tracker's current fix is stored in myLat/myLon on every composition of
    // Splash, so it is refreshed each time the screen recomposes.
    myLat = latitude.toDouble()
    myLon = longitude.toDouble()
    val currentActivity = LocalActivity.current
    // Keying remember on the activity keeps the same callback instance across recompositions,
    // rebuilding it only if the activity changes.
    val backHandler: () -> Unit = remember(currentActivity) {
        {
            currentActivity?.finishAffinity()
        }
    }
    // While Splash is composed, the system Back press runs finishAffinity instead of popping the
    // Voyager navigator.
    BackHandler(
        onBack = backHandler
    )
    // This is null when data() or tabs yields null; in that case no splash image is drawn, and
    // only the header bar appears.
    val splashUrl = configState.data()?.tabs?.splashImageUrl

    // The splash Box and the header Box at the Box below are emitted as siblings, with the header
    // emitted second.
    if(splashUrl !=null) {
        val painter = rememberCacheImagePainter(splashUrl)
        Box(Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.primary
            )
        ) {
            // Crop fills the area below the 75dp top padding, cutting off edges instead of leaving
            // gaps.
            Image(
                painter = painter,
                contentDescription = "App Logo",
                modifier = Modifier.fillMaxSize().padding(top = 75.dp),
                contentScale = ContentScale.Crop,
            )
        }
    }





    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {


                    // The 80dp bar uses the same primary color as the splash background, so the
                    // two blend.
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(MaterialTheme.colorScheme.primary)
                    ){
                        // The three columns each have weight 1f, so each takes a third of the row.
                        // The empty left column keeps the header image in the middle third.
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ){
                            // Left column (empty)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                            }
                            // Center column (Image)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                CreateHeaderImage()
                            }
                            // Right column (Button aligned to the end)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Aligning this inner column to End pushes the profile button to
                                // the right edge of the last third.
                                Column(
                                    modifier = Modifier.align(Alignment.End),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // If state has no data, this is null and the let block is
                                    // skipped, so no button appears.
                                    val showProfileButtonVal = state.data()?.showProfileButton(section, navigator)
                                    showProfileButtonVal?.let { show ->
                                        if (show) {
                                            // The click pushes a new ProfileScreen. The lambda is
                                            // remembered per navigator, so recompositions reuse
                                            // it.
                                            IconButton(
                                                onClick = remember(navigator) { { navigator.push(ProfileScreen()) } },
                                                modifier = Modifier.size(32.dp)
                                            ) {
                                                AppProfileImage(false, 32.dp)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
}


/**
 * The default modifier fills the parent with 5dp padding; callers may replace it entirely.
 */
@Composable
fun CreateHeaderImage(modifier: Modifier = Modifier.fillMaxHeight().fillMaxWidth().padding(5.dp)) {
    val context = LocalContext.current
    // Get the shared preference to access the header image URL
    val sharedPref = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE)
    val headerImageUrl = sharedPref.getString("headerImageUrl", "")
    val painter = rememberCacheImagePainter(
        headerImageUrl.toString()
    )
    // Fit keeps the whole header image inside its bounds, unlike the cropped splash image.
    Image(
        painter = painter,
        contentDescription = "App Logo",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
