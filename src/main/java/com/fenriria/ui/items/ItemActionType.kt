/*
 * Decides what tapping an item opens, either details or a map, from the item's tap-action field or
 * its schema default.
 */
package com.fenriria.ui.items

import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.offline.ItemDto

import org.json.JSONObject

enum class ItemActionType {
    Details,
    Map;

    companion object {
        fun fromItemJsonAndSchema(
            itemSchema: ItemsSchemasModel,
            itemJsonObj: JSONObject
        ): ItemActionType {
            // Only the exact value "map" selects Map; any other value, or no value at all, gives
            // Details.
            return FieldValueHelper.getFieldValue(
                itemJsonObj,
                itemSchema,
                listOf("list_view_tap_action", "listViewTapAction")
            ) { value ->
                if (value == "map") Map else Details
            } ?: Details
        }

        fun fromItemDtoAndSchema(
            itemDto: ItemDto?,
            itemSchemas: ItemsSchemasModel
        ): ItemActionType {
            // A null item or a null JSON object falls back to Details.
            return itemDto?.asJsonObject?.let { json ->
                return fromItemJsonAndSchema(itemSchemas, json)
            } ?: Details
        }
    }
}
