/*
 * Names the kinds of navigation tab and parses type strings into them.
 */
package com.fenriria.database

enum class TabType() {
    Splash, Project, Library, Search, ItemsList, Map, Account, Shopify, Unknown;

    companion object {
        fun fromString(type: String?): TabType {
            // Matching is exact and case-sensitive, so "Map" or "ItemsList" is not matched, and
            // null or any other string yields Unknown.
            return when (type) {
                "splash" -> Splash
                "project" -> Project
                "library" -> Library
                "search" -> Search
                "itemsList" -> ItemsList
                "map" -> Map
                "account" -> Account
                "shopify" -> Shopify
                else -> Unknown
            }
        }
    }
}
