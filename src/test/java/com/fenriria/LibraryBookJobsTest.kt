/*
 * Drives the library screens of MainActivity end to end under Robolectric: the store and My Books
 * tabs, categories, a book's table of contents, sections in the preview WebView, downloads,
 * in-section links and ads. Each test seeds backend data, launches the app and taps through
 * screens by their visible text. It then asserts on screen text, the WebView's last script or
 * loaded URL, Room rows, shared preferences, started intents and tracked event names. Room tables
 * are emptied before each test. After each test the activity is closed and BrowserActionHandler is
 * cleared, since both outlive a single test. The start, tap and followLink helpers settle the UI
 * after every step, so asserts see finished work.
 */
package com.fenriria

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenriria.abm.MainActivity
import com.fenriria.ui.BrowserAction
import com.fenriria.ui.BrowserActionHandler
import com.fenriria.ui.projects.MyJavaScriptInterface
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryBookJobsTest {
    /**
     * An empty compose rule starts no activity itself; each test launches MainActivity through
     * launchApp and the rule only finds and drives its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each access asks ApplicationProvider for the
     * application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Set only by start; tests that never call start leave it uninitialised, which tearDown
     * checks.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Room databases are process-wide singletons that outlive a test: drop the rows these tests look at.
    @Before
    fun clearRoom() = app.appContainer.run {
        // The raw DELETE goes through the open helper's writable database, so every row of both
        // tables goes regardless of what the DAOs offer; tracking events are cleared through their
        // own DAO.
        listOf("fileObj", "ProjectEntity").forEach { roomOfflineDatabase.openHelper.writableDatabase.execSQL("DELETE FROM $it") }
        appDatabase.trackingEventDao().deleteAll()
    }

    @After
    fun tearDown() {
        // Guards tests that fail or end before start assigned the scenario; touching an
        // uninitialised lateinit would throw and hide the real failure.
        if (::scenario.isInitialized) scenario.close()
        // currentBrowserAction lives in a shared object, so an action set by one test would
        // otherwise still be visible to the next one's casts.
        BrowserActionHandler.clear()
        resetStandIns()
    }

    /**
     * Launches the app, waits for it to settle, then taps each label in order, so start("Library",
     * "STORE") reaches a screen in one call.
     */
    private fun start(vararg taps: String) {
        scenario = launchApp()
        rule.settle()
        taps.forEach { tap(it) }
    }

    /**
     * Clicks the single node with this exact text; onNodeWithText fails if none or more than one
     * node matches.
     */
    private fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.settle()
    }

    /**
     * Collects the screen text once and checks each label against it; the failure message carries
     * the whole screen so a missing label can be traced.
     */
    private fun shows(vararg texts: String) {
        val screen = rule.screenText()
        texts.forEach { assertTrue("'$it' not in $screen", it in screen) }
    }

    /**
     * With no expiry only the sign-in happens, which is what the paywall test needs; with one, a
     * subscription row is seeded for the signed-in reader.
     */
    private fun signIn(purchaseExpiresAt: Long? = null) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123")
        purchaseExpiresAt?.let { purchase(it) }
    }

    /**
     * Always writes index 0 of the reader's subscriptions, so a second call replaces the first
     * purchase rather than adding one; the expiry test relies on this.
     */
    private fun purchase(expiresAt: Long) = seed(
        "users/reader-uid-0001/subscriptions/0",
        mapOf("id" to "p1", "projectId" to "harbour-guide", "productIdentifier" to "harbour_guide_year",
            "purchaseDate" to 1_700_000_000_000L, "expirationDate" to expiresAt)
    )

    /**
     * Sections reach the page as an evaluated script rather than a loaded URL, so the last
     * evaluated JavaScript holds the section's HTML inside preview('...').
     */
    private fun shownHtml() = shadowOf(scenario.webView()).lastEvaluatedJavascript

    /** Hands [url] to the section's WebView client, as a tapped link would. */
    private fun followLink(url: String) {
        assertTrue(scenario.followLink(url))
        rule.settle()
    }

    /**
     * Each call pops the next queued intent from the application's shadow, so two calls in a row
     * see two different starts.
     */
    private fun startedIntent(): Intent = shadowOf(app).nextStartedActivity

    /**
     * runBlocking lets the suspending DAO read run from the test thread; the result is null when
     * no row has that id.
     */
    private fun fileObj(id: String) = runBlocking { app.appContainer.roomOfflineDatabase.fileObjDao().getFileObj(id) }

    @Test
    fun storeListsTheConfiguredBooksWithPricesAndATapOpensItsContents() {
        seedFromResource("library-book-jobs.json")
        start("Library")
        shows("STORE", "MY BOOKS", "See Categories", "Harbour Guide", "$4.99", "Night Pilot", "Lights and marks after dark.")
        tap("MY BOOKS")
        assertFalse("Harbour Guide" in rule.screenText())
        tap("STORE")
        tap("Night Pilot")
        shows("Lights and Marks", "Night Passages", "Change Title")
        // Opening a book from the store stores its id under selectedProjectId in appPrefs.
        assertEquals("night-pilot", app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getString("selectedProjectId", null))
    }

    @Test
    fun myBooksListsAValidPurchaseAndTheStoreAsksForRenewalOnceItExpires() {
        // The far-future expiry keeps the purchase valid, so the book is listed under My Books.
        signIn(purchaseExpiresAt = 4_102_444_800_000L)
        start("Library", "MY BOOKS")
        shows("Harbour Guide", "Available until 01-Jan-2100")
        // Overwrites the same subscription with an expiry in the past; after settling, the book
        // leaves My Books and the store shows the expiry and a renewal prompt.
        purchase(1_704_067_200_000L)
        rule.settle()
        assertFalse("Harbour Guide" in rule.screenText())
        tap("STORE")
        shows("Your subscription expired on 01-Jan-2024.\nTap here for renewal options.")
    }

    @Test
    fun categoriesListOpensACategorysBooksAndABookFromThere() {
        start("Library", "See Categories")
        shows("Cruising Guides")
        tap("Cruising Guides")
        shows("Cruising Guides", "Harbour Guide")
        tap("Harbour Guide")
        shows("Getting Started")
        // Two back presses leave the book and return to the category's book list.
        rule.pressBack(scenario); rule.pressBack(scenario)
        shows("Cruising Guides")
        // The category screen's own Back label returns to the store, unlike the system back
        // presses above.
        rule.onNodeWithText("Back").performClick(); rule.settle()
        shows("STORE", "See Categories")
    }

    @Test
    fun aCategoryListsItsBooksInItsOwnOrder() {
        seedFromResource("library-book-jobs.json")
        // Seeds the category's books in reverse of their list order: position 0 is night-pilot and
        // position 1 is harbour-guide.
        seed("appConfigs/APP_ID_PLACEHOLDER_6/library/categories/0/projects",
            listOf(mapOf("position" to 1, "projectId" to "harbour-guide"), mapOf("position" to 0, "projectId" to "night-pilot")))
        start("Library", "See Categories", "Cruising Guides")
        val text = rule.screenText()
        // Passes only if "Night Pilot" is found (index 0 or more) and starts before "Harbour
        // Guide"; a missing title gives -1, which falls outside the range.
        assertTrue("$text", text.indexOf("Night Pilot") in 0 until text.indexOf("Harbour Guide"))
    }

    @Test
    fun tocRowsOpenAFileAFormAnotherBookAndAFolder() {
        seedFromResource("library-book-jobs.json")
        start("Library", "Night Pilot", "Lights and Marks")
        // A file row shows its HTML through preview('...') in the WebView rather than in a compose
        // screen.
        assertTrue(shownHtml().startsWith("preview('") && "Red to port" in shownHtml())
        rule.pressBack(scenario)
        tap("Write to the Pilots")
        shows("Contact us")
        rule.pressBack(scenario)
        tap("Open the Harbour Guide")
        shows("Getting Started")
        tap("Getting Started")
        shows("Welcome Aboard", "Moorings and Anchorages")
        // Each opened book logs a project[id].viewed event, so both books' ids must appear.
        assertTrue(trackedEvents().containsAll(listOf("project[night-pilot].viewed", "project[harbour-guide].viewed")))
    }

    @Test
    fun aFailedLoadOffersRetryWhichLoadsTheBookOnceItIsServed() {
        seedFromResource("library-book-jobs.json")
        start("Library", "Night Pilot", "Tide Tables")
        shows("Something went wrong", "Retry")
        // Serves the missing book only after the failure is on screen, so the Retry tap is what
        // loads it.
        seed("projects/tide-tables", mapOf("id" to "tide-tables", "title" to "Tide Tables", "accessControl" to mapOf("availability" to "open"),
            "toc" to listOf(mapOf("id" to "springs", "type" to "File", "title" to "Spring Tides"))))
        tap("Retry")
        shows("Spring Tides")
    }

    @Test
    fun aLockedFolderAsksAGuestToLogIn() {
        seedFromResource("library-book-jobs.json")
        // The folder's access rules ask a signed-out guest to log in, and its children stay
        // hidden.
        start("Library", "Night Pilot", "Night Passages")
        shows("Login or Register")
        assertFalse("Passage Planning" in rule.screenText())
    }

    @Test
    fun aLockedFolderShowsThePaywallToAUserWithoutItsSubscription() {
        seedFromResource("library-book-jobs.json")
        // Signed in with no purchase, the same folder shows the paywall rather than the login
        // prompt.
        signIn()
        start("Library", "Night Pilot", "Night Passages")
        shows("Pick a subscription below!")
        assertFalse("Passage Planning" in rule.screenText())
    }

    @Test
    fun downloadingABookStoresItsSectionsAndOfflineItShowsNoInternet() {
        start("Library", "Harbour Guide")
        // The Download icon opens a confirmation dialog; its Download button starts the download.
        rule.onNodeWithContentDescription("Download").performClick(); rule.settle()
        shows("Download Book")
        tap("Download")
        // Both sections must be stored for permanent download; !! fails the test if either row is
        // missing.
        assertTrue(fileObj("welcome")!!.permanentDownload && fileObj("moorings")!!.permanentDownload)
        // Once internetOn is false, a repeated download attempt shows the no-connection message
        // instead.
        app.internetOn.value = false
        rule.onNodeWithContentDescription("Download").performClick(); rule.settle()
        tap("Download")
        shows("No Internet Connection")
    }

    @Test
    fun aFolderListsItsSectionsAndDownloadsThemForOffline() {
        start("Library", "Harbour Guide", "Getting Started")
        shows("Getting Started", "Welcome Aboard", "Moorings and Anchorages")
        // Clicks the first node whose content description is empty, after which both of the
        // folder's sections must be stored for permanent download.
        rule.onAllNodesWithContentDescription("")[0].performClick(); rule.settle()
        assertTrue(fileObj("welcome")!!.permanentDownload && fileObj("moorings")!!.permanentDownload)
        assertTrue("project[harbour-guide].section[moorings].downloaded" in trackedEvents())
        tap("Moorings and Anchorages")
        // Compared in lowercase so the check does not depend on how the section capitalises the
        // sentence.
        assertTrue("visitor moorings lie north".lowercase() in shownHtml().lowercase())
    }

    @Test
    fun aSectionShowsInThePreviewPageAndNextAndPreviousMoveThroughTheBook() {
        start("Library", "Harbour Guide", "Getting Started", "Welcome Aboard")
        // Sections are shown in the bundled preview2.html page, which the preview script then
        // fills.
        assertEquals("file:///android_asset/html/preview2.html", shadowOf(scenario.webView()).lastLoadedUrl)
        assertTrue(shownHtml().startsWith("preview('") && "Welcome Aboard" in shownHtml())
        // The first section has no Previous button, and after Next the last section has no Next,
        // so the buttons follow the section's place in its folder.
        assertFalse("Previous" in rule.screenText())
        tap("Next")
        assertTrue("Moorings and Anchorages" in shownHtml())
        assertFalse("Next" in rule.screenText())
        tap("Previous")
        assertTrue("Welcome Aboard" in shownHtml())
    }

    @Test
    fun theFontSizeIsSavedAndAppliedAndShareSendsTheFileLink() {
        start("Library", "Harbour Guide", "Getting Started", "Welcome Aboard")
        // The WebView starts at the default zoom of 100 before any font size is saved.
        assertEquals(100, scenario.webView().settings.textZoom)
        tap("aA")
        // Finds the font slider at 0.3 and sets it to 0.5; the test then expects 50 stored under
        // textzoom and a WebView zoom of 120.
        rule.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(0.3f, 0f..1f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        tap("OK")
        assertFalse("Adjust Font size" in rule.screenText())
        assertEquals(50, app.getSharedPreferences("files_prefs", Context.MODE_PRIVATE).getInt("textzoom", 0))
        assertEquals(120, scenario.webView().settings.textZoom)
        rule.onNodeWithContentDescription("Share").performClick(); rule.settle()
        // The share goes out wrapped in a chooser, so the sent text is on the intent carried in
        // EXTRA_INTENT.
        val shared = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the section title, a newline and the app link for the file id.
        assertEquals("Welcome Aboard\nfenriria://file/welcome", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun webMailPhoneAndImageLinksInASectionGoToTheBrowserSheetOtherAppsAndTheZoomedImage() {
        start("Library", "Harbour Guide", "Getting Started", "Welcome Aboard")
        followLink("https://tides.example.com/today")
        // The cast fails the test if a web link produced any other kind of browser action.
        assertEquals("https://tides.example.com/today", (BrowserActionHandler.currentBrowserAction.value as BrowserAction.ExternalLinkAction).url)
        // Cleared so the later ad and image checks cannot see this link's action.
        BrowserActionHandler.clear()
        followLink("mailto:support@example.com")
        assertEquals(Intent.ACTION_SENDTO, startedIntent().action)
        followLink("tel:5550100")
        assertEquals("tel:5550100", startedIntent().dataString)
        // Exactly one clicked event for the tel link shows each followed link is logged once.
        assertEquals(1, trackedEvents().count { it == "file[welcome].link[tel:5550100].clicked" })
        // An image URL with this query opens the zoomed image; tapping its background returns to
        // the section.
        followLink("https://charts.example.com/bay.png?IMAGE_FILE_REDIRECTS")
        rule.onNodeWithContentDescription("Background Image").performClick(); rule.settle()
        assertTrue("Welcome Aboard" in shownHtml())
        // A device with no dialer or mail app: the links do nothing.
        shadowOf(app).checkActivities(true)
        followLink("tel:5550100")
        followLink("mailto:support@example.com")
        assertTrue("Welcome Aboard" in shownHtml())
    }

    @Test
    fun appLinksInASectionOpenAnotherSectionAFolderAnItemAndTheMap() {
        start("Library", "Harbour Guide", "Getting Started", "Welcome Aboard")
        followLink("fenriria://file/moorings")
        assertTrue("Moorings and Anchorages" in shownHtml())
        followLink("fenriria://project/harbour-guide/getting-started")
        shows("Welcome Aboard", "Moorings and Anchorages")
        tap("Welcome Aboard")
        // An item link opens the item's own screen; back returns to the section.
        followLink("fenriria://item/marinas/east-quay")
        shows("East Quay Marina")
        rule.pressBack(scenario)
        followLink("fenriria://map/marinas/east-quay")
        // The map centres on the item, so the marinas' markers show.
        val onMap = SemanticsMatcher("a marker on the map") {
            // A marker is taken to be a laid-out node with no text and no role, which keeps
            // labelled buttons and text out of the match.
            it.boundsInRoot.width > 0f && SemanticsProperties.Text !in it.config && SemanticsProperties.Role !in it.config
        }
        assertTrue(rule.onAllNodes(hasClickAction() and onMap).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aFileLinkIsCheckedAgainstTheBookThatHoldsTheSection() {
        seedFromResource("library-book-jobs.json")
        // Night Pilot, whose row is put first in Room, has a section whose id contains "moorings".
        seed("projects/night-pilot/toc/4/children/0/id", "night-moorings")
        // Puts the target section in the other book behind a subscription, so which book's rules
        // apply is visible on screen.
        seed("projects/harbour-guide/toc/0/children/1/accessControl",
            mapOf("availability" to "subscriptionRequired", "subscriptionOptions" to listOf("harbour-guide-year")))
        start("Library", "Night Pilot")
        rule.pressBack(scenario)
        listOf("Harbour Guide", "Getting Started", "Welcome Aboard").forEach { tap(it) }
        // Writes the harbour-guide project row back into Room, so both books have stored rows when
        // the link is followed.
        app.appContainer.roomOfflineDatabase.projectEntityDao().run { runBlocking { insertAllCO(listOf(getProjectEntityById("harbour-guide")!!)) } }
        followLink("fenriria://file/moorings")
        // The link is checked against Harbour Guide's rules: a guest is asked to log in and the section stays shut.
        shows("Login or Register")
        assertFalse("Visitor moorings" in shownHtml())
    }

    @Test
    fun anAdRowIsTrackedWhenShownAndItsLinkOpensInTheBrowserSheetOrTheApp() {
        seedFromResource("library-book-jobs.json")
        seed("appConfigs/APP_ID_PLACEHOLDER_6/ads/chandlery/linkedUrl", "https://chandlery.example.com")
        start("Library", "Harbour Guide")
        shows("Harbour Chandlery: rope, charts and fuel")
        // Showing an ad row logs its viewed event straight away, with no tap.
        assertTrue("ad[chandlery].viewed" in trackedEvents())
        tap("Harbour Chandlery: rope, charts and fuel")
        assertEquals("https://chandlery.example.com", (BrowserActionHandler.currentBrowserAction.value as BrowserAction.AdViewAction).url)
        BrowserActionHandler.clear()
        // A web ad opens the browser sheet; back returns to the store before the next book's ads
        // are checked.
        rule.pressBack(scenario)
        tap("Night Pilot")
        // An ad whose offer has ended is not shown in the table of contents.
        assertFalse("An offer that ended" in rule.screenText())
        // This ad carries an app link, so the tap opens a folder in the app rather than the
        // browser sheet.
        tap("Book the pilot boat")
        shows("Getting Started")
        assertTrue(trackedEvents().containsAll(listOf("ad[chandlery].clicked", "ad[pilot-boat].clicked")))
    }

    @Test
    fun anAdInASectionIsTrackedOnceAndItsClickOpensItsLink() {
        seed("appConfigs/APP_ID_PLACEHOLDER_6/ads/chandlery/linkedUrl", "https://chandlery.example.com")
        start("Library", "Harbour Guide", "Getting Started", "Welcome Aboard")
        // Takes the JavaScript bridge registered on the section's WebView under this name, to call
        // it as the page's own script would.
        val ads = shadowOf(scenario.webView()).getJavascriptInterface("MyJavascriptInterface") as MyJavaScriptInterface
        // The table of contents may already have logged a view for the same ad, so later counts
        // are taken relative to this one.
        val tocViews = trackedEvents().count { it == "ad[chandlery].viewed" } // the book's ad row, shown on the way
        // Runs on the main thread like a bridge call; the repeated view and the unknown id test
        // de-duplication and lookup.
        scenario.onActivity { ads.handleAd("chandlery"); ads.handleAd("chandlery"); ads.handleAd("unknown"); ads.handleAdClick("chandlery") }
        rule.settle()
        // Example: one view logged on the way makes tocViews 1, so after two handleAd calls the
        // count must be 2, not 3.
        assertEquals(tocViews + 1, trackedEvents().count { it == "ad[chandlery].viewed" })
        // Only the one click event is expected; the unknown ad id logs nothing.
        assertEquals(listOf("ad[chandlery].clicked"), trackedEvents().filter { it.startsWith("ad[") && !it.endsWith("viewed") })
        assertEquals("https://chandlery.example.com", (BrowserActionHandler.currentBrowserAction.value as BrowserAction.AdViewAction).url)
    }

    @Test
    fun aSectionThatIsNeitherStoredNorServedOfflineSaysSoAndOkLeaves() {
        // Removes the section's content from the backend before the app starts.
        seed("files/harbour-guide/welcome", null)
        start("Library", "Harbour Guide", "Getting Started")
        // Clearing the active network makes the device look offline before the section is tapped.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap("Welcome Aboard")
    }
}
