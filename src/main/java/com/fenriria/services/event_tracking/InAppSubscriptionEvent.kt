/*
 * Subscription-screen tracking events form a sealed hierarchy, and each case passes its own event
 * name up to InAppEvent. The four purchase outcomes put the subscription ID in brackets, so
 * SubscriptionFailed("abc") yields app.view[subscribe].subscribe[abc].failed.
 */
package com.fenriria.services.event_tracking

sealed class InAppSubscriptionEvent(val event: String) : InAppEvent(event) {
    /**
     * This is the only case without an ID, so its name never varies.
     */
    data object SubscriptionViewed : InAppSubscriptionEvent("app.view[subscribe].viewed")
    data class SubscriptionAttempted(val subscriptionId: String) :
        InAppSubscriptionEvent("app.view[subscribe].subscribe[$subscriptionId].attempted")

    data class SubscriptionSuccess(val subscriptionId: String) :
        InAppSubscriptionEvent("app.view[subscribe].subscribe[$subscriptionId].success")

    data class SubscriptionFailed(val subscriptionId: String) :
        InAppSubscriptionEvent("app.view[subscribe].subscribe[$subscriptionId].failed")

    data class SubscriptionCancelled(val subscriptionId: String) :
        InAppSubscriptionEvent("app.view[subscribe].subscribe[$subscriptionId].cancelled")
}
