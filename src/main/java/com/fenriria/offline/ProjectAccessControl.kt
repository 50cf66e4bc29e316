/*
 * Decides whether a project may be opened, based on its access settings, the user's Firebase
 * sign-in state, active purchases and profile fields. getFlow checks the rules in a fixed order
 * and returns an AccessControlFlows result. handleFlow runs getFlow and turns that result into a
 * dialog or one of its two callbacks. Because accountRequired also holds for subscriptionRequired,
 * the subscription check runs only for signed-in users.
 */
package com.fenriria.offline

import android.os.Parcelable
import com.google.firebase.auth.FirebaseAuth
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.services.DialogHandler
import com.fenriria.services.UserAppSubscriptionModel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import timber.log.Timber

@Parcelize
data class ProjectAccessControl(
    val availability: String = "", // "open", "accountRequired", "subscriptionRequired", "inherited"
    val hidden: Boolean = false,
    @Deprecated("Use type safe subscriptionOptionsList instead", ReplaceWith("subscriptionOptionsList"))
    val subscriptionOptions: @RawValue ArrayList<Any> = arrayListOf(),
    val accountOptions: AccountOptions? = null,
    val noAccessMessage: String = ""
): Parcelable {
    /**
     * Non-String entries in the raw list are dropped, so ids of other types are silently ignored.
     */
    val subscriptionOptionsList: List<String>
        get() {
            return subscriptionOptions.filterIsInstance<String>().toList()
        }

    val open
        get() = availability.equals("open", true)

    /**
     * This is also true for subscriptionRequired, so getFlow demands sign-in before any
     * subscription check.
     */
    val accountRequired
        get() = availability.equals("accountRequired", true) || availability.equals("subscriptionRequired", true)

    val subscriptionRequired
        get() = availability.equals("subscriptionRequired", true)

    val inherited
        get() = availability.equals("inherited", true)


    val shouldUseConditions: Boolean
        get() = accountOptions?.useConditions ?: false


    /**
     * The NoAccess and login-required cases show a DialogHandler dialog directly, and only the
     * subscription and open cases reach the caller's callbacks.
     */
    fun handleFlow(
        profileMap: Map<String, Any?>,
        purchasedItems: List<UserAppSubscriptionModel>,
        openProject: () -> Unit,
        onSubscriptionRequired: (options: List<String>) -> Unit,
        allSubscriptions: List<SubscriptionEntity>
    ) {
        Timber.e("HandleFlow $profileMap")
        val flow = getFlow(profileMap, purchasedItems, allSubscriptions)
        Timber.e("$flow | $this")
        when(flow) {
            is AccessControlFlows.NoAccess -> {
                DialogHandler.showNoAccessDialog(flow.message)
            }
            is AccessControlFlows.ShowLoginRequiredDialog -> {
                DialogHandler.showLoginRequiredDialog()
            }
            is AccessControlFlows.OnSubscriptionRequired -> {
                onSubscriptionRequired(flow.subscriptionOptions)
            }
            AccessControlFlows.OpenProject -> openProject()
        }
    }

    fun getFlow(
        profileMap: Map<String, Any?>,
        purchasedItems: List<UserAppSubscriptionModel>,
        allSubscriptions: List<SubscriptionEntity>
    ): AccessControlFlows {
        // A purchase counts only while its expiresAt is later than System.currentTimeMillis(), and
        // only its product id is kept.
        val activePurchasedItems = purchasedItems.filter { it.expiresAt > System.currentTimeMillis() }
        val purchasedMap = activePurchasedItems.map { it.productId }
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (open) {
            // Trivial case: always open for the general public
            return AccessControlFlows.OpenProject
        }
        // Anonymous Firebase users count as signed out.
        val isLoggedIn = (currentUser != null && !currentUser.isAnonymous)
        if (accountRequired && !isLoggedIn) {
            return AccessControlFlows.ShowLoginRequiredDialog
        }
        if (subscriptionRequired) {
            val optionsList = subscriptionOptionsList
            //Filter all the available subscriptions by the options defined in access control and see which ones are no longer active
            val wantedActiveSubscriptions = allSubscriptions.filter { optionsList.contains(it.id) }
            val expiredSubscriptions = wantedActiveSubscriptions.filter { !it.subscriptionActive }
            val allSubscriptionIDs = wantedActiveSubscriptions.flatMap { it.productIdentifiers }
            val expiredSubscriptionIDs = expiredSubscriptions.flatMap { it.productIdentifiers }
            Timber.e("All Product IDs $allSubscriptionIDs")
            Timber.e("Purchased Product IDs $purchasedMap")
            // The project opens when any unexpired purchase matches a product identifier of any
            // subscription whose id is listed in the options. For example, options ["s1"], with s1
            // holding identifiers [p1, p2] and a purchase of p2 expiring tomorrow, gives
            // OpenProject.
            val containsAllAvailable = allSubscriptionIDs.any { purchasedMap.contains(it) }
            val containsExpired = expiredSubscriptionIDs.any { purchasedMap.contains(it) }
            if (!containsAllAvailable && !containsExpired) {
                return AccessControlFlows.OnSubscriptionRequired(subscriptionOptionsList)
            }
            return AccessControlFlows.OpenProject
        }
        // This is reached only when availability is neither open nor subscriptionRequired, for
        // example for a signed-in accountRequired user or for inherited.
        if (shouldUseConditions) {
            val fields = accountOptions?.conditions?.fields ?: arrayListOf()
            val conjunction = accountOptions?.conditions?.getConjunctionEnum() ?: ACConjunction.All
            // Each field is compared with the profile value stored under its id, or with null when
            // the profile lacks that key.
            val conditionResults = fields.map { it.compareField(profileMap[it.id]) }
            // With no fields, All opens the project while Any yields NoAccess, because all on an
            // empty list is true and any is false.
            when(conjunction) {
                ACConjunction.All -> {
                    if (conditionResults.all { it }) {
                        return AccessControlFlows.OpenProject
                    }
                }
                ACConjunction.Any -> {
                    if (conditionResults.any { it }) {
                        return AccessControlFlows.OpenProject
                    }
                }
            }
            return AccessControlFlows.NoAccess(noAccessMessage)
        }
        Timber.e("getFlow: $this")
        // Any other availability string, including an empty one, opens the project when conditions
        // are off.
        return AccessControlFlows.OpenProject

    }
}
