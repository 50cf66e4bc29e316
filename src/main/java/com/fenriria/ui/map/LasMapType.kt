/*
 * Resolves a style name to a map type by case-insensitive key match.
 */
package com.fenriria.ui.map

enum class LasMapType(val keys: List<String>) {
    Hybrid(listOf("hybrid")),
    Vector(listOf("vector", "street", "streets")),
    Satellite(listOf("satellite"));

    companion object {
        val defaultMapType = Satellite
        fun getType(mapStyle: String?): LasMapType {
            // Null or unknown names, such as "terrain", fall through to Satellite.
            return values().firstOrNull { type ->
                type.keys.any { key -> mapStyle?.equals(key, true) == true }
            } ?: defaultMapType
        }
    }
}
