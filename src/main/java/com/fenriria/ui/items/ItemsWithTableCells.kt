/*
 * Joins finalized items with their raw item records by id, finds each one's schema by category,
 * and builds display records that carry a table cell, action type, default zoom and map style.
 * These values are read from the item's JSON, and the first schema variant whose conditions match
 * replaces the schema's table cell. Items with no finalized entry, no schema, or status "inactive"
 * are dropped. The zoom and map-style readers each accept either a parsed JSONObject or an
 * ItemDto, and the ItemDto form delegates to the JSONObject form.
 */
package com.fenriria.ui.items

import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.models.TableCell
import com.fenriria.database.models.VariantsModel
import com.fenriria.database.models.matchesConditions
import com.fenriria.offline.ItemDto
import com.fenriria.offline.ItemFinalized
import com.fenriria.utils.extensions.getOrNull

import org.json.JSONObject

import timber.log.Timber

fun getItemsWithTableCells(
    itemFinalizedList: List<ItemFinalized>,
    itemsList: List<ItemDto>,
    schemas: List<ItemsSchemasModel>
): List<ItemFinalizedWithTableCell> {
    // If two finalized entries share an id, associateBy keeps the later one.
    val finalizedById = itemFinalizedList.associateBy { it.id }
    return itemsList
        .mapNotNull { item ->
            // Pair each item with the finalized entry sharing its id
            return@mapNotNull finalizedById[item.id]?.let { it to item }
        }
        .mapNotNull { (itemFinished, item) ->
            val itemSchema =
                schemas.find { it.id == itemFinished.category }
                    ?: return@mapNotNull null

            // Starts from the schema's cell; at the end, a null value falls back to
            // defaulttablecell.
            var tableCell: TableCell? = itemSchema.tableCell
            var actionType: ItemActionType? = null
            var defaultZoom: Double? = null
            var mapStyle: String? = null

            // Parsing failures are logged; whatever was resolved before the failure is kept
            try {
                val json = item.json
                if (json != null) {
                    val itemJsonObject = JSONObject(json)
                    actionType = ItemActionType.fromItemJsonAndSchema(itemSchema, itemJsonObject)
                    defaultZoom = getDefaultItemZoom(itemSchema, itemJsonObject)
                    mapStyle = getItemMapStyle(itemSchema, itemJsonObject)

                    // The first match in the variants map's iteration order wins.
                    val variantInfo: VariantsModel? = itemSchema.variants.values
                        .firstOrNull { matchesConditions(it, itemJsonObject) }
                    if (variantInfo != null) {
                        // A matching variant with a null tableCell sends the item to
                        // defaulttablecell rather than back to the schema's tableCell.
                        tableCell = variantInfo.tableCell
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Error parsing json")
            }

            // Status handling
            val status = item.asJsonObject?.getOrNull("status")?.toString() ?: "active"
            // Only the exact string "inactive" is filtered; a missing status counts as "active".
            if (status == "inactive") return@mapNotNull null

            // Applies when there is no JSON, parsing failed before the action was resolved, or the
            // resolver returned null.
            val defaultActionType = actionType ?: ItemActionType.Details

            ItemFinalizedWithTableCell(
                item = itemFinished.copy(status = status),
                tableCell = tableCell ?: itemSchema.defaulttablecell,
                itemActionType = defaultActionType,
                defaultItemZoom = defaultZoom,
                itemMapStyle = mapStyle
            )
        }
}

/**
 * Text that does not parse as a number gives null.
 */
fun getDefaultItemZoom(itemSchema: ItemsSchemasModel, jsonObject: JSONObject): Double? {
    return FieldValueHelper.getFieldValue(
        jsonObject = jsonObject,
        itemSchema = itemSchema,
        keys = listOf("defaultZoom","default_zoom"),
    ) { it.toDoubleOrNull() }
}

/**
 * A null itemDto or JSON object yields null.
 */
fun getDefaultItemZoom(itemSchema: ItemsSchemasModel, itemDto: ItemDto?): Double? {
    return itemDto?.asJsonObject?.let { getDefaultItemZoom(itemSchema, it) }
}

fun getItemMapStyle(itemSchema: ItemsSchemasModel, jsonObject: JSONObject): String? {
    return FieldValueHelper.getFieldValue(
        jsonObject = jsonObject,
        itemSchema = itemSchema,
        keys = listOf("mapStyle","map_style"),
    ) { it }
}

fun getItemMapStyle(itemSchema: ItemsSchemasModel, itemDto: ItemDto?): String? {
    return itemDto?.asJsonObject?.let { getItemMapStyle(itemSchema, it) }
}
