/*
 * Drives the items list, item details, comments, bookmarking, sharing and reporting, and the map
 * with its filter and its suggest-a-location form, all through the running app. open grants
 * location permissions, sets the GPS provider's last known fix, seeds items-map.json and opens a
 * bottom tab; listed distances and the suggest form's starting point derive from that fix. Text
 * taps retry settle up to ten times, because items reach Room and the list in the background.
 * Checks read screen texts, the JavaScript last run in the details WebView, tracked events, the
 * items bookmark store, and formSubmit calls whether queued in Room or already run.
 */
package com.fenriria

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.fenriria.abm.MainActivity
import com.fenriria.services.toHash
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Jobs 20-23: items list, item details, comments, bookmark/share/report, the map, its filter and suggest a location. */
@RunWith(RobolectricTestRunner::class)
class ItemsMapJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Root of the seeded app config; tests write schema overrides beneath it before open.
     */
    private val cfg = "appConfigs/APP_ID_PLACEHOLDER_6"

    /** Also forgets Voyager's screen view-model stores, which outlive a test (a later ItemsScreen would get this one's search). */
    @After
    fun tearDown() = resetStandIns()

    /** Puts the device at [lat], [lng] (West Bay by default), seeds items-map.json, starts the app and opens [tab]. */
    private fun open(tab: String, lat: Double = 50.1402, lng: Double = -5.0903): ActivityScenario<MainActivity> {
        // Both location permissions are granted so the app may read the fix set next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).run {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // This fix is the only location the app gets. The default is West Bay, and the map
            // tests pass their own point.
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = 1 })
        }
        seedFromResource("items-map.json")
        // The scenario is returned so a test can reach the activity's WebView and the intents it
        // starts.
        return launchApp().also { settle(); tap(tab) }
    }

    private fun settle() {
        // Advances the paused main looper by one second, so debounced and delayed work runs before
        // Compose goes idle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.settle()
    }

    /** Taps [node], scrolling it into view first when it sits in a scrolling list. */
    private fun tap(node: SemanticsNodeInteraction) {
        // runCatching because performScrollTo fails for a node that has no scrolling parent; the
        // tap goes ahead either way.
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    /** Taps [text] once it shows (items reach Room and the list in the background). */
    private fun tap(text: String) {
        // Settles up to ten times, one second each, while the text is absent; if it never shows,
        // onNodeWithText fails at the tap.
        repeat(10) { if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) settle() }
        tap(rule.onNodeWithText(text))
    }
    /** Opens an item from the Places list through its search box, so the row shows whatever the list's order. */
    private fun openItem(search: String, name: String) {
        // Replacing the text narrows the list to the item, whatever its sort position.
        rule.onNode(hasSetTextAction()).performTextReplacement(search)
        settle()
        tap(name)
    }

    private fun tapIcon(desc: String) = tap(rule.onNodeWithContentDescription(desc))
    /**
     * The floating buttons share one content description and are told apart by their index in the
     * tree; in these tests, 1 is the filter and 2 is suggest a location.
     */
    private fun fab(index: Int) = tap(rule.onAllNodesWithContentDescription("contentDescription")[index])

    private fun text() = rule.screenText()

    /** Map markers: plain clickable dots, visible on screen. */
    private fun markers() = rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher("on screen") { it.boundsInRoot.width > 0f })

    /** Bodies of the formSubmit calls: queued in Room, or already run by CachedCallWorker. */
    private fun formSubmits(): List<Map<*, *>> = runBlocking { app.appContainer.appDatabase.cachedFunctionCallDao().getAll() }
        .filter { it.functionName == "formSubmit" }.map { it.jsonBody } +
        functionCalls("formSubmit")

    /**
     * Sorts the given texts by their first index on screen and requires the result to equal the
     * given order, and each text must be present. For example, texts found at 5, 2 and 9 sort to
     * second, first, third, so the assertion fails.
     */
    private fun List<String>.assertOrder(vararg texts: String) =
        assertEquals(texts.toList(), texts.sortedBy { t -> indexOf(t).also { assertTrue("$t in $this", it >= 0) } })

    @Test
    fun itemsListGroupsSortsFiltersSearchesAndOpensDetails() {
        open("Places")
        text().run {
            assertTrue("Marinas" in this)
            assertFalse("Old Dock" in this)
            // The default order, before any sort is chosen.
            assertOrder("Moorings · West Bay Moorings", "East Quay Marina", "North Basin Marina")
            // A row shows its place and its distance from the West Bay fix.
            assertTrue("Porthaven · 1.3 Miles away" in this)
        }
        // Sorting by distance from the fix changes the order.
        tapIcon("Sort by distance")
        text().assertOrder("East Quay Marina", "Far Cove", "Moorings · West Bay Moorings")
        // 50mi is a distance filter, and Far Cove must fall outside it.
        tap("50mi")
        assertFalse("Far Cove" in text())
        rule.onNode(hasSetTextAction()).performTextInput("north")
        settle()
        assertTrue("North Basin Marina" in text())
        assertFalse("East Quay Marina" in text())
        tap("North Basin Marina")
        // The details screen shows the item's name as its first text.
        assertEquals("North Basin Marina", text()[0])
    }

    @Test
    fun aCoordinateInTheRowLabelShowsThePositionAndAnItemWithoutOneIsStillListed() {
        // The label template's name and coordinate tokens are filled in for each item.
        seed("$cfg/itemSchemas/marinas/tableCell/mainLabel/text", "__name__ @ __coordinate__")
        // An item with no coordinate at all.
        seed("items/marinas/slipway", mapOf("id" to "slipway", "name" to "Slipway", "status" to "active", "lastUpdated" to 1700000000000))
        open("Places")
        // The coordinate shows in degrees and decimal minutes: 0.1521° × 60 = 9.126', which gives
        // 50°9.126'N.
        assertTrue(text().toString(), text().any { it.startsWith("East Quay Marina @ 50°9.126'N") })
        rule.onNode(hasSetTextAction()).performTextInput("slip")
        settle()
        // The item without a coordinate is still listed, and its label starts with Slipway @.
        assertTrue(text().toString(), text().any { it.startsWith("Slipway @ ") })
    }

    @Test
    fun itemDetailsFillTheSchemaTemplateAndTrackTheView() {
        val scenario = open("Places")
        openItem("East Quay", "East Quay Marina")
        // The details page is filled by JavaScript run in the WebView, so the last script holds
        // the rendered template.
        val script = shadowOf(scenario.webView()).lastEvaluatedJavascript
        listOf("<h2>East Quay Marina</h2>", "50°9.126", "1.3 Miles Away", "VHF 80").forEach { assertTrue(script, it in script) }
        // Opening details records a viewed event keyed by the schema and the record id.
        assertTrue("itemSchema[marinas].record[east-quay].viewed" in trackedEvents())
    }

    @Test
    fun aMatchingVariantGivesTheItemItsOwnCellAndTemplate() {
        val scenario = open("Places")
        openItem("West Bay", "Moorings · West Bay Moorings")
        // The variant's cell gives the row the Moorings prefix, and its template gives the page an
        // h3 heading.
        assertTrue(shadowOf(scenario.webView()).lastEvaluatedJavascript.contains("<h3>Moorings: West Bay Moorings</h3>"))
    }

    @Test
    fun anAccountRequiredSchemaAsksAGuestToLogIn() {
        // Makes the marinas schema require an account while no one is signed in.
        seed("$cfg/itemSchemas/marinas/accessControl", mapOf("availability" to "accountRequired"))
        open("Places")
        openItem("East Quay", "East Quay Marina")
        assertTrue("Login or Register" in text())
        assertFalse("DETAILS" in text())
    }

    @Test
    fun commentsShowLiveOnesOrNoCommentsYetAndAGuestCannotPost() {
        open("Places")
        openItem("East Quay", "East Quay Marina")
        tap("COMMENTS")
        text().run {
            listOf("Ann", "Lovely spot", "Rating", "Holding").forEach { assertTrue(it, it in this) }
            // None of these may show for this item's comments.
            listOf("Hidden one", "Cell Service", "No Comments Yet").forEach { assertFalse(it, it in this) }
        }
        assertTrue("itemSchema[marinas].record[east-quay].comments.viewed" in trackedEvents())
        Espresso.pressBack()
        settle()
        // A fetch that fails (a comment that cannot be read) keeps the comments already stored.
        seed("itemComments/marinas/east-quay/c3", "unreadable")
        // Reopens the item after the unreadable comment is seeded, so its comments are fetched
        // again.
        openItem("East Quay", "East Quay Marina")
        tap("COMMENTS")
        assertTrue("Lovely spot" in text())
        Espresso.pressBack()
        settle()
        openItem("West Bay", "Moorings · West Bay Moorings")
        tap("COMMENTS")
        assertTrue("No Comments Yet" in text())
        tap("Add Comment")
        // A guest gets a login message instead of the form; after Cancel, the form, titled Contact
        // us, has never opened.
        assertTrue("You must be logged in to comment." in text())
        tap("Cancel")
        assertFalse("Contact us" in text())
    }

    @Test
    fun aSignedInUserPostsACommentThroughTheCommentsForm() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123")
        open("Places")
        openItem("North", "North Basin Marina")
        tap("COMMENTS")
        tap("Add Comment")
        assertTrue("Contact us" in text())
        rule.onNodeWithText("Message").performTextInput("Good holding")
        tap("Send")
        // The comments form also requires an email, and the failed send submits nothing.
        assertTrue("Email is required" in text())
        assertTrue(formSubmits().isEmpty())
        tap("OK")
        rule.onNodeWithText("Email").performTextInput("reader@example.com")
        tap("Send")
        // Exactly one submit, queued or already run.
        val sent = formSubmits().single()
        // Comments are submitted through the support form.
        assertEquals("support", sent["formId"])
        assertEquals("Good holding", (sent["fieldValues"] as Map<*, *>)["message"])
        assertTrue("itemSchema[marinas].record[north-basin].comments.added" in trackedEvents())
    }

    @Test
    fun anItemIsBookmarkedSharedAndReported() {
        val scenario = open("Places")
        openItem("North", "North Basin Marina")
        tapIcon("Bookmark")
        // The bookmark is stored in the items store under the item's id and category.
        assertTrue(app.appContainer.itemsBookmarkStore.getBookmarks().any { it.id == "north-basin" && it.category == "marinas" })
        tapIcon("Remove Bookmark")
        assertTrue(app.appContainer.itemsBookmarkStore.getBookmarks().isEmpty())
        // The share button has an empty content description and is the first clickable node that
        // does.
        tap(rule.onAllNodes(hasContentDescription("") and hasClickAction())[0])
        var chooser: Intent? = null
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        // The app starts a chooser, and the send intent sits in its EXTRA_INTENT; that intent's
        // text is the name followed by the item's deep link.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("North Basin Marina\nfenriria://item/marinas/north-basin", send.getStringExtra(Intent.EXTRA_TEXT))
        // The details script carries a link to the support form, and followLink opens it.
        assertTrue(shadowOf(scenario.webView()).lastEvaluatedJavascript.contains("undefined://Form/support"))
        scenario.followLink("undefined://Form/support")
        settle()
        assertTrue("Contact us" in text())
    }

    @Test
    fun theMapShowsActiveItemsAndAMarkersInfoOpensTheDetails() {
        open("Map", 50.1521, -5.0662)
        // Four markers show from this fix.
        assertEquals(4, markers().fetchSemanticsNodes().size)
        // The marker nearest the top of the screen is taken as North Basin, the northernmost item.
        val north = markers().fetchSemanticsNodes().minBy { it.boundsInRoot.top }
        // Matched by node id, because markers have no text.
        tap(rule.onNode(SemanticsMatcher("north") { it.id == north.id }))
        assertTrue("North Basin Marina" in text())
        tap("Tap to view Details")
        assertTrue("DETAILS" in text())
        assertEquals("North Basin Marina", text()[0])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theMapTypeSelectorSwitchesTheMapStyle() {
        val scenario = open("Map")
        fun color(): Int {
            var pixel = 0
            // Draws the decor view into a bitmap and reads the pixel four from the left edge,
            // halfway down.
            scenario.onActivity { a -> a.window.decorView.run { pixel = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }.getPixel(4, height / 2) } }
            return pixel
        }
        // Expected pixel for the default style; the hybrid style below must give a different
        // value.
        assertEquals(0xFFE8E4D8.toInt(), color())
        tapIcon("Map type")
        tapIcon("Hybrid View")
        assertEquals(0xFF4F5F3A.toInt(), color())
    }

    @Test
    fun theFilterHidesAndClearFilterRestoresASchemasMarkers() {
        open("Map", 50.1521, -5.0662)
        // Opens the filter dialog.
        fab(1)
        assertTrue(text().containsAll(listOf("Filter Locations", "Marinas", "Anchorages")))
        assertFalse("Clear Filter" in text())
        // Tapping Marinas hides that schema's markers, and Cancel closes the dialog, leaving one
        // marker of another schema.
        tap("Marinas")
        tap("Cancel")
        assertEquals(1, markers().fetchSemanticsNodes().size)
        fab(1)
        tap("Clear Filter")
        tap("Cancel")
        // Clear Filter brings all four markers back.
        assertEquals(4, markers().fetchSemanticsNodes().size)
    }

    @Test
    fun aSuggestedLocationGoesToFormSubmitWithThePickedPoint() {
        val url = "file:///pins/marina.png"
        // Writes an 8 by 8 PNG into the downloaded-images cache, named by the hash of url, for the
        // schema icon seeded next.
        File(app.cacheDir, "downloadedImages").apply { mkdirs() }.resolve(url.toHash() + ".png").outputStream()
            .use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        seed("$cfg/itemSchemas/marinas/iconImageUrl", url)
        open("Map", 50.1521, -5.0662)
        fab(2)
        assertTrue("Suggest A Location" in text())
        tap("Marinas")
        // The starting point is the device fix, printed with six decimals.
        assertTrue("(50.152100, -5.066200)" in text())
        // Clicks the large map node, found as a clickable node more than 150 high.
        rule.onNode(hasClickAction() and SemanticsMatcher("map") { it.size.height > 150 }).performTouchInput { click(Offset(20f, 20f)) }
        settle()
        // The picker is in the second root. The drag starts in the middle of the area below the
        // top 50 pixels and moves 40 right and 40 up in ten steps of (4, -4).
        rule.onAllNodes(isRoot())[1].performTouchInput {
            val marker = Offset(width / 2f, 50f + (height - 50f) / 2f)
            down(marker); repeat(10) { moveBy(Offset(4f, -4f)) }; up()
        }
        settle()
        tap("Done")
        // The picked point is the one parenthesised text other than the hint.
        val picked = text().single { it.startsWith("(") && it != "(Tap map to change location)" }
        assertFalse(picked == "(50.152100, -5.066200)")
        tap("Submit")
        assertTrue("Name is required" in text())
        tap("OK")
        rule.onNodeWithText("Name").performTextInput("Quay steps")
        tap("Submit")
        val sent = formSubmits().single()["fieldValues"] as Map<*, *>
        assertEquals("Quay steps", sent["name"])
        val (lat, lng) = (sent["coordinate"] as Map<*, *>).let { it["lat"] as Double to it["long"] as Double }
        // The submitted lat and long, formatted like the screen text, must match the picked point.
        assertEquals(picked, "(%.6f, %.6f)".format(lat, lng))
        tap("OK")
        fab(2)
        tap("Marinas")
        // Reopening the form for the same schema keeps the picked point.
        assertTrue(picked in text())
    }
}
