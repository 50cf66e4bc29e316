package com.fenriria.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import com.fenriria.database.R
import kotlinx.coroutines.tasks.await
import kotlin.random.Random
import timber.log.Timber

/**
 * Manages custom notifications for the app.
 *
 * This class provides functionality to send notifications, create notification channels,
 * and handle notification permissions.
 *
 * @property applicationContext The application context used for accessing system services and resources.
 */
class AppNotificationManager(private val applicationContext: Context) {

	/**
	 * Lazy initialization of the NotificationManager.
	 */
	private val notificationManager by lazy { applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

	/**
	 * Lazy initialization of SharedPreferences for app-specific data.
	 */
	private val appPrefs by lazy { applicationContext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE) }

	/**
	 * LiveData to observe whether the notification permission rationale should be shown.
	 */
	val showNotificationPermissionRationale = MutableLiveData<Boolean>()

	/**
	 * Sends a notification with the given title, body, and Firebase message data.
	 *
	 * @param title The title of the notification.
	 * @param body The body text of the notification.
	 * @param message The Firebase RemoteMessage containing additional data.
	 */
	fun sendNotification(title: String, body: String, message: RemoteMessage) {
		sendNotification(title, body, message.data)
	}

	/**
	 * Sends a notification with the given title, body, and additional data.
	 *
	 * @param title The title of the notification.
	 * @param body The body text of the notification.
	 * @param data Additional data to be included in the notification intent.
	 */
	fun sendNotification(title: String, body: String, data: Map<String, String> = emptyMap()) {
		// Create an intent to open the main activity when the notification is tapped
		val intent = Intent().apply {
			// The activity is found by name at run time, so a class named MainActivity must exist
			// in the app's root package for a tap to open anything.
			setClassName(applicationContext, "${applicationContext.packageName}.MainActivity")
			// Each data entry becomes a String extra under its own key, so the activity reads
			// message data with getStringExtra.
			data.forEach {
				putExtra(it.key, it.value)
			}
			// NEW_TASK is needed because this starts an activity from a non-activity context. The
			// random request code below keeps each PendingIntent apart, so FLAG_UPDATE_CURRENT
			// does not overwrite an earlier notification's extras. The random notify id makes
			// notifications stack instead of replacing each other.
			flags = Intent.FLAG_ACTIVITY_NEW_TASK
		}

		// Create a PendingIntent from the intent
		val pendingIntent = PendingIntent.getActivity(
			applicationContext,
			Random.nextInt(),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)

		// Build the notification
		val notificationBuilder = NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.default_notification_channel_id))
			.setContentTitle(title)
			.setContentText(body)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_launcher_round))

		// Show the notification
		notificationManager.notify(Random.nextInt(), notificationBuilder.build())
	}

	/**
	 * Sets the value of showNotificationPermissionRationale
	 */
	fun setNotificationPermissionRationale(show: Boolean) {
		// postValue can be called from any thread. Observers get the value later on the main
		// thread, and of several quick posts only the last is delivered.
		showNotificationPermissionRationale.postValue(show)
	}

	/**
	 * Creates a notification channel for Android O and above.
	 */
	fun createNotificationChannel() {
		// Check if the device is running Android O or higher
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Channels exist only from API 26, and below that the builder's channel id has no
			// effect.
			return
		}
		// Define the channel ID and name
		val id = applicationContext.getString(R.string.default_notification_channel_id)
		// The id is also the channel's visible name. It must match the id given to
		// NotificationCompat.Builder, or notifications will not show on API 26 and above.
		val channel = NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT)

		// Set the channel's description
		channel.description = "Default notification channel"

		// Register the channel with the system
		val notificationManager = applicationContext.getSystemService(NotificationManager::class.java) as NotificationManager
		notificationManager.createNotificationChannel(channel)
	}

	/**
	 * This is set while updateFCMToken runs, so an overlapping call returns at once instead of
	 * sending the same token twice.
	 */
	var isSendingToken = false

	/**
	 * Updates the Firebase Cloud Messaging (FCM) token used for push notifications.
	 *
	 * This function is responsible for obtaining the current FCM token and sending it to the server
	 * for registration.
	 * It ensures that only one token update operation is in progress at a time.
	 *
	 * @see sendTokenToServer
	 */
	suspend fun updateFCMToken() {
		// Check if another token send operation is in progress
		if (isSendingToken) return
		// Set the flag to indicate a token send operation is in progress
		isSendingToken = true
		// The user is read before the token await, so the request names the user signed in when
		// the update began.
		val user = FirebaseAuth.getInstance().currentUser
		try {
			// Retrieve the current FCM token
			val token = Firebase.messaging.token.await()
			// The sent record is keyed by user and token, so after a sign-in change an unchanged
			// token is sent again.
			if (appPrefs.isTokenSentToServer(token)) {
				Timber.d("Token already sent to server")
				// If the token has already been sent to the server, return early
				isSendingToken = false
				// The flag is reset here because this return skips the reset at the end.
				return
			}
			// Check if the token is not blank
			if (token.isNotBlank()) {
				sendTokenToServer(token, user).onSuccess {
					Timber.i("Token send result: ${it.data}")
					// Only a reply map whose success is Boolean true records the token. Any other
					// reply leaves it unrecorded, so the next call retries.
					if ((it.data as? Map<*, *>)?.get("success") == true) {
						// Add the token to the list of tokens sent to the server
						appPrefs.addTokenSentToServer(token)
					}
				}.onFailure { e ->
					Timber.e(e, "Error sending token to backend")
				}
			}
		} catch (e: Exception) {
			Timber.e(e, "Error sending token to backend")
		}
		// Reset the flag to indicate the token send operation is complete
		isSendingToken = false
	}

	/**
	 * Sends the FCM token and user information to a Firebase Cloud Function endpoint.
	 */
	private suspend fun sendTokenToServer(
		token: String, user: FirebaseUser?
	): Result<HttpsCallableResult> {
		// uid, userName and userEmail are null when nobody is signed in.
		val requestData = mapOf(
			"appId" to applicationContext.appId,
			"appVersion" to "3.5.42",
			"platform" to "android",
			"uid" to user?.uid,
			"userName" to user?.displayName,
			"userEmail" to user?.email,
			"token" to token,
		)
		// A failed call becomes Result.failure instead of throwing, so the caller handles it
		// through onFailure.
		return kotlin.runCatching {
			Firebase.functions.getHttpsCallable("notificationsRegisterToken").call(requestData).await()
		}.onFailure {
			Timber.tag("FirebaseFunctions").e(it, "Error calling HTTPS function notificationsRegisterToken with data: $requestData")
		}
	}
}
