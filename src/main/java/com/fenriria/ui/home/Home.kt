/*
 * Draws the home screen's bottom navigation bar, with one item per home section, and sizes each
 * item by the length of its title. While the activity-scoped HomeViewModel reports splash loading,
 * it first draws a full-screen progress overlay. When first composed, it logs the first tab as
 * viewed and requests coarse and fine location. Once every requested permission is granted, it
 * stores a GPSTracker position in the package-level myLat and myLon. A small Double extension
 * formats a number to at most two decimals, rounding up.
 */
package com.fenriria.ui.home

import android.Manifest
import android.annotation.SuppressLint
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.tab.LocalTabNavigator
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.fenriria.HomeSectionWithIndex
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.R
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.map.GPSTracker
import com.fenriria.utils.extensions.isTablet
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

@OptIn(ExperimentalPermissionsApi::class)
@SuppressLint("RestrictedApi", "DiscouragedApi")
@Composable
fun LASBottomBar(
    tabs: List<HomeSectionWithIndex>,
    navigateToRoute: (HomeSectionWithIndex) -> Unit,
    color: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.secondary,
    thirdColor: Color = MaterialTheme.colorScheme.onPrimary,
) {
    // The tracker is read once here and shared by the launch effect and every item's click
    // handler.
    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager
    // Keyed on the list, so a new tab list logs its first section again, and an empty list logs
    // nothing.
    LaunchedEffect(tabs) {
        if (tabs.isNotEmpty()) {
            eventTrackingManager.trackAppTabViewed(tabs.first().section)
        }
    }

    // The host must be an AppCompatActivity, because any other activity, or none, makes this cast
    // throw.
    val activity = LocalActivity.current as AppCompatActivity
    // Scoping the view model to the activity's store means this splash state is shared with
    // anything else that requests HomeViewModel from that activity.
    val viewModel: HomeViewModel = viewModel(viewModelStoreOwner = activity)
    // Starting from notLoading keeps the overlay hidden until the LiveData emits a value.
    val splashLoadingState: State<SplashLoadingState> =
        viewModel.splashLoadingState.observeAsState(SplashLoadingState.notLoading())
    var labelFontSize = 9.0
    val context = LocalContext.current
    // Labels are 9sp on phones and 14sp on tablets.
    if (isTablet(context)) labelFontSize = 14.0

    val permissions = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    // The result map pairs each permission with whether it was granted, so the position is read
    // only when no entry is false and both permissions were granted.
    val multiplePermissionsState = rememberMultiplePermissionsState(
        permissions = permissions,
        onPermissionsResult = {
            if (!it.containsValue(false)) {
                val gpsTracker = GPSTracker(context)
                myLat = gpsTracker.latitude.toString().toDouble()
                myLon = gpsTracker.longitude.toString().toDouble()
            }
        }
    )

    // A constant key makes this run once each time the bar enters composition, not on every
    // recomposition.
    LaunchedEffect(key1 = 1) {
        multiplePermissionsState.launchMultiplePermissionRequest()
    }
    // The overlay is emitted alongside the bar, and the NavigationBar below is still composed
    // whether or not this branch runs.
    if (splashLoadingState.value.loading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.primary)
        ) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This and the weighted spacer below split the column's spare height, which
                // centres the spinner and the "Loading" label between them.
                Spacer(modifier = Modifier.weight(1f))
                Box {
                    // A determinate ring is shown only after progress passes 0.05, so at 0.03 the
                    // spinner turns freely and at 0.4 the ring is drawn partly filled. The lambda
                    // re-reads the state, so the ring follows updates.
                    if (splashLoadingState.value.progress > .05) {
                        CircularProgressIndicator(
                            progress = { splashLoadingState.value.progress.toFloat() },
                            modifier = Modifier
                                .height(100.dp)
                                .width(100.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 3.dp,
                            trackColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = .2f),
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .height(100.dp)
                                .width(100.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 3.dp
                        )
                    }
                }
                val montserratFamily = FontFamily(
                    Font(R.font.montserrat_light, FontWeight.W100, FontStyle.Normal),
                )
                val color = MaterialTheme.colorScheme.onPrimary
                Text(
                    "Loading",
                    color = color,
                    fontSize = 28.sp,
                    fontFamily = montserratFamily,
                    fontWeight = FontWeight.Thin,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    splashLoadingState.value.progressString,
                    color = color,
                    fontSize = 28.sp,
                    fontFamily = montserratFamily,
                    fontWeight = FontWeight.Thin,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Version: 3.5.42(283)",
                    color = color.copy(alpha = .9f),
                    fontSize = 16.sp,
                    fontFamily = montserratFamily,
                    fontWeight = FontWeight.Thin,
                    textAlign = TextAlign.Center,
                )
                // Padding on an empty Spacer applies to all four sides, giving a 32dp gap under
                // the version text.
                Spacer(modifier = Modifier.padding(16.dp))
            }
        }
    }

    // The icon is sized in dp from this value.
    val iconSize = 24.0

    NavigationBar(
        containerColor = color,
        contentColor = contentColor,
        windowInsets = WindowInsets(0.dp)
    )
    {
        tabs.forEach { tab ->
            val selected = LocalTabNavigator.current.current.options.title == tab.section.type
            val title = tab.section.title
            // Longer titles get a larger share of the bar width
            var weight = 2f
            // Titles longer than 17 characters skip this block and keep 2f, and 16 or 17
            // characters also land on 2f. Otherwise, 14–15 characters give 1.3f, 13 gives 1.2f, 12
            // gives 1.1f, 11 gives 1.0f, 8–10 give 0.9f, 4–7 give 0.7f and 3 or fewer give 0.6f.
            // For example, "Settings" (8 characters) gets 0.9f.
            if(title.length <= 17) {
                weight = when {
                    (title.length <= 15) -> {
                        when {
                            (title.length > 13) -> {
                                1.3f
                            }
                            (title.length > 12) -> {
                                1.2f
                            }
                            (title.length > 11) -> {
                                1.1f
                            }
                            (title.length > 10) -> {
                                1.0f
                            }
                            (title.length > 7) -> {
                                0.9f
                            }
                            (title.length > 3) -> {
                                0.7f
                            }
                            else -> {
                                0.6f
                            }
                        }
                    }
                    else -> 2f
                }
            }

            // One tint drives both the icon's colour filter and the label colour. Both set their
            // colours explicitly, so the item defaults below matter only where nothing overrides
            // them.
            var tabColor = contentColor
            if(selected) tabColor = thirdColor
            // A click navigates first and then logs, so tapping the already selected tab logs it
            // again. The indicator colour matches the bar's container colour, which leaves
            // selection visible only through the tint.
            NavigationBarItem(
                modifier = Modifier.weight(weight),
                selected = selected,
                onClick = {
                    navigateToRoute(tab)
                    eventTrackingManager.trackAppTabViewed(tab.section)
                },
                icon = {
                    Image(
                        painter = rememberCacheImagePainter(imageLink = tab.section.iconUrl),
                        contentDescription = "$title tab",
                        modifier = Modifier
                            .height(iconSize.dp)
                            .width(iconSize.dp),
                        colorFilter = ColorFilter.tint(tabColor)
                    )
                },
                label = {
                    Text(
                        title,
                        color = tabColor,
                        fontSize = labelFontSize.sp,
                        softWrap = false,
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = color,
                    unselectedIconColor = contentColor,
                    unselectedTextColor = contentColor,
                )
            )
        }
    }
}

/**
 * Uses the US locale so the decimal separator is always a dot. The CEILING mode rounds toward
 * positive infinity, so 1.234 becomes "1.24", -1.239 becomes "-1.23", and 2.0 becomes "2" because
 * the optional digits drop trailing zeros.
 */
fun Double.toTwoPoints(): String {
    val format = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    format.roundingMode = RoundingMode.CEILING
    return format.format(this)
}
