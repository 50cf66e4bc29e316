package com.fenriria.database

/**
 * Private to this file, so no other file can read this key.
 */
private const val KEY_USER_PROFILE = "userProfile"
