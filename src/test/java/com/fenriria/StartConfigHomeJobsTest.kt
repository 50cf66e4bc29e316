/*
 * Starts MainActivity under Robolectric and checks what the app does with the config it fetches at
 * start: where each part of the answer is stored, how tabs are built and ordered, the colours,
 * overlays, navigation stacks, the ad browser sheet, update prompts and the debug log screen.
 * Tests seed the Database or write SharedPreferences before start, because the app reads both at
 * launch, then tap tabs and texts, settling after each tap until the screen stops changing. Checks
 * read preferences, Room tables and tracked events through the app's container. Views outside
 * Compose, such as dialogs and the browser sheet, are found by walking the window manager's root
 * views through reflection. tearDown closes the activity and clears static state between tests.
 */
package com.fenriria

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenriria.abm.MainActivity
import com.fenriria.services.AppLoadingHandler
import com.fenriria.services.SnackBarHandler
import com.fenriria.ui.BrowserActionHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartConfigHomeJobsTest {
    /**
     * An empty rule: start launches the activity, and the rule only finds nodes in the windows
     * that are open.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Kept so that tearDown can close whatever start launched; it stays null if a test never
     * starts the app.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        resetStandIns()
    }

    /** Launches the app (closed again after the test) and lets it settle. */
    private fun start(): ActivityScenario<MainActivity> = launchApp().also { scenario = it; rule.settle() }

    /**
     * A getter, read on each use, returning the App that Robolectric created for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val appNode = "appConfigs/APP_ID_PLACEHOLDER_6"

    /**
     * Requiring the Tab role means a screen text equal to a tab title is never clicked by mistake.
     */
    private fun tab(title: String) =
        rule.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * Returns the screen texts after settling, so the caller asserts on one snapshot taken once
     * the tab has opened.
     */
    private fun tapTab(title: String): List<String> {
        tab(title).performClick()
        rule.settle()
        return rule.screenText()
    }

    private fun tap(text: String): List<String> {
        rule.onNodeWithText(text).performClick()
        rule.settle()
        return rule.screenText()
    }

    /** What an earlier start left in the config cache. */
    private fun cacheConfig(tabTitles: List<String>, lastUpdated: Long) {
        // One tab JSON per title, with id t<i> and position i; index 0 becomes a splash tab and
        // the rest account tabs. For example, [Harbour, Me] gives t0 as a splash tab at 0 and t1
        // as an account tab at 1.
        val tabs = tabTitles.mapIndexed { i, t -> """{"id":"t$i","type":"${if (i == 0) "splash" else "account"}","title":"$t","position":$i}""" }
        // commit rather than apply, so the values are written before the app starts and reads
        // them.
        app.getSharedPreferences("config_store", Context.MODE_PRIVATE).edit().putString("appConfig",
            """{"navColor":"#0d303e","secondaryColor":"#f5a623","thirdColor":"#ffffff","tabs":[${tabs.joinToString(",")}]}""").commit()
        // The time the cached config claims; a test passes the current time to make it no older
        // than the server's, or a fixed earlier time.
        app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit().putLong("key_LastUpdateSchemaTime", lastUpdated).commit()
    }

    @Test
    fun startLoadsTheConfigAndEachAnswerKeyLandsWhereTheCodeSendsIt() {
        start()
        assertEquals(listOf("Home", "Library", "Places", "Search", "Map", "Account"), rule.screenText().takeLast(6))
        val kv = app.getSharedPreferences("config_store", Context.MODE_PRIVATE)
        assertTrue(kv.getString("appConfig", "")!!.contains("\"Places\""))
        assertTrue(kv.getString("schema", "")!!.contains("Marinas along the coast"))
        assertTrue(kv.getString("library", "")!!.contains("Cruising Guides"))
        assertTrue(kv.getString("userSchema", "")!!.contains("forgotPasswordUrl"))
        val db = app.appContainer.appDatabase
        assertEquals(listOf("harbour-guide"), db.projectMetadataDao().getProjectsList().map { it.id })
        assertEquals(listOf("harbour-guide-year"), db.subscriptionDao().getAllList().map { it.id })
        // Raw SQL in id order; List(c.count) moves the cursor forward once per row before reading
        // the id column.
        val forms = db.query("SELECT id FROM FormEntity ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(listOf("app-user-profile", "suggest-location", "support"), forms)
        assertEquals(listOf("chandlery"), app.appContainer.adsStore.getAdsList().map { it.id })
        // A positive time shows the app recorded that this config load happened.
        assertTrue(app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getLong("key_LastUpdateSchemaTime", 0) > 0)
        // The server's build is this one (283): no update prompt.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aConfigNoNewerThanTheCachedOneIsAnsweredNoChangeAndTheCacheStays() {
        // A cache time of now makes the server's config no newer, so the app keeps the cached
        // two-tab bar instead of the seeded six tabs.
        cacheConfig(listOf("Cached Home", "Cached Me"), System.currentTimeMillis())
        start()
        assertEquals(listOf("Cached Home", "Cached Me"), rule.screenText().takeLast(2))
        assertTrue(app.getSharedPreferences("config_store", Context.MODE_PRIVATE).getString("appConfig", "")!!.contains("Cached Me"))
        // Every project is unchanged too, so none is stored; ads are always sent.
        assertEquals(emptyList<Any>(), app.appContainer.appDatabase.projectMetadataDao().getProjectsList())
        assertEquals(listOf("chandlery"), app.appContainer.adsStore.getAdsList().map { it.id })
    }

    @Test
    fun aSecondStartShowsTheCachedConfigWhileGetConfigFails() {
        cacheConfig(listOf("Harbour", "Me"), 1_700_000_000_000)
        // Writing null removes the app's node, so the config fetch fails and the cached tabs must
        // still show.
        seed(appNode, null)
        start()
        assertEquals(listOf("Harbour", "Me"), rule.screenText().takeLast(2))
        // The account-type cached tab still shows the app version.
        assertTrue("Version: 3.5.42(283)" in tapTab("Me"))
    }

    @Test
    fun theConfigColoursThemeTheShell() {
        seed("$appNode/config/navColor", "#123456")
        val scenario = start()
        scenario.onActivity {
            val view = it.window.decorView
            // There is no size guard here, so the decor view must already be laid out when start
            // returns.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The tab bar and the space behind the screens take the config's navColor.
            assertEquals(0xFF123456.toInt(), bitmap.getPixel(2, view.height - 20))
        }
    }

    @Test
    fun theWorkingOverlayAndSnackbarsShowAboveTheScreen() {
        start()
        // A static handler shows the overlay over whatever screen is up.
        AppLoadingHandler.setAppLoading()
        rule.settle()
        assertTrue("Working..." in rule.screenText())
        AppLoadingHandler.dismissAppLoading()
        SnackBarHandler.sendSnackBarEvent("Tide tables refreshed", "OK")
        // A 0.5 s quiet window returns sooner than the default 1.5 s, and the overlay must be gone
        // while the snackbar's message and action show.
        rule.settle(quietMillis = 500)
        val text = rule.screenText()
        assertFalse("Working..." in text)
        assertTrue(text.containsAll(listOf("Tide tables refreshed", "OK")))
    }

    @Test
    fun eachConfigTabOpensItsScreenAndTracksTheView() {
        start()
        // No accountView names the splash tab, so it has no profile button.
        rule.onAllNodesWithContentDescription("profile").assertCountEquals(0)
        assertTrue("STORE" in tapTab("Library"))
        assertTrue("East Quay Marina" in tapTab("Places"))
        // Search shows only its title: dropping the six bar texts and any empty strings leaves
        // that single text.
        assertEquals(listOf("Search"), tapTab("Search").dropLast(6).filter { it.isNotEmpty() })
        tapTab("Map")
        rule.onNodeWithContentDescription("Map type").assertExists()
        assertTrue("Privacy Policy" in tapTab("Account"))
        // Home no longer shows Account's texts, so switching tabs replaced the content.
        assertFalse("Privacy Policy" in tapTab("Home"))
        val views = trackedEvents()
        // Each tab visit logs app.view[<name>].viewed, found either in Room or among the batches
        // already sent to postLogs.
        listOf("home", "library", "places", "search", "map", "account").forEach {
            assertTrue(it, "app.view[$it].viewed" in views)
        }
    }

    @Test
    fun tabsFollowTheirPositionsWithTheAccountViewAppended() {
        // The tabs are seeded out of order; the bar sorts them by position, so positions 0 to 3
        // give Home, Guide, Tides and Shop.
        seed("$appNode/config/tabs", listOf(
            mapOf("id" to "shop", "type" to "shopify", "title" to "Shop", "position" to 3),
            mapOf("id" to "guide", "type" to "project", "title" to "Guide", "projectId" to "harbour-guide", "position" to 1),
            mapOf("id" to "home", "type" to "splash", "title" to "Home", "position" to 0),
            mapOf("id" to "tides", "type" to "tides", "title" to "Tides", "position" to 2),
        ))
        // The accountView at position 4 is appended after the config tabs as Me.
        seed("$appNode/config/accountView", mapOf("id" to "me", "type" to "account", "title" to "Me", "position" to 4))
        start()
        val bar = listOf("Home", "Guide", "Tides", "Shop", "Me")
        assertEquals(bar, rule.screenText().takeLast(5))
        assertTrue("Getting Started" in tapTab("Guide"))
        // The Tides screen adds no text beyond the bar itself.
        assertEquals(bar, tapTab("Tides"))
        // The Shop screen adds exactly one text, Shopify, ahead of the bar.
        assertEquals(listOf("Shopify") + bar, tapTab("Shop"))
        assertTrue("Version: 3.5.42(283)" in tapTab("Me"))
    }

    @Test
    fun reTappingATabResetsItsStack() {
        start()
        tapTab("Library")
        tap("Harbour Guide")
        assertTrue("Welcome Aboard" in tap("Getting Started"))
        // Library goes back to the last book opened (appPrefs/selectedProjectId), not to the folder.
        assertEquals("harbour-guide", app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getString("selectedProjectId", null))
        val book = tapTab("Library")
        assertTrue("Getting Started" in book)
        assertFalse("Welcome Aboard" in book)
        tapTab("Places")
        // Opening a place replaces the list, so the list's other entry is gone until Places is
        // tapped again.
        assertFalse("West Bay Moorings" in tap("East Quay Marina"))
        assertTrue("West Bay Moorings" in tapTab("Places"))
    }

    @Test
    fun theSplashShowsItsImagesAndTheProfileButtonAndBackFinishes() {
        seed("$appNode/config/tabs/0/splashImageUrl", "file:stubs/none.png")
        // accountButtonTabIdx 0 puts the profile button on the first tab, the splash.
        seed("$appNode/config/accountView", mapOf("type" to "account", "title" to "Me", "position" to 9, "accountButtonTabIdx" to 0))
        val scenario = start()
        // The splash image and the header image.
        rule.onAllNodesWithContentDescription("App Logo").assertCountEquals(2)
        rule.onNodeWithContentDescription("profile").performClick()
        rule.settle()
        assertTrue("Privacy Policy" in rule.screenText())
        // Back from the account screen opened by the profile button returns to the splash.
        rule.pressBack(scenario)
        assertFalse("Privacy Policy" in rule.screenText())
        scenario.onActivity {
            assertFalse(it.isFinishing)
            // On the root tab, back finishes the activity.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun anAdLinkOpensTheBrowserSheetTracksTheOpenOnceAndBackGoesBackThenCloses() {
        // Seeds an http link; the assertion below shows the sheet loads its https form.
        seed("$appNode/ads/chandlery/linkedUrl", "http://example.com/chandlery")
        start()
        tapTab("Library")
        tap("Harbour Guide")
        tap("Harbour Chandlery: rope, charts and fuel")
        // Exactly one WebView must exist across all windows.
        val webView = rootViews().flatMap { it.all() }.filterIsInstance<WebView>().single()
        assertEquals("https://example.com/chandlery", shadowOf(webView).lastLoadedUrl)
        // The WebView client's callbacks are fired by hand because Robolectric loads no page;
        // firing both the commit and the finish callbacks still must count only one open.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, "https://example.com/chandlery")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/chandlery")
        assertTrue("ad[chandlery].clicked" in trackedEvents())
        assertEquals(1, trackedEvents().count { it == "ad[chandlery].opened" })
        // Back in the sheet goes back a page while there is one, then closes the sheet.
        val back = webView.findViewTreeOnBackPressedDispatcherOwner()!!.onBackPressedDispatcher
        // With history, back goes back one page in the WebView and leaves the sheet open.
        shadowOf(webView).setCanGoBack(true)
        back.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // Without history, back closes the sheet: the handler's current action is cleared and no
        // WebView remains in any window.
        shadowOf(webView).setCanGoBack(false)
        back.onBackPressed()
        rule.settle()
        assertNull(BrowserActionHandler.currentBrowserAction.value)
        assertTrue(rootViews().flatMap { it.all() }.none { it is WebView })
    }

    @Test
    fun aNewerBuildOnTheServerPromptsAnUpdate() {
        // A server build above this app's build (283) triggers the update dialog; the description
        // is shown as its message.
        seed("apps/APP_ID_PLACEHOLDER_6/s01v01/Android_Build_Check/build_num", 284)
        seed("apps/APP_ID_PLACEHOLDER_6/s01v01/Android_Build_Check/update_description", "Tide tables added")
        val scenario = start()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Update Available", "Tide tables added", "Cancel", "Update"), dialog.window!!.decorView.texts())
        assertTrue(shadowOf(dialog).isCancelable)
        // The Update button is a plain TextView in the dialog's window, found by its text and
        // clicked directly.
        dialog.window!!.decorView.all().filterIsInstance<TextView>().single { it.text == "Update" }.performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Update opens the app's store page through an ACTION_VIEW intent.
            assertEquals("https://play.google.com/store/apps/details?id=com.fenriria.abm", intent.dataString)
        }
    }

    @Test
    fun aForcedUpdateCannotBeCancelled() {
        // A higher build with force_update set gives a dialog that cannot be cancelled, has no
        // Cancel button, and shows the default message because no description was seeded.
        seed("apps/APP_ID_PLACEHOLDER_6/s01v01/Android_Build_Check/build_num", 300)
        seed("apps/APP_ID_PLACEHOLDER_6/s01v01/Android_Build_Check/force_update", true)
        start()
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(listOf("Update Available", "New update available", "Update"), dialog.window!!.decorView.texts())
    }

    @Test
    fun theDebugLogsScreenShowsTheAppsTimberLogs() {
        start()
        // Only a debuggable build has the row.
        assertFalse("Debug Logs" in tapTab("Account"))
        // Sets the debuggable flag while the app is running; leaving Account for Home and coming
        // back rebuilds the screen so that it sees the flag.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        tapTab("Home")
        tapTab("Account")
        // Debug Logs may lie below the fold, so the first scrollable node is scrolled to it.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Debug Logs"))
        tap("Debug Logs")
        // Newest first: the start's config request lies further down the list.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("loadFreshCopyFromServerParams", substring = true))
        // Logs written while the screen is open appear, and the priority filter applies.
        Timber.w("Tide turns at 14:05")
        rule.settle()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Tide turns at 14:05"))
        // Choosing WARN filters the list by priority: the warning remains and the earlier config
        // request log is gone.
        val warnings = tap("WARN")
        assertTrue("Tide turns at 14:05" in warnings)
        assertFalse(warnings.any { it.startsWith("loadFreshCopyFromServerParams") })
    }

    private fun rootViews(): List<View> {
        // WindowManagerGlobal's mViews holds the root view of every window, including dialogs and
        // sheets that the activity's decor view does not contain.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    }

    /**
     * Depth first, each view before its children.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Non-empty texts of the shown TextViews, in tree order, so dialog texts can be compared as a
     * list.
     */
    private fun View.texts() = all().filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }
}
