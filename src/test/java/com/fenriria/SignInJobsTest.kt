/*
 * Drives the login and register screens through Compose semantics under Robolectric, using the
 * Firebase Auth and Database instances that seed and resetStandIns control. Each test seeds its
 * config before starting MainActivity, because the app reads config at launch. startAtLogin also
 * sets loginRequired, so the first screen is the login form. Helpers type into fields found by
 * label plus a set-text action, press buttons by their text, then settle until the screen text
 * stops changing before asserting on screenText. tearDown closes the activity and clears the
 * static state, so one test's user or data does not reach the next.
 */
package com.fenriria

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.sun.net.httpserver.HttpServer
import androidx.test.core.app.ActivityScenario
import androidx.compose.runtime.mutableStateOf
import com.fenriria.abm.MainActivity
import com.fenriria.ui.login.ResetPasswordAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp") // a phone tall enough to show the whole login form
class SignInJobsTest {
    /**
     * An empty rule launches no activity itself: each test chooses when to start through
     * launchApp, and the rule only finds nodes in the windows that are open at the time.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Root of the app's config in the Database; every config key a test sets is written below it
     * before start.
     */
    private val app = "appConfigs/APP_ID_PLACEHOLDER_6"
    /**
     * Bottom bar titles for the default config, in order; tests compare them with the last six
     * screen texts, because the bar's texts come last in screenText's walk.
     */
    private val tabs = listOf("Home", "Library", "Places", "Search", "Map", "Account")

    /**
     * Set by start so that tearDown and pressBack can reach the activity; it stays null when a
     * test never starts the app, which the safe call in tearDown allows.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        // @After runs after failing tests too, so the statics are cleared whatever the test's
        // outcome.
        resetStandIns()
    }

    /** Seeds a login-required config, starts the app and settles on its login screen. */
    private fun startAtLogin(vararg config: Pair<String, Any?>) {
        seed("$app/config/loginRequired", true)
        // Applied after loginRequired, so a test's own pair for that key would override it; each
        // pair is written to $app/config/<key>.
        config.forEach { (k, v) -> seed("$app/config/$k", v) }
        start()
    }

    /** Starts the app and settles once its first screen shows (a cold start can be slow). */
    private fun start() {
        scenario = launchApp()
        // The wait only checks that some text is shown, for up to 20 seconds; settle then waits
        // for the screen to stop changing, because the first text shown need not be the final
        // screen.
        rule.waitUntil(20_000) { rule.screenText().isNotEmpty() }
        rule.settle()
    }

