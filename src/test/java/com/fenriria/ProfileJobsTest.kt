/*
 * Drives the Account tab of MainActivity under Robolectric: the profile page and its footer,
 * restoring purchases, live profile sync, edit profile, logout, account deletion and the terms and
 * privacy pages. Each test seeds backend paths, then openProfile optionally signs the sample
 * reader in, launches the app and opens the tab. Assertions read screen text, the page WebView's
 * last script, shared preferences, the profile cache file under cacheDir, started intents and
 * tracked events. The helpers scroll to a row before clicking it, pick the last match inside
 * dialogs and drain the started-intent queue. These let tests reach footer rows and confirm
 * buttons that share their text with the row that opened them.
 */
package com.fenriria

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenriria.abm.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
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
import java.io.File

/** Jobs 24 and 25: the profile page and its footer, profile sync, edit profile, log out, delete account, privacy and terms. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val uid = "reader-uid-0001"
    /**
     * The app config node; tests overwrite or remove its fields to change which footer rows and
     * support paths appear.
     */
    private val config = "appConfigs/APP_ID_PLACEHOLDER_6/config"

    @After
    fun tearDown() = resetStandIns()

    /** Signs the sample reader in (unless [signIn] is false), starts the app and opens the Account tab. */
    private fun openProfile(signIn: Boolean = true): ActivityScenario<MainActivity> {
        // Signing in before launch means the app starts with a current user and shows the
        // signed-in profile.
        if (signIn) FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123")
        val scenario = launchApp()
        rule.settle()
        rule.onNodeWithText("Account").performClick()
        rule.settle()
        return scenario
    }

    private fun tap(text: String) {
        // Footer rows can sit below the fold, so the first scrollable container is scrolled to the
        // text before clicking.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        rule.onAllNodesWithText(text)[0].performClick()
        rule.settle()
    }

    private fun tapInDialog(text: String) {
        // Dialog buttons share text with the row that opened them, so the last match in the tree
        // is clicked; with no match the index is -1 and the lookup fails.
        rule.onAllNodesWithText(text).fetchSemanticsNodes().size.let { rule.onAllNodesWithText(text)[it - 1].performClick() }
        rule.settle()
    }

    /** The script the page's WebView was last given (the HTML goes in through preview('...')). */
    private fun ActivityScenario<MainActivity>.webScript(): String? {
        // Depth-first search from the decor view that returns the first WebView met, or null when
        // the page has none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var script: String? = null
        // onActivity runs its block before returning, so script is set by the time it is read.
        onActivity { a -> script = find(a.window.decorView)?.let { shadowOf(it).lastEvaluatedJavascript } }
        return script
    }

    /** The last activity the app asked to start. */
    private fun ActivityScenario<MainActivity>.startedIntent(): Intent? {
        var intent: Intent? = null
        // Drains every queued start and keeps the last one that is not a permission request, so
        // each call consumes the whole queue.
        onActivity { a -> intent = generateSequence { shadowOf(a as Activity).nextStartedActivity }.lastOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS } }
        return intent
    }

    /**
     * Reads the cached purchased-product list; null means the key was never written or was
     * cleared.
     */
    private fun purchasesPref() = app.getSharedPreferences("default", 0).getString("key_user_purchased_products", null)

    /** Asserts the old activity finished after asking for a fresh MainActivity (the app's restart). */
    private fun ActivityScenario<MainActivity>.assertRestarted() {
        var finishing = false
        // A finishing old activity together with a new MainActivity start is how the app's restart
        // shows up here.
        onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
        assertEquals(MainActivity::class.java.name, startedIntent()?.component?.className)
    }

    /**
     * Stores one purchase with a far-future expiry under a fixed key, so restore has something to
     * list.
     */
    private fun seedPurchase() = seed("users/$uid/subscriptions/p1", mapOf("productIdentifier" to "harbour_guide_year",
        "purchaseDate" to 1700000000000L, "expirationDate" to 4102444800000L))

    @Test
    fun profileShowsTheUsersFieldsPurchasesAndFooterAndRestoresPurchases() {
        seedPurchase()
        openProfile()
        val text = rule.screenText()
        // Each label's own text is the failure message, naming exactly which field is missing.
        listOf("Profile", "Edit", uid, "Sam Reader", "reader@example.com", "Phone", "555-0100").forEach { assertTrue(it, it in text) }
        tap("restore")
        val purchases = rule.screenText()
        // The seeded purchase is listed with its expiry, together with the no-subscriptions
        // message.
        listOf("Harbour Guide, one year", "Expires: 01-Jan-2100", "No subscriptions found.").forEach { assertTrue(it, it in purchases) }
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Version: 3.5.42(283)"))
        val footer = rule.screenText()
        listOf("Support", "Terms of Service", "Privacy Policy", "Share App", "Bookmarks", "Stored Content", "Logout",
            "Version: 3.5.42(283)").forEach { assertTrue(it, it in footer) }
        // A signed-in user gets no Login row in the footer.
        assertFalse("Login" in footer)
        assertTrue("app.view[account].viewed" in trackedEvents())
    }

    @Test
    fun footerRowsOpenSupportBookmarksStoredContentAndShare() {
        val scenario = openProfile()
        tap("Support")
        assertTrue(rule.screenText().containsAll(listOf("Contact us", "Message")))
        rule.pressBack(scenario)
        tap("Bookmarks")
        assertTrue(rule.screenText().containsAll(listOf("Bookmarks", "Clear All")))
        rule.pressBack(scenario)
        tap("Stored Content")
        assertTrue("Downloaded Content" in rule.screenText())
        rule.pressBack(scenario)
        tap("Share App")
        // Share App goes out as a chooser whose inner intent holds the share text.
        val chooser = scenario.startedIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Try the Harbour Guide app!\nhttps://play.google.com/store/apps/details?id=com.fenriria.abm"))
    }

    @Test
    fun withoutASupportFormOrLegalTextsSupportSendsAMailAndTheLegalRowsAreHidden() {
        // The support form id and terms are seeded as empty and privacy is removed; together these
        // send Support to mail and hide both legal rows.
        seed("$config/supportFormId", "")
        seed("$config/termsOfService", "")
        seed("$config/privacyPolicy", null)
        val scenario = openProfile()
        tap("Support")
        // A missing mail intent fails with the screen text, which shows where the tap ended up.
        val mail = scenario.startedIntent() ?: error(rule.screenText().toString())
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The address sits in the mailto URI's scheme-specific part.
        assertEquals("support@example.com", mail.data?.schemeSpecificPart)
        // With no mail app on the device the tap says so instead of crashing.
        shadowOf(app).checkActivities(true)
        tap("Support")
        assertTrue("No email app found" in rule.screenText())
        val text = rule.screenText()
        assertFalse("Terms of Service" in text || "Privacy Policy" in text)
    }

    @Test
    fun anAnonymousUserGetsTheLoginRowInsteadOfFieldsEditAndLogout() {
        openProfile(signIn = false)
        tap("Login")
        val text = rule.screenText()
        assertTrue(text.containsAll(listOf("LOGIN", "REGISTER", "Sign in")))
        // Signed out, the page has none of the signed-in controls.
        assertFalse("Edit" in text || "Logout" in text || "restore" in text)
    }

    @Test
    fun termsAndPrivacyShowTheConfigsHtmlWithLinksMade() {
        seed("$config/privacyPolicy", "<p>Read www.example.com/privacy for more.</p>")
        val scenario = openProfile()
        tap("Terms of Service")
        assertTrue("Terms of Service" in rule.screenText())
        // Terms come from the seeded config and reach the WebView unchanged through preview.
        assertEquals("preview('<h2>Terms</h2><p>Use this sample app as you wish.</p>')", scenario.webScript())
        rule.pressBack(scenario)
        tap("Privacy Policy")
        assertTrue("Privacy Policy" in rule.screenText())
        val script = scenario.webScript()!!
        // The bare www address in the privacy text is turned into an https anchor.
        assertTrue(script, script.contains("<a href=\"https://www.example.com/privacy\">www.example.com/privacy</a>"))
    }

    @Test
    fun changesToTheUsersNodeReachThePageThePrefsAndTheProfileCacheUntilTheAppCloses() {
        val scenario = openProfile()
        // A change to the user's backend node should reach the open page, the userProfile
        // preference and the cached JSON file.
        seed("users/$uid/phone", "555-0199")
        rule.settle()
        assertTrue("555-0199" in rule.screenText())
        assertTrue(app.getSharedPreferences("userProfile", 0).getString("userProfile", "")!!.contains("\"phone\":\"555-0199\""))
        assertTrue(File(app.cacheDir, "profile/$uid.json").readText().contains("\"phone\":\"555-0199\""))
        // After the activity closes, a further change must not be written to the preferences.
        scenario.close()
        seed("users/$uid/phone", "555-0100")
        // Idling the main looper runs any queued listener callbacks before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.getSharedPreferences("userProfile", 0).getString("userProfile", "")!!.contains("555-0100"))
    }

    @Test
    fun editProfileSavesTextAndOptionFieldsThroughUserUpdateAppAndPops() {
        // Adds a boolean profile field with Yes and No options at position 3.
        seed("appConfigs/APP_ID_PLACEHOLDER_6/forms/app-user-profile/fields/3", mapOf("id" to "newsletter", "name" to "Newsletter",
            "type" to "boolean", "position" to 3, "valueOptions" to listOf(mapOf("label" to "Yes", "value" to true), mapOf("label" to "No", "value" to false))))
        openProfile()
        rule.onNodeWithText("Edit").performClick()
        rule.settle()
        rule.onNodeWithText("555-0100").performTextReplacement("555-0142")
        // Clicks the first radio button, which the later "Yes" check expects to be selected.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
        rule.onNodeWithText("Save").performClick()
        rule.settle()
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Yes"))
        val user = FirebaseDatabase.getInstance().readValue("users/$uid") as Map<*, *>
        assertEquals("555-0142", user["phone"])
        // The boolean option is stored as the string "true".
        assertEquals("true", user["newsletter"])
        assertTrue(rule.screenText().containsAll(listOf("Profile", "555-0142", "Newsletter", "Yes")))
        assertTrue("user.updated" in trackedEvents())
    }

    @Test
    fun savingWithAnEmptyFieldLeavesItOutInsteadOfCrashing() {
        // Removes the phone so its field is empty when the profile is saved.
        seed("users/$uid/phone", null)
        openProfile()
        rule.onNodeWithText("Edit").performClick()
        rule.settle()
        rule.onNodeWithText("Save").performClick()
        rule.settle()
        // Back on the profile page after saving, and the empty field is left out of the stored
        // user.
        assertTrue("Edit" in rule.screenText())
        assertFalse((FirebaseDatabase.getInstance().readValue("users/$uid") as Map<*, *>).containsKey("phone"))
    }

    @Test
    fun aRefusedUpdateShowsTheServersErrorAndStaysOnTheEditScreen() {
        openProfile()
        rule.onNodeWithText("Edit").performClick()
        rule.settle()
        // Signing out while on the edit screen makes the save fail, so the server's error is shown
        // and the screen stays.
        FirebaseAuth.getInstance().signOut()
        rule.onNodeWithText("Save").performClick()
        rule.settle()
        assertTrue(rule.screenText().toString(), rule.screenText().containsAll(listOf("Not signed in", "Edit Profile")))
    }

    @Test
    fun logoutAsksFirstThenSignsOutClearsTheProfileCacheAndPurchasesAndRestarts() {
        seedPurchase()
        val scenario = openProfile()
        assertTrue(File(app.cacheDir, "profile/$uid.json").exists())
        assertTrue(purchasesPref()!!.contains("harbour_guide_year"))
        tap("Logout")
        assertTrue("Are you sure you want to logout?" in rule.screenText())
        // Cancel closes the dialog and leaves the user signed in.
        tapInDialog("Cancel")
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
        tap("Logout")
        tapInDialog("Logout")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout removes the whole profile cache directory, not only this user's file.
        assertFalse(File(app.cacheDir, "profile").exists())
        assertNull(purchasesPref())
        assertTrue("user.logout" in trackedEvents())
        scenario.assertRestarted()
    }

    @Test
    fun deleteAccountRemovesTheAccountAndRestarts() {
        val scenario = openProfile()
        rule.onNodeWithText("Edit").performClick()
        rule.settle()
        tap("Delete Account")
        assertTrue(rule.screenText().any { it.startsWith("Are you sure you want to delete your account?") })
        tapInDialog("Delete Account")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The old credentials no longer sign in once the account is deleted.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123").isSuccessful)
        assertFalse(File(app.cacheDir, "profile").exists())
        assertTrue("user.deleteAccount" in trackedEvents())
        scenario.assertRestarted()
    }
}
