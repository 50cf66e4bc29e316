package com.fenriria

import com.fenriria.app_database.entities.SubscriptionPurchaseEntity

class ExpirationDateDescending<T> : Comparator<SubscriptionPurchaseEntity> {
    /**
     * Compares two subscriptions in descending order based solely on Expiration date.
     *
     * @param subscription1 The first subscription to compare.
     * @param subscription2 The second subscription to compare.
     * @return A negative integer, zero, or a positive integer as the first subscription has an expiration date
     *         later than, equal to, or earlier than the second subscription respectively.
     */
    override fun compare(
        subscription1: SubscriptionPurchaseEntity,
        subscription2: SubscriptionPurchaseEntity
    ): Int {
        // Arguments are swapped to reverse the order, so the latest expiration sorts first.
        // compareValues ranks null below any date, so entries with null dates end up last.
        return compareValues(subscription2.expirationDate, subscription1.expirationDate)
    }

}
