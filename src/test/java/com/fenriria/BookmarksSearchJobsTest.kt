/*
 * Drives the whole app under Robolectric to check bookmarks of book sections and of map items, the
 * stored-content list, and search. Each test calls start to launch MainActivity. It then walks the
 * UI with tab, tap, footerRow, tapIcon and search, and each of these ends in settle, so
 * main-looper work and recomposition finish before the next lookup. Assertions read the screen's
 * texts through screenText, and some read Room DAOs or shared preferences directly. tearDown
 * closes the activity and empties the Room databases, every shared-preferences file and Voyager's
 * lifecycle stores, so a test does not see another test's bookmarks or view models.
 */
package com.fenriria

import android.content.Context
import java.io.File
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelStoreOwner
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleStore
import com.fenriria.abm.MainActivity
import com.fenriria.database.models.FileObj
import com.fenriria.offline.ContentModelEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BookmarksSearchJobsTest {
    /**
     * The empty rule launches no activity itself; start launches MainActivity through launchApp,
     * and the rule then finds that composition.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Read on each use, because Robolectric builds a fresh application for every test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    /**
     * Kept so tearDown can close the activity; it stays null in a test that never calls start.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        // The activity is closed before the stores it reads are emptied beneath it.
        scenario?.close()
        // Room's databases and the preferences are held in statics that outlive a test in this sandbox: empty them.
        runBlocking(Dispatchers.IO) {
            // Runs on the IO dispatcher because Room refuses clearAllTables on the main thread.
            listOf(app.dbHelper, app.appContainer.appDatabase, app.appContainer.noSQLOfflineDatabase).forEach { it.clearAllTables() }
        }
        // Clears every file under shared_prefs by its name without the .xml suffix. list() returns
        // null when the folder does not exist, and then nothing is cleared. commit writes
        // synchronously, so the files are empty before the next test starts.
        File(app.dataDir, "shared_prefs").list()?.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit() }
        // So does Voyager's store of each screen key's lifecycle owner, with view models bound to this test's App.
        listOf("owners", "newOwners").forEach { name ->
            val owners = ScreenLifecycleStore::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>
            // A value in these maps is either an owner or a map of owners, and both shapes are
            // flattened. Each ViewModelStoreOwner then has its store cleared, which calls
            // onCleared on its view models.
            owners.values.flatMap { (it as? Map<*, *>)?.values ?: listOf(it) }.forEach { (it as? ViewModelStoreOwner)?.viewModelStore?.clear() }
            // The entries are dropped too, so the next test builds fresh owners for the same
            // screen keys.
            owners.clear()
        }
        resetStandIns()
    }

    /**
     * Launches the app and lets startup work finish before the first lookup.
     */
    private fun start() {
        scenario = launchApp()
        settle()
    }

    /** Also lets delayed main-thread work run (the search debounce): Robolectric's clock moves only when told. */
    private fun settle() {
        // Advances the paused main looper by one second, running posted and delayed tasks that
        // fall due in that time, and only then waits for Compose to go idle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.settle()
    }

    private fun tap(text: String) {
        // onFirst takes the earliest match in the tree, so a text shown in several places taps its
        // first occurrence.
        rule.onAllNodesWithText(text).onFirst().performClick()
        settle()
    }

    /** A bottom-bar tab: the tabs are the last texts on the screen. */
    private fun tab(title: String) {
        // onLast is used because a tab title can also appear earlier on the page, for example the
        // Search or Account screen's own heading.
        rule.onAllNodesWithText(title).onLast().performClick()
        settle()
    }

    /** A footer row of the profile page, below the fold. */
    private fun footerRow(text: String) {
        // The first scrollable node is taken as the profile list; scrolling brings the row into
        // the tree before tap looks it up by its text.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        tap(text)
    }

    private fun tapIcon(description: String) {
        // Fails with the screen's texts in the message, which a bare click on a missing node would
        // not show.
        assertTrue("$description not in ${rule.screenText()}", rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty())
        rule.onAllNodes(hasContentDescription(description)).onFirst().performClick()
        settle()
    }

    private fun search(text: String) {
        // Clearing first makes each call a fresh query instead of appending to the previous term.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        settle()
    }

    /** Search tab → a section of the book → its reading screen. */
    private fun openSection(term: String, title: String) {
        tab("Search")
        search(term)
        tap(title)
    }

    /**
     * Builds a row of the legacy content table from an id, a title and a string lastUpdated. The
     * title goes both into the HTML body and into the title field, and the remaining values are
     * the same for every row.
     */
    private fun legacyRow(id: String, title: String, lastUpdated: String) =
        ContentModelEntity(id, "<p>$title</p>", "", "", lastUpdated, true, true, "", title, "", "File")

    @Test
    fun bookmarkingASectionListsItUnderItsBookAndItsRowOpensIt() {
        start()
        // Search is the way in because the bookmark icon sits on the section's reading screen.
        openSection("welcome", "Welcome Aboard")
        tapIcon("bookmark")
        tab("Account")
        footerRow("Bookmarks")
        val text = rule.screenText()
        // The list groups the section under its book, so both the book's title and the section's
        // title show.
        assertTrue(text.toString(), text.containsAll(listOf("Bookmarks", "Harbour Guide", "Welcome Aboard")))
        // The row's second line is the bookmark date, which the list is also sorted by.
        assertTrue(text.toString(), text.any { Regex("""\d\d-\w{3}-\d{4} at \d\d:\d\d""").containsMatchIn(it) })
        // The text aA is checked only as the sign that the reading screen opened, here and in the
        // later tests.
        tap("Welcome Aboard")
        assertTrue(rule.screenText().contains("aA"))
    }

    @Test
    fun bookmarksShowItemsUnderTheirSchemaAndClearAllKeepsDownloadedSections() {
        start()
        openSection("welcome", "Welcome Aboard")
        tapIcon("bookmark")
        tab("Places")
        tap("East Quay Marina")
        // Items use an icon described "Bookmark" with a capital B, while the section's icon is
        // "bookmark" in lower case.
        tapIcon("Bookmark")
        // Once tapped, the item's icon is described "Remove Bookmark", which proves the item is
        // now marked.
        assertTrue(rule.screenText().toString(), rule.onAllNodes(hasContentDescription("Remove Bookmark")).fetchSemanticsNodes().isNotEmpty())
        tab("Account")
        footerRow("Bookmarks")
        assertTrue(rule.screenText().containsAll(listOf("Harbour Guide", "Welcome Aboard", "Marinas", "East Quay Marina")))
        tap("Clear All")
        // Clear All asks for confirmation; tapping Clear carries it out.
        tap("Clear")
        val text = rule.screenText()
        assertFalse(text.toString(), text.any { it in listOf("Welcome Aboard", "East Quay Marina", "Marinas") })
        // Clearing removes the bookmarkedItems key entirely instead of storing an empty value.
        assertTrue(app.getSharedPreferences("itemsBookmarks", Context.MODE_PRIVATE).getString("bookmarkedItems", null) == null)
        // Clearing bookmarks un-marks the section; its downloaded copy stays.
        tap("Back")
        // Stored Content then shows whether the downloaded copy survived the clear.
        footerRow("Stored Content")
        assertTrue(rule.screenText().contains("Welcome Aboard"))
    }

    @Test
    fun bookmarksOfABookShowOnlyThatBooksSectionsAndNoItems() {
        start()
        openSection("welcome", "Welcome Aboard")
        tapIcon("bookmark")
        tab("Places")
        tap("East Quay Marina")
        tapIcon("Bookmark")
        tab("Library")
        tap("Harbour Guide")
        // The book's own bookmarks view is reached through its icon, and the item bookmarked
        // earlier must not appear in it.
        tapIcon("Bookmarked Content")
        val text = rule.screenText()
        assertTrue(text.toString(), text.contains("Welcome Aboard"))
        assertFalse(text.toString(), text.contains("East Quay Marina"))
    }

    @Test
    fun tappingTheBookmarkAgainRemovesItFromBookmarks() {
        start()
        openSection("welcome", "Welcome Aboard")
        tapIcon("bookmark")
        // The second tap toggles the bookmark off again.
        tapIcon("bookmark")
        tab("Account")
        footerRow("Bookmarks")
        assertFalse(rule.screenText().contains("Welcome Aboard"))
    }

    @Test
    fun storedContentListsOpenedSectionsAndDeleteAllEmptiesIt() {
        start()
        // Only opening the section is needed to store it; no bookmark is made in this test.
        openSection("moorings", "Moorings and Anchorages")
        tab("Account")
        footerRow("Stored Content")
        assertTrue(rule.screenText().toString(), rule.screenText().containsAll(listOf("Downloaded Content", "Harbour Guide", "Moorings and Anchorages")))
        tap("Moorings and Anchorages")
        assertTrue(rule.screenText().contains("aA"))
        // Back from the reading screen returns to the stored list, where Clear All is.
        tapIcon("Back")
        tap("Clear All")
        tap("Delete All")
        assertFalse(rule.screenText().contains("Moorings and Anchorages"))
    }

    @Test
    fun deleteAllOfStoredContentKeepsTheBookmarks() {
        start()
        openSection("welcome", "Welcome Aboard")
        tapIcon("bookmark")
        tab("Account")
        footerRow("Stored Content")
        tap("Clear All")
        tap("Delete All")
        // Back leaves the stored list for the profile page, whose footer holds the Bookmarks row.
        tap("Back")
        footerRow("Bookmarks")
        assertTrue(rule.screenText().toString(), rule.screenText().contains("Welcome Aboard"))
    }

    @Test
    fun readingPastTheCacheLimitKeepsABookmarkedSection() {
        runBlocking {
            // The bookmarked row welcome has the smallest lastUpdated, 1, and rows old-2 to
            // old-100 add 99 more, 100 in all. Opening one more section makes 101, and the
            // bookmarked row is then the oldest by lastUpdated.
            app.dbHelper.fileObjDao().insertFileObj(FileObj("welcome", "Welcome Aboard", lastUpdated = 1, bookmarked = true, bookmarkedDate = 1))
            (2..100).forEach { app.dbHelper.fileObjDao().insertFileObj(FileObj("old-$it", "Old $it", lastUpdated = it.toLong())) }
        }
        start()
        openSection("moorings", "Moorings and Anchorages")
        // The row must still exist and must still be marked bookmarked.
        assertTrue(runBlocking { app.dbHelper.fileObjDao().getFileObj("welcome") }?.bookmarked == true)
    }

    @Test
    fun searchListsMatchingSectionsAndItemsUnderHeadersAndOpensASection() {
        start()
        tab("Search")
        // Two letters is the shortest query that lists anything. mo matches sections and items
        // alike, and each result shows under its book or schema header.
        search("mo")
        val text = rule.screenText()
        assertTrue(text.toString(), text.containsAll(listOf("Harbour Guide", "Moorings and Anchorages", "Marinas", "West Bay Moorings")))
        // Neither of these titles contains mo, so both must be filtered out.
        assertFalse(text.toString(), text.contains("Welcome Aboard") || text.contains("East Quay Marina"))
        tap("Moorings and Anchorages")
        assertTrue(rule.screenText().contains("aA"))
    }

    @Test
    fun anItemRowThatANewSearchHandsAnotherItemTakesThatItemsTapAction() {
        // West Bay's item is given a map tap action, so its row opens differently from other
        // items.
        seed("items/marinas/west-bay/list_view_tap_action", "map")
        start()
        tab("Search")
        search("west")
        // Replacing the term while results are on screen lets East Quay's row take the slot West
        // Bay's row had, and that row must not keep West Bay's tap action.
        rule.onNode(hasSetTextAction()).performTextReplacement("east")
        settle()
        tap("East Quay Marina")
        // DETAILS is taken as the mark of the item details page.
        assertTrue(rule.screenText().toString(), "DETAILS" in rule.screenText())
    }

    @Test
    fun searchNeedsTwoCharactersAndMatchesSectionTags() {
        start()
        tab("Search")
        // A single character must list nothing, even though m appears in both titles.
        search("m")
        assertFalse(rule.screenText().any { it == "Moorings and Anchorages" || it == "West Bay Moorings" })
        // berth is in neither title, so a match here can only come from the section's tags.
        search("berth")
        val text = rule.screenText()
        assertTrue(text.toString(), text.contains("Moorings and Anchorages"))
        assertFalse(text.toString(), text.contains("Welcome Aboard"))
    }

    @Test
    fun searchOpensThePaywallForASectionOfAnUnpaidSubscription() {
        // Listing moorings among the yearly subscription's sections makes it paid content. No
        // purchase is seeded, so opening the section must show the paywall text.
        seed("projects/harbour-guide/subscriptionsMetadata/harbour-guide-year/sections", listOf("moorings"))
        start()
        openSection("moorings", "Moorings and Anchorages")
        assertTrue(rule.screenText().toString(), rule.screenText().contains("Pick a subscription below!"))
    }

    @Test
    fun openingTheLibraryTogglesAStoredLegacyContentInAndRefreshesIt() {
        // The stored legacy row has lastUpdated 1, and the seeded node for the same id has
        // lastUpdated 2 and a new title.
        runBlocking { app.dbHelper.contentDao().insertCO(legacyRow("tides", "Old tides", "1")) }
        seed("content/tides", mapOf("id" to "tides", "title" to "Tide Tables", "lastUpdated" to "2", "body" to "<p>Spring tides</p>"))
        start()
        tab("Library")
        val rows = runBlocking { app.dbHelper.contentDao().getContentList() }
        // Opening the Library must add the id to the bookmark-book id set; the rows are printed
        // only when this check fails.
        assertTrue("$rows", app.sharedPreferences.getStringSet(KEY_BOOKMARK_BOOK_IDS, emptySet())!!.contains("tides"))
        // The stored title changes from Old tides to the seeded node's title.
        assertEquals("Tide Tables", runBlocking { app.dbHelper.contentDao().getContentModel("tides") }?.title)
    }

    @Test
    fun legacyRefreshPassesAContentWithNoNodeAndRefreshesTheNext() {
        runBlocking {
            app.dbHelper.contentDao().insertCO(legacyRow("gone", "Gone", "1"))
            app.dbHelper.contentDao().insertCO(legacyRow("tides", "Old tides", "1"))
        }
        // Only tides has a seeded node; gone has none.
        seed("content/tides", mapOf("id" to "tides", "title" to "Tide Tables", "lastUpdated" to "2"))
        start()
        // Runs the refresh off the main thread, so settle can drive any main-thread work the
        // refresh waits on.
        val refresh = GlobalScope.async(Dispatchers.IO) { app.updateBookmarkBookContent(linkedSetOf("gone", "tides")) }
        settle()
        // The refresh must have finished, so the id without a node did not stall the loop before
        // tides.
        assertTrue(refresh.isCompleted)
        assertEquals("Tide Tables", runBlocking { app.dbHelper.contentDao().getContentModel("tides") }?.title)
        // The row whose node is missing keeps its stored title.
        assertEquals("Gone", runBlocking { app.dbHelper.contentDao().getContentModel("gone") }?.title)
    }
}
