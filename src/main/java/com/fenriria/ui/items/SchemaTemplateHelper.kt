/*
 * Builds an item's display text by replacing each __key__ placeholder in a schema template with a
 * value taken from the item. A variant template that matches the item replaces the base template.
 * Coordinates and user distance get special handling, and every other key is looked up on the item
 * through the schema.
 */
package com.fenriria.ui.items

import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.offline.ItemDto
import com.fenriria.offline.ItemFinalized
import com.fenriria.utils.convertToDMS
import com.fenriria.utils.getKeysWithUnderscores
import timber.log.Timber

object SchemaTemplateHelper {

    fun getTemplate(
        itemsSchemasModel: ItemsSchemasModel?,
        itemDto: ItemDto?,
        itemFinalized: ItemFinalized?,
    ): String? {
        // A null schema or null item returns null, while a schema with no template returns an
        // empty string.
        if (itemsSchemasModel == null || itemDto == null) {
            return null
        }

        var template = itemsSchemasModel.template ?: return ""
        val vTemplate = itemsSchemasModel.matchVariant(itemDto)
        if (vTemplate != null) {
            // A matching variant with no template also yields an empty string rather than falling
            // back to the base template.
            template = vTemplate.template ?: return ""
        }
        val keys = getKeysWithUnderscores(template)
        Timber.e(message = "Original Template => $template")
        Timber.e(message = "KEYS(${itemsSchemasModel.id}) Item(${itemDto.id}) => $keys")
        keys.forEach { key ->
            val replaceWith = when {
                key == "coordinate" -> {
                    convertToDMS(itemDto.coordinateLat, itemDto.coordinateLng)
                }

                key == "user_distance" || key.equals("userDistance", ignoreCase = true) -> {
                    // Without a finalized item, the distance placeholder becomes empty text.
                    itemFinalized?.let { "${it.distance} Miles Away" } ?: ""
                }

                else -> {
                    try {
                        itemDto.getKeyValue(key, itemsSchemasModel)
                    } catch (e: Exception) {
                        Timber.e(e, e.message ?: "")
                        // When a lookup fails, the key name itself goes into the text, so
                        // __color__ would read color.
                        key
                    }
                }
            }
            // Matching ignores case, so __Name__ and __NAME__ are both replaced for the key name.
            template = template.replace(
                oldValue = "__${key}__",
                newValue = replaceWith,
                ignoreCase = true
            )
        }
        Timber.e(message = "Final Template => $template")
        return template
    }
}
