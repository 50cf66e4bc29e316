/*
 * Robolectric tests that drive the whole app through MainActivity and check its background
 * behaviour end to end: items stored in Room, tracked events, queued function calls, notification
 * tokens, pushes and deep links. Each test seeds data and starts activities through launch, so
 * tearDown can close them. It then settles the UI with rule.settle or polls with waitFor until
 * background work is done. Work that needs the network stays pending until networkValidated
 * reports a validated connection, so tests can check the state both before and after going online.
 */
package com.fenriria

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenriria.app_database.entities.CachedFunctionCallEntity
import com.fenriria.app_database.entities.CategoryEntity
import com.fenriria.abm.MainActivity
import com.fenriria.core.AppFirebaseMessagingService
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.offline.ItemHelper
import com.fenriria.services.toHash
import com.fenriria.ui.home.HomeViewModel
import com.fenriria.ui.home.SplashLoadingState
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Prefix of the app's config path in the database. Tests seed config flags and item schemas below
 * it.
 */
private const val APP = "appConfigs/APP_ID_PLACEHOLDER_6"

/** Jobs 26-30: offline items, event tracking, workers, push notifications, deep links. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * An empty rule starts no activity itself, which lets each test launch MainActivity with its
     * own intent.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Getters rather than stored values, so every access reads the current test's application and
     * its containers.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val db get() = app.appContainer.roomOfflineDatabase

    /**
     * Every scenario started by launch is collected here, so tearDown can close whatever is still
     * open.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts the app as [launchApp] does; each activity is closed after the test, so none outlives it. */
    private fun launch(intent: Intent? = null) = launchApp(intent).also { scenarios += it }

    /** The harness leaves FirebaseApp bound to the first test's App: this test's App gets its own. */
    @Before
    fun ownFirebaseApp() {
        // Rebinds only when the bound context belongs to another App, and clears the old instances
        // first so initializeApp can create a new default.
        if (FirebaseApp.getInstance().applicationContext != app) { FirebaseApp.clearInstancesForTest(); FirebaseApp.initializeApp(app) }
    }

    @After
    fun tearDown() {
        // Scenarios already destroyed, such as those closed by use blocks or by close(), are
        // skipped.
        scenarios.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
        resetStandIns()
    }

    /** Lets the main looper and background work run until [done]; rule.waitUntil leaves the looper paused. */
    private fun waitFor(done: () -> Boolean) {
        // A ten-second budget. If done never turns true, the assert fails the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 10_000
        // Each round gives background threads 100 ms, then waitForIdle runs the main looper's
        // pending work before done is checked again.
        while (!done()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(100); rule.waitForIdle() }
    }

    /** The device's network turns validated, as WorkManager's network constraint asks on API 26+. */
    private fun networkValidated() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // WorkManager's network constraint is only met when the capabilities include both INTERNET
        // and VALIDATED.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Set on the active network, so later capability queries see the validated state.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Callbacks registered earlier are told of the change directly, so listeners that are
        // already waiting react without a new query.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Returns only the event names, in the DAO's order, for at most 1000 rows. Tests compare this
     * order exactly.
     */
    private fun storedEvents() = runBlocking { app.appContainer.appDatabase.trackingEventDao().getTrackingEvents(1000) }.map { it.event }

    /** Stores items/marinas as an earlier session's download did, through the app's own conversion. */
    private fun storeMarinasFromAnEarlierSession() {
        // The schema is read from the seeded config, so any seed made before this call shapes the
        // conversion.
        val schema = ItemsSchemasModel.fromMap(FirebaseDatabase.getInstance().readValue("$APP/itemSchemas/marinas") as Map<String, Any>)
        // The task's result is read at once, with no wait.
        val items = FirebaseDatabase.getInstance().getReference("items/marinas").get().result
        // Fills both the offline and the finalized tables through the app's own conversion, so the
        // stored rows match what a real download writes.
        runBlocking { ItemHelper.convertSnapshotToDTOListCO(app, items, db.offlineDao(), db.finalizedDao(), schema) }
    }

    /**
     * Each link opens in a new MainActivity as a VIEW intent. Callers close it with use before
     * opening the next one.
     */
    private fun openLink(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).also { rule.settle() }

    @Test
    fun itemsDownloadInPagesOf500IntoRoomAndTheCategoryIsMarkedDownloaded() {
        val marinas = FirebaseDatabase.getInstance().readValue("items/marinas") as Map<String, Any?>
        // Adds 501 berths to the seeded marinas, so the category no longer fits in one page of 500
        // and needs a second page.
        seed("items/marinas", marinas + (1..501).associate { "berth-%03d".format(it) to mapOf("id" to "berth-$it", "name" to "Berth $it") })
        launch()
        rule.settle()
        // The category counts as downloaded only once it is listed with downloadable false.
        waitFor { app.appContainer.appDatabase.categoryEntityDao().fetchDownloadedList() == listOf(CategoryEntity("marinas", downloadable = false)) }
        // 504 is the 501 berths plus the marinas seeded before them.
        assertEquals(504, db.finalizedDao().getAllActiveItemsList().size)
        rule.settle()
        // After the download finishes, no loading text may remain on screen.
        assertFalse("Loading" in rule.screenText())
    }

    @Test
    fun atStartOnlyItemsUpdatedSinceTheNewestStoredOneAreFetchedAgain() {
        storeMarinasFromAnEarlierSession()
        // Marking the category as downloaded makes the start do an update instead of a full
        // download.
        app.appContainer.categoriesHelper.addDownloadedCategory("marinas")
        seed("items/marinas/east-quay/name", "East Quay Marina and Fuel Berth")
        // East Quay gets a timestamp newer than anything stored, so its new name must be fetched.
        seed("items/marinas/east-quay/lastUpdated", 1800000000000L)
        seed("items/marinas/west-bay/name", "West Bay Old Moorings")
        // West Bay's change carries an older timestamp, so it is not fetched and the stored name
        // stays.
        seed("items/marinas/west-bay/lastUpdated", 1600000000000L)
        launch()
        rule.settle()
        rule.onNodeWithText("Places").performClick()
        rule.settle()
        val text = rule.screenText()
        assertTrue(text.containsAll(listOf("East Quay Marina and Fuel Berth", "North Basin Marina", "West Bay Moorings")))
        // Checks that the newer-only rule held for West Bay.
        assertFalse("West Bay Old Moorings" in text)
    }

    @Test
    fun aFullRefreshPageOf500UpdatedItemsIsFollowedByTheNextPage() {
        storeMarinasFromAnEarlierSession()
        app.appContainer.categoriesHelper.addDownloadedCategory("marinas")
        val marinas = FirebaseDatabase.getInstance().readValue("items/marinas") as Map<String, Any?>
        // Each berth gets its own timestamp above the stored ones, so all 501 count as updated.
        // The first page of 500 must then be followed by a second page to reach 504.
        seed("items/marinas", marinas + (1..501).associate { "berth-%03d".format(it) to mapOf("id" to "berth-$it", "name" to "Berth $it", "lastUpdated" to 1800000000000L + it) })
        launch()
        rule.settle()
        waitFor { db.finalizedDao().getAllActiveItemsList().size == 504 }
    }

    @Test
    fun theHomeOverlayCountsStoredItemsAgainstTheLimitWhileTheDownloadWaitsForAUser() {
        seed("$APP/config/loginRequired", true)
        // Replaces the marinas with exactly 60, so the stored count below is known.
        seed("items/marinas", (1..60).associate { "m$it" to mapOf("id" to "m$it", "name" to "Marina $it") })
        storeMarinasFromAnEarlierSession()
        val scenario = launch()
        rule.settle()
        lateinit var state: LiveData<SplashLoadingState>
        // observeForever keeps the LiveData active without a lifecycle owner, so its value keeps
        // updating while the test waits.
        scenario.onActivity { state = ViewModelProvider(it)[HomeViewModel::class.java].splashLoadingState.apply { observeForever {} } }
        waitFor { state.value?.loading == true }
        // With login required, the download waits, and the overlay shows the 60 stored items with
        // progress 0.5.
        assertEquals(SplashLoadingState(loading = true, downloadItemsCount = 60, progress = 0.5, currentCategory = ""), state.value)
        // progressString renders 0.5 as a whole percentage.
        assertEquals("50%", state.value!!.progressString)
        // Signing in lets the download go on. The wait below ends when loading turns false.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123")
        waitFor { state.value?.loading == false }
    }

    @Test
    fun lifecycleEventsAreStoredAndEventFlushingWorkerPostsThemOnceOnline() {
        val scenario = launch()
        rule.settle()
        // Moving to CREATED stops the activity and moving back to RESUMED restarts it. This
        // produces the background and foreground events, after the opened and home-viewed ones.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.settle()
        val expected = listOf("app.opened", "app.view[home].viewed", "app.broughtToBackground", "app.broughtToForeground")
        // While offline, the events stay stored in the order they happened.
        assertEquals(expected, storedEvents())
        networkValidated()
        // Once the network is validated, the flush deletes the sent rows, so an empty table means
        // the post went through.
        waitFor { storedEvents().isEmpty() }
        // single() fails if the events were posted more than once or not at all.
        val sent = functionCalls("postLogs").single()
        assertEquals(expected, (sent["events"] as List<*>).map { (it as Map<*, *>)["event"] })
        // The post carries the uid of the user signed in at that moment.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, sent["uid"])
    }

    @Test
    fun eventsOfTheSameMillisecondAreAllKeptAndFlushedInBatchesOf150() {
        launch()
        rule.settle()
        // 150 views plus the two events stored at start give 152 rows.
        repeat(150) { app.eventTrackingManager.trackAppViewViewed("v$it") }
        val stored = storedEvents()
        assertEquals(152, stored.size)
        networkValidated()
        // One batch holds 150 events, so the two newest stay behind.
        waitFor { storedEvents().size == 2 }
        // The batch sent is the first 150 in stored order, and the rest stay stored untouched.
        assertEquals(stored.take(150), (functionCalls("postLogs").single()["events"] as List<*>).map { (it as Map<*, *>)["event"] })
        assertEquals(stored.drop(150), storedEvents())
    }

    @Test
    fun queuedCallsAreReplayedByCachedCallWorkerOnceOnlineAndOnlyAnsweredOnesLeaveTheQueue() {
        // Two calls are queued before launch, so the worker finds them when the app starts.
        app.appContainer.appDatabase.cachedFunctionCallDao().insert(
            CachedFunctionCallEntity.newFunctionCall("formSubmit", mapOf("formId" to "support", "values" to mapOf("message" to "Buoy 4 is adrift"))),
            CachedFunctionCallEntity.newFunctionCall("retiredFunction", mapOf("formId" to "old"))
        )
        launch()
        rule.settle()
        // Sorted, because the comparison must not depend on queue order.
        assertEquals(listOf("formSubmit", "retiredFunction"), pendingCalls().sorted())
        networkValidated()
        // Only formSubmit gets an answer and leaves the queue. retiredFunction stays queued.
        waitFor { pendingCalls() == listOf("retiredFunction") }
        // The replayed call keeps its nested values map intact.
        assertEquals(mapOf("message" to "Buoy 4 is adrift"), functionCalls("formSubmit").single()["values"])
    }

    @Test
    fun aPushIsShownOnTheAppChannelAndOpeningItTracksItAndFollowsItsLink() {
        // The app is started once and its activity closed before any message arrives.
        launch().also { rule.settle() }.close()
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A message with only data shows no notification, but it is still tracked, as the last
        // assert checks.
        service.onMessageReceived(RemoteMessage(bundleOf("notificationId" to "n-1")))
        assertTrue(notifications.allNotifications.isEmpty())
        // The gcm.n keys give this message a notification title and body, and linkedContentUrl
        // gives the target that opening it follows.
        service.onMessageReceived(RemoteMessage(bundleOf("gcm.n.e" to "1", "gcm.n.title" to "Tide warning", "gcm.n.body" to "Spring tides tonight",
            "notificationId" to "n-42", "linkedContentUrl" to "fenriria://project/harbour-guide")))
        val shown = notifications.allNotifications.single()
        // The channel is looked up by the notification's channel id, and its id must be General.
        assertEquals(listOf("General", "Tide warning", "Spring tides tonight"),
            listOf(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(shown.channelId)?.id, "${shadowOf(shown).contentTitle}", "${shadowOf(shown).contentText}"))
        // Launching the content intent's saved intent stands for tapping the notification.
        launch(shadowOf(shown.contentIntent).savedIntent)
        rule.settle()
        assertTrue("Getting Started" in rule.screenText())
        // Both receipts and the open are tracked, in that order.
        assertEquals(listOf("notification[n-1].receivedWhileInForeground", "notification[n-42].receivedWhileInForeground", "notification[n-42].opened"),
            storedEvents().filter { it.startsWith("notification") })
    }

    @Test
    fun schemaIconsAreSavedByImageDownloadingWorkerOnceOnlineOverAFailedDownloadsTempFile() {
        // The icon is a local file URI, so the worker can read it without a server.
        val icon = java.io.File("stubs/sample-images/header.png").absoluteFile.toURI().toString()
        // An empty temp file named like a failed download. The saved icon must take its place.
        app.cacheDir.resolve("downloadedImages").apply { mkdirs() }.resolve("${icon.toHash()}-temp..png").writeText("")
        // A variant that no item matches, so only the worker asks for its icon.
        seed("$APP/itemSchemas/marinas/variants/winter", mapOf("id" to "winter", "iconImageUrl" to icon, "conditions" to mapOf("conjunction" to "any")))
        launch()
        rule.settle()
        val saved = { app.cacheDir.resolve("downloadedImages").listFiles().orEmpty().map { it.name } }
        // Before the network is validated, only the temp file is there.
        assertEquals(listOf("${icon.toHash()}-temp..png"), saved())
        networkValidated()
        // The worker is found by its tag, and the wait ends when its only run has succeeded.
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag("ImageDownloadingWorker").get().single().state == WorkInfo.State.SUCCEEDED }
        // Cutting each name at the first dot leaves the temp file as hash-temp, so a lone bare
        // hash shows the temp file was replaced.
        assertEquals(listOf(icon.toHash()), saved().map { it.substringBefore(".") })
    }

    /** The token as Play services would have left it in Messaging's store, which holds the first test's prefs in a static. */
    private fun fcmToken(token: String) {
        // Clears Messaging's static store through reflection, so it reloads from this test's
        // preferences.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        app.noBackupFilesDir.resolve("com.google.android.gms.appid-no-backup").createNewFile()
        // commit writes the entry before launch, so the app reads token at once.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1234567890|*",
            org.json.JSONObject(mapOf("token" to token, "appVersion" to "283", "timestamp" to System.currentTimeMillis())).toString()).commit()
    }

    @Test
    fun theFcmTokenIsRegisteredOncePerUserAndToken() {
        fcmToken("token-1")
        launch()
        rule.settle()
        // The anonymous user is registered once at start.
        waitFor { functionCalls("notificationsRegisterToken").size == 1 }
        val anonymous = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123")
        // Signing in is a new user with the same token, so a second registration follows.
        waitFor { functionCalls("notificationsRegisterToken").size == 2 }
        assertEquals(listOf(listOf("token-1", anonymous, "android"), listOf("token-1", "reader-uid-0001", "android")),
            functionCalls("notificationsRegisterToken").map { listOf(it["token"], it["uid"], it["platform"]) })
        // The update runs with an unchanged token and user, and the count after the new token
        // shows that it added no call.
        runBlocking { app.appContainer.appNotificationManager.updateFCMToken() }
        fcmToken("token-2")
        // onNewToken is called by hand with the token already written to the store, as a token
        // refresh would do.
        Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        waitFor { functionCalls("notificationsRegisterToken").size == 3 }
        // Three calls in all: one each for the anonymous user, the signed-in user and the new
        // token.
        assertEquals(listOf("token-1", "token-1", "token-2"), functionCalls("notificationsRegisterToken").map { it["token"] })
    }

    @Test
    fun theRationaleCardAsksForTheNotificationPermissionWhenTapped() {
        // With a rationale expected, the app shows the card instead of asking straight away.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        val scenario = launch()
        rule.settle()
        rule.onNodeWithText("Enable notifications to stay up to date.").performClick()
        rule.settle()
        // The card goes away once tapped.
        assertFalse("Enable notifications to stay up to date." in rule.screenText())
        // Only the notification permission is requested.
        scenario.onActivity { assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
    }

    @Test
    fun deepLinksOpenProjectSectionFileItemAndFormAboveTheStart() {
        // Items are stored first, so the item link has something to open.
        storeMarinasFromAnEarlierSession()
        // Each use closes its activity before the next link opens.
        openLink("fenriria://project/harbour-guide").use { assertTrue("Getting Started" in rule.screenText()) }
        openLink("fenriria://project/harbour-guide/getting-started").use {
            assertTrue(rule.screenText().containsAll(listOf("Welcome Aboard", "Moorings and Anchorages")))
        }
        openLink("fenriria://file/welcome").use { assertTrue("file[welcome].viewed" in storedEvents()) }
        openLink("fenriria://item/marinas/east-quay").use { assertTrue("East Quay Marina" in rule.screenText()) }
        openLink("fenriria://form/support").use {
            assertTrue("Contact us" in rule.screenText())
            // Going back from a linked form returns to the start, which shows the six tabs.
            rule.pressBack(it)
            assertEquals(listOf("Home", "Library", "Places", "Search", "Map", "Account"), rule.screenText().takeLast(6))
        }
    }

    @Test
    fun unknownTargetsShowPageNotFoundAndMalformedLinksOpenTheStart() {
        // Nothing but the not-found page and its button may be on screen.
        openLink("fenriria://project/harbour-guide/no-such-section").use { assertEquals(listOf("Page Not Found", "Go Back"), rule.screenText()) }
        openLink("fenriria://file/no-such-file").use {
            assertEquals(listOf("Page Not Found", "Go Back"), rule.screenText())
            // Go Back from the not-found page lands on the start, where Places is shown.
            rule.onNodeWithText("Go Back").performClick()
            rule.settle()
            assertTrue("Places" in rule.screenText())
        }
        // An item link with no item id opens the start instead of the not-found page.
        openLink("fenriria://item/marinas").use { assertTrue("Places" in rule.screenText()) }
    }
}