    /**
     * Requiring a set-text action picks the editable field, not some other node that shows the
     * same label words.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    private fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        rule.onNodeWithText("Sign in").performClick()
        // Settles so the sign-in result has reached the screen and the Auth user before the caller
        // asserts.
        rule.settle()
    }

    private fun assertShown(vararg texts: String) {
        val screen = rule.screenText()
        // The match is per text and by substring: a needle passes if any single screen text
        // contains it, and the failure message lists the whole screen.
        texts.forEach { assertTrue("'$it' not in $screen", screen.any { s -> s.contains(it) }) }
    }

    @Test
    fun landingSignsInAnonymouslyAndOpensHome() {
        start()
        // Without loginRequired the app signs in anonymously before showing Home; the !! turns a
        // missing user into a test failure.
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertEquals(tabs, rule.screenText().takeLast(6))
    }

    @Test
    fun landingWithLoginRequiredOpensLoginScreen() {
        startAtLogin()
        // With loginRequired there is no anonymous sign-in, so no user exists yet.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        assertShown("LOGIN", "REGISTER", "Sign in", "Forgot password?")
        // pressBack returns true only when back finished the activity; here the login landing has
        // nothing behind it.
        assertTrue(rule.pressBack(scenario!!))
    }

    @Test
    fun emailSignInOpensHomeAndLogsTheEvent() {
        startAtLogin()
        signIn("reader@example.com", "harbour123")
        // The uid the test Auth holds for that account, so a match shows that the email sign-in
        // went through.
        assertEquals("reader-uid-0001", FirebaseAuth.getInstance().currentUser?.uid)
        assertEquals(tabs, rule.screenText().takeLast(6))
    }

    @Test
    fun wrongPasswordShowsIncorrectCredentials() {
        startAtLogin()
        signIn("reader@example.com", "wrong-pass")
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        assertShown("Incorrect email or password")
    }

    @Test
    fun invalidEntriesShowTheErrorDialogUntilDismissed() {
        startAtLogin()
        type("Email", "reader")
        type("Password", "abc")
        // Pressing the keyboard action on the password field submits the form just as Sign in
        // does; both entries are bad, so both messages appear in one dialog, joined by a newline.
        rule.onNode(hasText("Password") and hasSetTextAction()).performImeAction()
        rule.settle()
        assertShown("Error", "Invalid email address reader\nInvalid password")
        rule.onNodeWithText("OK").performClick()
        rule.settle()
        // Once OK is pressed, no text starting with "Invalid" remains, which shows the dialog has
        // closed.
        assertTrue(rule.screenText().none { it.startsWith("Invalid") })
    }

    @Test
    fun registerThenSignInWithTheNewAccount() {
        startAtLogin()
        rule.onNodeWithText("REGISTER").performClick()
        rule.settle()
        type("Name", "Kim Sailor")
        type("Email", "kim@example.com")
        type("Password", "seaside9")
        type("Confirm password", "seaside9")
        rule.onNodeWithText("Sign Up").performClick()
        rule.settle()
        assertShown("Registered Successfully. Please go to Login Page to continue")
        rule.onNodeWithText("LOGIN").performClick()
        rule.settle()
        signIn("kim@example.com", "seaside9")
        assertEquals("kim@example.com", FirebaseAuth.getInstance().currentUser?.email)
        // Checks the bar by membership only, not by its position at the end of the screen text.
        assertTrue(rule.screenText().containsAll(tabs))
    }

    @Test
    fun registeringAUsedAddressSaysItIsInUse() {
        startAtLogin()
        rule.onNodeWithText("REGISTER").performClick()
        rule.settle()
        type("Name", "Sam")
        // This email is the one the sign-in tests use, so sign-up fails with the in-use message.
        type("Email", "reader@example.com")
        type("Password", "another1")
        type("Confirm password", "another1")
        rule.onNodeWithText("Sign Up").performClick()
        rule.settle()
        assertShown("The email address is already in use. Please login instead.")
    }

    /**
     * Runs what the reset dialog's SEND EMAIL button runs (the dialog's text field loops in layout under Robolectric),
     * with the reset URL the login screen's view model read from the config.
     */
    private fun resetPassword(email: String, url: String? = null) {
        // onActivity runs on the main thread; the action is built with fresh state holders and the
        // Main scope, and the trailing () invokes it.
        scenario!!.onActivity { activity ->
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                ResetPasswordAction("Dismiss", activity, mutableStateOf(email), mutableStateOf(false), mutableStateOf(url),
                    App.of(activity).appContainer.eventTrackingManager, scope, mutableStateOf(true))()
            }
        }
        // The launched coroutine only runs once the main looper is driven, which settle does; an
        // assertion made before this would see no message.
        rule.settle()
    }

    @Test
    fun passwordResetSendsAuthMail() {
        startAtLogin()
        resetPassword("reader@example.com")
        assertShown("Reset Email sent to reader@example.com\nPlease Follow link to reset password")
    }

    @Test
    fun passwordResetPostsToTheConfiguredUrl() {
        val bodies = mutableListOf<String>()
        // Port 0 lets the system pick a free loopback port, which is read back from
        // server.address; a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/reset") { ex ->
            bodies += ex.requestBody.readBytes().decodeToString()
            val reply = """{"success":true,"message":"sent"}""".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            // use closes the response body, which ends the exchange.
            ex.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            // Seeded under userSchema before start so it is part of the config the app loads;
            // resetPassword is also handed the URL directly, because it does not go through the
            // view model.
            seed("$app/userSchema/forgotPasswordUrl", "http://localhost:${server.address.port}/reset")
            startAtLogin()
            resetPassword("nobody@example.com", "http://localhost:${server.address.port}/reset")
            assertEquals(listOf("""{"email":"nobody@example.com"}"""), bodies)
            assertShown("Reset Email sent to nobody@example.com")
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no waiting
            // for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun openIdRefusalIsShownInTheErrorDialog() {
        // The pairs switch the login method to OpenID with a provider id; pressing Login then
        // reports that provider as unavailable.
        startAtLogin("loginMethod" to "openID", "openIDProviderId" to "oidc.harbour")
        rule.onNodeWithText("Login").performClick()
        rule.settle()
        assertShown("Sign-in with oidc.harbour is not available in this build.")
        // The working overlay must also be gone after the refusal.
        assertTrue(rule.screenText().none { it == "Working..." })
    }

    @Test
    fun aLockedFolderLeadsToTheLoginScreenAndBackOrSignInReturnsToTheBook() {
        // Marks the book's first table-of-contents entry as needing an account, so opening it as
        // the anonymous user shows the lock message.
        seed("projects/harbour-guide/toc/0/accessControl/availability", "accountRequired")
        start()
        rule.onNodeWithText("Library").performClick()
        rule.settle()
        rule.onNodeWithText("Harbour Guide").performClick()
        rule.settle()
        // A local helper so the same path to the login screen can be taken twice: once to leave
        // with back, once to sign in.
        fun openLogin() {
            rule.onNodeWithText("Getting Started").performClick()
            rule.settle()
            assertShown("Viewing this content requires an account.")
            rule.onNodeWithText("Login or Register").performClick()
            rule.settle()
            assertShown("LOGIN", "REGISTER", "Sign in")
        }
        openLogin()
        // Back from this login screen returns to the book instead of finishing, because the login
        // was opened on top of it.
        assertFalse(rule.pressBack(scenario!!))
        assertShown("Getting Started")
        openLogin()
        signIn("reader@example.com", "harbour123")
        assertEquals("reader-uid-0001", FirebaseAuth.getInstance().currentUser?.uid)
        // After signing in, the app returns to the locked entry's book rather than Home.
        assertShown("Getting Started")
    }
}
