package com.fenriria.services.appconfig

/** A key of the config KV store (see readText/writeText/getFlow in AppConfigManager.kt). */
data class CacheKey(val key: String)
