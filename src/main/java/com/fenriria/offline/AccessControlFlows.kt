/*
 * Closed set of outcomes, two of which carry data, so a when over them needs no else branch.
 */
package com.fenriria.offline

sealed class AccessControlFlows {
    data object OpenProject : AccessControlFlows()
    data class NoAccess(val message: String) : AccessControlFlows()
    data object ShowLoginRequiredDialog : AccessControlFlows()
    data class OnSubscriptionRequired(val subscriptionOptions: List<String>) : AccessControlFlows()
}
