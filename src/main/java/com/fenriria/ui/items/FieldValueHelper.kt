/*
 * Reads one field of an item by trying alternative key spellings in order, then falls back to the
 * default of the first schema field whose id matches any key. The caller's transform turns the raw
 * string into the wanted type. The ItemDto overload parses the item's JSON text and delegates to
 * the JSONObject overload.
 */
package com.fenriria.ui.items

import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.models.OrderableFieldObj
import com.fenriria.offline.ItemDto
import com.fenriria.utils.extensions.getOrNull

import org.json.JSONObject

import timber.log.Timber

object FieldValueHelper {

    inline fun <T> getFieldValue(
        jsonObject: JSONObject,
        itemSchema: ItemsSchemasModel,
        keys: List<String>,
        crossinline transform: (String) -> T?
    ): T? {
        // Try fetching value from JSON using each key
        for (key in keys) {
            // The first key that yields a value wins, even if the transform maps it to null; later
            // keys and the schema default are then skipped.
            jsonObject.getOrNull(key)?.toString()?.let { value ->
                return transform(value)
            }
        }
        // fallback to schema default value
        return itemSchema.fields.firstOrNull { it.id in keys }?.defaultValue?.toString()
            ?.let(transform)
    }

    inline fun <T> getFieldValue(
        itemDto: ItemDto,
        itemSchema: ItemsSchemasModel,
        keys: List<String>,
        crossinline transform: (String) -> T?
    ): T? {
        // A null json gives null, and a parse or transform exception is logged and also gives
        // null.
        try {
            itemDto.json?.let {
                return getFieldValue(JSONObject(it), itemSchema, keys, transform)
            } ?: return null
        } catch (e: Exception) {
            Timber.e(e)
            return null
        }

    }
}
