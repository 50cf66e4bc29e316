/*
 * Describes an item schema, with its display settings, variants and fields, and can be passed
 * between Android components as a Parcelable. dataMap flattens the schema through a Gson JSON
 * round trip and adds schemaId and schemaName keys, while fromMap rebuilds a schema from such a
 * map. matchVariant picks the first variant whose field conditions accept an item's data map.
 * getDefaultOrTableCell falls back to a built-in one-line white cell when no tableCell is set.
 */
package com.fenriria.database.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.offline.ACConjunction
import com.fenriria.offline.ItemDto
import com.fenriria.offline.ProjectAccessControl
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import timber.log.Timber

@Parcelize
data class ItemsSchemasModel(
    val description: String? = null,
    val iconImageUrl: String? = null,
    val lastUpdated: @RawValue Any? = null,
    val name: String? = null,
    val id: String = "",
    val showContentReportButton: @RawValue Any? = false,
    val tableCell: TableCell? = null,
    val template: String? = null,
    val userInteractions: UserInteractionsObj = UserInteractionsObj(),
    val contactButtonLabel: String = "Contact",
    val variants: Map<String, VariantsModel> = emptyMap(),
    val fields: ArrayList<OrderableFieldObj> = arrayListOf(),
    var defaulttablecell: TableCell = TableCell(
        "#FFFFFF",
        "",
        72L,
        "OneLine",
        false,
        Label("#000000", 16, "__name__"),
        ""
    ),
    val accessControl: ProjectAccessControl? = null,
    val mapCalloutLabelTemplate: String = "",

    ) : ItemContext() {
    override val dataMap: Map<String, Any> get() {

        // Gson serializes the fields by reflection, so null properties are left out, and numbers
        // come back as Double after parsing (72L in the default cell reads as 72.0).
        val json = Gson().toJson(this)

        val type = object : TypeToken<Map<String, Any>>() {}.type
        val data: Map<String, Any> = Gson().fromJson(json, type)

        val payload = data.toMutableMap()
        payload["schemaId"] = id
        // The copied id and name sit beside the serialized fields, and a null name throws here.
        payload["schemaName"] = name!!

        return payload
    }

    fun matchVariant(itemDto: ItemDto): VariantsModel? {
        variants.values.forEach {
            Timber.e("matchVariant: ${it.name} $it")

            // Determine the conjunction type based on the variant's conditions
            val conjunction = it.conditions?.getConjunctionEnum() ?: ACConjunction.All

            // Prepare the list of conditional checks
            val conditionResults =
                (it.conditions?.fields ?: arrayListOf()).map { ac ->
                    val value = itemDto.getDataMap()[ac.id]
                    ac.compareField(value)
                }

            // Handle the data based on the conjunction type
            val shouldHandleData = when (conjunction) {
                // With no conditions the list is empty, so All matches and Any does not; a variant
                // with null conditions defaults to All and so always matches.
                ACConjunction.All -> conditionResults.all { it } // All conditions must be true
                ACConjunction.Any -> conditionResults.any { it } // At least one condition must be true
            }

            // Variants are tried in map iteration order, and the first match wins.
            if (shouldHandleData) {
                return it
            }
        }
        return null
    }

    fun getAllowUserCommentsValue(): Boolean {
        return this.userInteractions.commentsEnabled
    }

    fun getDefaultOrTableCell(): TableCell {
        return this.tableCell ?: this.defaulttablecell
    }

    companion object {
        fun fromMap(value: Map<String, Any>): ItemsSchemasModel {
            val json = Gson().toJson(value)
            val type = object : TypeToken<ItemsSchemasModel>() {}.type
            return Gson().fromJson<Any>(json, type) as ItemsSchemasModel
        }
    }
}
