package com.fenriria.services.appconfig

/** Result of parsing a config map value */
sealed class MapParseResult {
    /** Successfully parsed data */
    data class Success(val map: Map<String, Any>) : MapParseResult()

    /** Failed to parse data */
    data class Failure(val error: String) : MapParseResult()
}
