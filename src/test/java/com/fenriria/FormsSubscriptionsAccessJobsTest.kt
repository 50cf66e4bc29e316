/*
 * Tests a book's form rows, paid subscription rows, and rows gated by account or profile, all
 * through the running app. openBook seeds forms-subscriptions-access.json plus each test's own
 * nodes, signs the reader in or not, and opens Harbour Guide from the Library. Purchases go
 * through Store, a BillingClient subclass that a test sets on App. Purchase results are fed back
 * by calling the listener App gave its own billing client, which must be found by reflection
 * before that client is replaced. Checks read screen texts, the function calls queued in Room, and
 * the reader's subscriptions node in the database.
 */
package com.fenriria

import android.app.Activity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.android.billingclient.api.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormsSubscriptionsAccessJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = resetStandIns()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * The signed-in reader's id: seeded paths are built from it, and form and purchase bodies are
     * checked against it.
     */
    private val uid = "reader-uid-0001"
    /**
     * One day in milliseconds, used to set expiry dates one day either side of now.
     */
    private val day = 86_400_000L

    /** Seeds the book's rows and [extra] nodes, signs the reader in (or not) and opens Harbour Guide from the Library. */
    private fun openBook(signedIn: Boolean = true, vararg extra: Pair<String, Any?>) {
        // Data is seeded before launchApp, so it is already in place when the app starts reading.
        seedFromResource("forms-subscriptions-access.json")
        extra.forEach { (k, v) -> seed(k, v) }
        // With signedIn false this is skipped, and the reader stays anonymous.
        if (signedIn) FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "harbour123")
        launchApp()
        rule.settle()
        tap("Library")
        tap("Harbour Guide")
    }

    private fun tap(text: String) {
        // onNodeWithText needs exactly one match, so the click fails when the text is missing or
        // shown more than once.
        rule.onNodeWithText(text).performClick()
        rule.settle()
    }

    private fun assertShown(vararg texts: String) {
        val screen = rule.screenText()
        // in compares whole texts, so a longer text that merely contains the expected one does not
        // count.
        texts.forEach { assertTrue("'$it' not in $screen", it in screen) }
    }

    /**
     * Builds a stored subscription record for the members section, with purchaseDate set 365 days
     * before expires. For example, expires of now plus one day gives a purchaseDate of now minus
     * 364 days.
     */
    private fun purchase(productId: String, expires: Long) =
        mapOf("id" to "harbour-guide-year", "projectId" to "harbour-guide", "sectionId" to "members", "productIdentifier" to productId,
            "purchaseDate" to expires - 365 * day, "expirationDate" to expires)

    /** Test-only Play Store: the yearly plan in its catalogue, the reader's [owned] purchases; it charges nothing itself. */
    private class Store(val owned: List<Purchase> = emptyList()) : BillingClient() {
        // Every billing flow the app starts is recorded here, so a test can count them.
        val launched = mutableListOf<BillingFlowParams>()
        val ok: BillingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // ProductDetails has no public constructor, so its String constructor is opened by
        // reflection and given the product's JSON. The productId is the same one boughtPlan and
        // the subscription checks use.
        val plan: ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(
            """{"productId":"harbour_guide_year","type":"subs","title":"Harbour Guide","name":"Harbour Guide","description":"One year",
            "subscriptionOfferDetails":[{"basePlanId":"yearly","offerIdToken":"offer-1","offerTags":[],"pricingPhases":[{"billingPeriod":"P1Y",
            "formattedPrice":"$4.99","priceAmountMicros":4990000,"priceCurrencyCode":"USD","recurrenceMode":1,"billingCycleCount":0}]}]}""")

        // Listeners are answered synchronously on the calling thread, so the app sees the plan
        // without a looper step.
        override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = l.onProductDetailsResponse(ok, listOf(plan))
        override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(ok, owned)
        // Returns OK without showing any purchase UI; the test itself sends the purchase result
        // through the app's listener.
        override fun launchBillingFlow(a: Activity, p: BillingFlowParams) = ok.also { launched += p }
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = l.onAcknowledgePurchaseResponse(ok)
        // startConnection below never calls back, so connection state comes only from these two
        // methods.
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun isReady() = true
        override fun isFeatureSupported(f: String) = ok
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = ok
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = ok
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
        // Each remaining method either returns OK or ignores the call, and none of them calls its
        // listener.
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) {}
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) {}
        override fun endConnection() {}
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) {}
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) {}
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) {}
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchaseHistoryAsync(s: String, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchasesAsync(s: String, l: PurchasesResponseListener) {}
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
        override fun startConnection(l: BillingClientStateListener) {}
    }

    /** A purchase of the yearly plan made now by the reader, as Play Billing reports it. */
    private fun boughtPlan() = Purchase("""{"orderId":"GPA.1","packageName":"com.fenriria.abm","productId":"harbour_guide_year",
        "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"token-1","obfuscatedAccountId":"$uid","acknowledged":false}""", "sig")

    /** The listener App gave its Play Billing client, through which a purchase's result comes back. */
    private fun appPurchaseListener(): PurchasesUpdatedListener {
        // Looks through each field of App's billing client whose type comes from the billing
        // library, then through each such object's fields for a PurchasesUpdatedListener, and
        // returns the first one found. first throws when there is none. The lookup must run before
        // a test replaces app.billingClient.
        val client = app.billingClient
        return client.javaClass.declaredFields.filter { it.type.name.startsWith("com.android.billingclient") }
            .mapNotNull { it.isAccessible = true; it.get(client) }
            .flatMap { o -> o.javaClass.declaredFields.filter { it.type == PurchasesUpdatedListener::class.java }.map { it.isAccessible = true; it.get(o) } }
            .filterIsInstance<PurchasesUpdatedListener>().first()
    }

    /**
     * Keeps each stored record's productIdentifier; a missing node, or one that is not a list,
     * gives an empty list.
     */
    private fun subscriptionsOnServer() = (FirebaseDatabase.getInstance().readValue("users/$uid/subscriptions") as? List<*>).orEmpty()
        .map { (it as Map<*, *>)["productIdentifier"] }

    @Test
    fun submitAFormQueuesFormSubmitAndShowsTheSuccessDialog() {
        openBook()
        tap("Report a problem")
        // The form opens with the signed-in reader's email and the row's section name already
        // filled in.
        assertShown("reader@example.com", "Row Report a problem")
        rule.onNode(hasText("Message") and hasSetTextAction()).performTextInput("Buoy 4 is adrift")
        tap("Send")
        assertShown("Thank you", "Your report was sent.")
        // single fails unless exactly one call was queued.
        val queued = runBlocking { app.appContainer.appDatabase.cachedFunctionCallDao().getAll() }.single()
        assertEquals("formSubmit", queued.functionName)
        assertEquals(uid, queued.jsonBody["uid"])
        // kind comes through as an empty string because the test left that field untouched.
        assertEquals(mapOf("email" to "reader@example.com", "section" to "Row Report a problem", "message" to "Buoy 4 is adrift", "kind" to ""), queued.jsonBody["values"])
    }

    @Test
    fun aRequiredFieldLeftEmptyShowsTheErrorDialogAndSendsNothing() {
        openBook()
        tap("Report a problem")
        tap("Send")
        assertShown("Error", "Message is required")
        // Nothing is pending after the failed send.
        assertEquals(emptyList<String>(), pendingCalls())
        tap("OK")
        // OK closes only the error dialog; the form stays open with its fields.
        assertShown("Report a problem", "Send", "Message")
    }

    @Test
    fun subscriptionRowShowsThePaywallAndABoughtPlanIsSyncedAndOpensIt() {
        // Taken before Store replaces the client, because the listener lives inside the original
        // client.
        val listener = appPurchaseListener()
        val store = Store().also { app.billingClient = it }
        openBook()
        tap("Members Area")
        assertShown("Harbour Guide", "Pick a subscription below!", "Harbour Guide, one year", "All guides, updated through the season.")
        // substring matches a button whose text holds more than these words.
        rule.onNodeWithText("Subscribe Now", substring = true).performClick()
        assertEquals(1, store.launched.size)
        // Nothing is written to the server before the purchase result arrives.
        assertEquals(emptyList<Any>(), subscriptionsOnServer())
        val bought = boughtPlan()
        // Plays back Play Billing's callback for a completed purchase.
        listener.onPurchasesUpdated(store.ok, listOf(bought))
        rule.settle()
        assertEquals(listOf("harbour_guide_year"), subscriptionsOnServer())
        // The purchase's original JSON is sent to saveReceipt as the receipt.
        assertEquals(listOf(bought.originalJson), functionCalls("saveReceipt").map { it["receipt"] })
        tap("Members Area")
        assertShown("Members News")
    }

    @Test
    fun onlyAnUnexpiredPurchaseOfThePlansProductsOpensTheSubscriptionRow() {
        // A purchase of the plan that expires a day from now opens the row.
        openBook(true, "users/$uid/subscriptions" to listOf(purchase("harbour_guide_year", System.currentTimeMillis() + day)))
        tap("Members Area")
        assertShown("Members News")
        pressBack()
        // Replaces it with an expired purchase of the plan and an unexpired purchase of another
        // product; neither may open the row.
        seed("users/$uid/subscriptions", listOf(purchase("harbour_guide_year", System.currentTimeMillis() - day), purchase("other_product", System.currentTimeMillis() + day)))
        // Lets the app take in the new node before the next tap.
        rule.settle()
        tap("Members Area")
        assertShown("Pick a subscription below!")
    }

    @Test
    fun restoreMergesTheOwnedPurchasesIntoTheReadersSubscriptions() {
        // The store reports one owned purchase, which restore must copy into the reader's
        // subscriptions.
        app.billingClient = Store(listOf(boughtPlan()))
        openBook()
        tap("Account")
        // The restore row sits below the fold of the account page.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("restore"))
        tap("restore")
        assertShown("Your subscriptions have been refreshed.")
        assertEquals(listOf("harbour_guide_year"), subscriptionsOnServer())
    }

    @Test
    fun restoreWithNothingBoughtSaysNoSubscriptionsFound() {
        openBook()
        tap("Account")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("restore"))
        tap("restore")
        assertShown("No subscriptions found.")
        assertEquals(emptyList<Any>(), subscriptionsOnServer())
    }

    @Test
    fun accountRowOpensForASignedInReader() {
        openBook()
        tap("Logbook")
        assertShown("Logbook", "First Log")
    }

    @Test
    fun accountRowAsksAnAnonymousReaderToLogInAndLeadsToTheLoginScreen() {
        openBook(signedIn = false)
        tap("Logbook")
        assertShown("Viewing this content requires an account. Please log in or register. You are not obligated to make a purchase.")
        tap("Login or Register")
        assertShown("LOGIN", "REGISTER", "Sign in")
    }

    @Test
    fun profileConditionsDenyWithTheRowsMessageUntilTheProfileMatchesAny() {
        // Rank deckhand with 900 miles meets none of the row's conditions, so the row's own
        // message is shown instead of its content.
        openBook(true, "users/$uid/rank" to "deckhand", "users/$uid/miles" to 900)
        tap("Skippers Corner")
        assertShown("Only skippers may enter.")
        tap("OK")
        // Raising miles to 1200 alone is enough for one condition to hold, so the row then opens.
        seed("users/$uid/miles", 1200)
        rule.settle()
        tap("Skippers Corner")
        assertShown("Night Passages")
    }
}
