package com.fenriria

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleStore
import com.fenriria.abm.MainActivity
import com.fenriria.app_database.AppDatabase
import com.fenriria.app_database.NoSQLOfflineDatabase
import com.fenriria.database.InMemoryCache
import com.fenriria.offline.RoomOfflineDatabase
import com.fenriria.core.logging.InMemoryLogging
import com.fenriria.services.AppLoadingHandler
import com.fenriria.services.CurrentUserManager
import com.fenriria.services.SnackBarHandler
import com.fenriria.ui.BrowserActionHandler
import com.fenriria.services.DialogHandler
import com.fenriria.services.ImageDownloader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.nio.ByteBuffer

/** Starts MainActivity as the launcher (or a link, with [intent]) would, after a test has seeded the stand-ins. */
fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    // Native graphics fill their JNI class cache on the main thread first: filled by an image-decoding thread, it can abort the JVM.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java)
    else ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
}

/** Presses back in [scenario]'s activity and settles, unless that finished it; true when it did. */
fun ComposeTestRule.pressBack(scenario: ActivityScenario<MainActivity>): Boolean {
    var finishing = false
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
    if (!finishing) settle()
    return finishing
}

/** What the Functions stand-in was sent under [name], oldest first. */
fun functionCalls(name: String) = (FirebaseDatabase.getInstance().readValue("functionCalls/$name") as? Map<*, *>).orEmpty().values.map { it as Map<*, *> }

/** Names of the function calls queued in Room for CachedCallWorker. */
fun pendingCalls() = runBlocking { ApplicationProvider.getApplicationContext<App>().appContainer.appDatabase.cachedFunctionCallDao().getAll() }.map { it.functionName }

/** Events the app tracked: those still in Room, then those already flushed to the postLogs function. */
fun trackedEvents(): List<String> {
    val app = ApplicationProvider.getApplicationContext<App>()
    val stored = runBlocking { app.appContainer.appDatabase.trackingEventDao().getTrackingEvents(10_000) }.map { it.event }
    val sent = functionCalls("postLogs")
        .flatMap { (it["events"] as? List<*>).orEmpty() }.map { (it as Map<*, *>)["event"].toString() }
    return stored + sent
}

/** The WebView that the activity shows (a section's or an item's page). */
fun ActivityScenario<MainActivity>.webView(): WebView {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var web: WebView? = null
    onActivity { web = find(it.window.decorView) }
    return web!!
}

/** Hands [url] to the page's WebView client, as a tapped link would; true when the app took it. */
fun ActivityScenario<MainActivity>.followLink(url: String): Boolean {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val web = webView()
    var handled = false
    onActivity { handled = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request) }
    return handled
}

/** Writes [value] at [path] of the Database stand-in (null removes it). */
fun seed(path: String, value: Any?) = FirebaseDatabase.getInstance().writeValue(path, value)

/** Writes each top-level node of the JSON test resource [name] into the Database stand-in. */
fun seedFromResource(name: String) {
    val text = object {}.javaClass.getResource("/$name")!!.readText()
    @Suppress("UNCHECKED_CAST")
    (Gson().fromJson(text, Map::class.java) as Map<String, Any?>).forEach { (k, v) -> seed(k, v) }
}

/**
 * The stand-ins, the databases, WorkManager and AndroidViewModelFactory (which would hand a later test's view models the first
 * test's App) keep their state in statics, which outlive a test: call this from @After.
 */
fun resetStandIns() {
    FirebaseAuth.reset()
    FirebaseDatabase.reset()
    val singletons = listOf(AppDatabase::class.java to "INSTANCE", NoSQLOfflineDatabase::class.java to "INSTANCE",
        RoomOfflineDatabase::class.java to "INSTANCE", ImageDownloader::class.java to "instance",
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance")
    // Forgotten, not closed: the ended test's background work may still be writing.
    for ((type, name) in singletons) type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    InMemoryCache.urlToBitmapCache.clear()
    // Robolectric drops the main looper's queue between tests, and a LiveData whose posted value was dropped never posts again.
    val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
    listOf(DialogHandler.accessDialogState, AppLoadingHandler.appLoadingState, CurrentUserManager.currentUserLiveData,
        InMemoryLogging.logsLiveData).forEach { LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }.set(it, notSet) }
    DialogHandler.dismissDialog()
    AppLoadingHandler.dismissAppLoading()
    SnackBarHandler.snackEvents.value = null
    BrowserActionHandler.clear()
    // Voyager keeps each screen's view-model store by screen key, which a later test's screen would reuse.
    for (name in listOf("owners", "newOwners")) (ScreenLifecycleStore::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    InMemoryLogging.clearLogs()
    Timber.uprootAll()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts that every window of the app shows now, in order. */
fun ComposeTestRule.screenText(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach { walk(it) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { walk(it) }
    return out
}

/** Lets background work (stand-ins' threads, Room, coroutines) and the UI run until the screen stops changing. */
fun ComposeTestRule.settle(quietMillis: Long = 1_500, maxMillis: Long = 20_000) {
    val end = System.currentTimeMillis() + maxMillis
    var last = emptyList<String>()
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
        Thread.sleep(100)
        mainClock.advanceTimeBy(100)
        waitForIdle()
        val now = screenText()
        if (now != last) { last = now; since = System.currentTimeMillis() }
        else if (System.currentTimeMillis() - since >= quietMillis) return
    }
}
