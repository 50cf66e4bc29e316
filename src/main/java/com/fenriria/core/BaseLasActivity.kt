/*
 * Base activity for the Compose screens. In onCreate it sets up Crashlytics, the Mapbox token and
 * a one-time location fix. It then chooses a start screen from the launch intent's data URI or the
 * notification payload and hosts LASScreen with the AppContainer supplied through
 * LocalAppContainer. Events from ActivityEventHandler drive the Android 13+
 * notification-permission flow, and a granted permission refreshes the FCM token. On each resume
 * it reads an update record from Firebase Realtime Database and may show an update dialog.
 */
package com.fenriria.core

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fenriria.App
import com.fenriria.LASScreen
import com.fenriria.database.ConstantsHelper
import com.fenriria.database.R
import com.fenriria.database.models.UpdateInfo
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.database.utils.CrashlyticsHelper
import com.fenriria.di.AppContainer
import com.fenriria.services.ActivityEvent
import com.fenriria.services.ActivityEventHandler
import com.fenriria.services.appId
import com.fenriria.ui.map.GPSTracker
import com.mapbox.common.MapboxOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Base activity intended to be extended for Compose UI
 * @param itemsLimit Amount of items to display when items count needs to be limited
 * */
abstract class BaseLasActivity(
    private val itemsLimit: Int,
    private val versionId: String = "s01v01"
) : AppCompatActivity() {

    /**
     * Created in onCreate and reused by onResume and onPause, so the same instance is added and
     * removed. onCreate always runs before onResume, so the lateinit is set before it is first
     * used.
     */
    private lateinit var updateEventListener: ValueEventListener

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started. Only a grant does anything: it refreshes the FCM token on the IO
     * dispatcher. A denial is ignored.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                lifecycleScope.launch(Dispatchers.IO) {
                    appContainer.appNotificationManager.updateFCMToken()
                }
            }
        }

    /**
     * Lazy, so the application cast happens on first use, after the activity is attached, and not
     * while the object is being constructed.
     */
    protected val appContainer: AppContainer by lazy {
        (application as App).appContainer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        CrashlyticsHelper.attachUserId()
        // Set before setContent, so any map that is composed already has a token.
        MapboxOptions.accessToken = getString(R.string.mapbox_access_token)
        updateEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing node or a null mapping produces no dialog.
                if (dataSnapshot.exists()) {
                    val updateInfo =
                        dataSnapshot.getValue(UpdateInfo::class.java)
                    if (updateInfo != null && updateInfo.updateRequired(283)) {
                        val builder: AlertDialog.Builder =
                            AlertDialog.Builder(this@BaseLasActivity)
                        builder.setTitle("Update Available")
                        builder.setMessage(updateInfo.getUpdateDesc())
                        builder.setCancelable(!updateInfo.force_update)
                        builder.setPositiveButton("Update") { _, _ ->
                            val intent =
                                Intent(Intent.ACTION_VIEW)
                            intent.data =
                                Uri.parse(updateInfo.getUpdateLink(this@BaseLasActivity))
                            this@BaseLasActivity.startActivity(intent)
                        }
                        if (!updateInfo.force_update) {
                            builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        }
                        builder.show()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Passes the subclass's constructor limit on to the shared constants.
        ConstantsHelper.changedLimit(itemsLimit)

        // Location is read once per onCreate and stored in the global myLat and myLon, which are
        // not refreshed later by this class.
        val gps = GPSTracker(this)
        myLat = gps.latitude
        myLon = gps.longitude

        val container = (application as App).appContainer

        val extras = intent.extras
        // Null extras give a null payload, so no open event is tracked and there is no linked
        // content URL.
        val notificationPayload = extras?.let { NotificationPayload.fromExtras(extras) }
        val notificationId = notificationPayload?.notificationId
        notificationId?.let { container.eventTrackingManager.trackNotificationOpenedEvent(it) }

        val deepLinkAction = intent.data?.let {
            AppDeepLinkAction.fromUri(it, this@BaseLasActivity)
        }

        val contentActionLinkAction = notificationPayload?.linkedContentUrl?.let {
            AppDeepLinkAction.fromUri(Uri.parse(it), this@BaseLasActivity)
        }

        setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                // The intent's data URI takes precedence over the notification's linked content.
                // If both are present, the data URI decides the screen. If neither is present,
                // LASScreen gets null.
                val action = deepLinkAction ?: contentActionLinkAction
                action?.let {
                    Timber.tag("DeepLinkAction").d("Action: $it")
                    LASScreen(it.getScreenToNavigateTo())
                } ?: run {
                    LASScreen(null)
                }
            }
        }

        // Collection runs in lifecycleScope, so it stops when the activity is destroyed.
        lifecycleScope.launch {
            ActivityEventHandler.events.collect { event ->
                handleActivityEvent(event)
            }
        }
        container.appNotificationManager.createNotificationChannel()
    }

    private fun handleActivityEvent(event: ActivityEvent) {
        when (event) {
            // Clears the rationale flag and goes straight to the system prompt, skipping the
            // checks in checkNotificationsPermissions.
            ActivityEvent.ForceRequestNotificationPermission -> {
                appContainer.appNotificationManager.setNotificationPermissionRationale(false)
                requestNotificationPermissions()
            }

            ActivityEvent.RequestNotificationPermission -> {
                checkNotificationsPermissions()
            }
        }
    }

    private fun requestNotificationPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return
        // without prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(POST_NOTIFICATIONS)
        } else {
            return
        }
    }

    private fun checkNotificationsPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        } else {
            // There are three outcomes. If the permission is granted, the flag is cleared and the
            // token refreshed. If a rationale should be shown, only the flag is set and there is
            // no system prompt. Otherwise the system prompt is launched.
            if (ContextCompat.checkSelfPermission(
                    this.application.applicationContext,
                    POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                appContainer.appNotificationManager.setNotificationPermissionRationale(false)
                lifecycleScope.launch(Dispatchers.IO) {
                    appContainer.appNotificationManager.updateFCMToken()
                }
            } else if (shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) {
                appContainer.appNotificationManager.setNotificationPermissionRationale(true)
            } else {
                requestNotificationPermissions()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A single-value read, so the update check runs again each time the activity returns to
        // the foreground.
        getAppUpdateReference().addListenerForSingleValueEvent(updateEventListener)
    }

    override fun onPause() {
        super.onPause()
        // Removes the listener registered in onResume.
        getAppUpdateReference().removeEventListener(updateEventListener)
    }

    /**
     * A fresh reference is built on each call. For example, with the default versionId the path is
     * apps/<appId>/s01v01/Android_Build_Check.
     */
    private fun getAppUpdateReference(): DatabaseReference {
        val databaseReference = FirebaseDatabase.getInstance().reference
        return databaseReference.child("apps/" + appId + "/" + versionId)
            .child("Android_Build_Check")
    }
}
