/*
 * Turns Firebase item snapshots into two records and stores them: an ItemDto that keeps the raw
 * JSON and coordinate strings, and an ItemFinalized with display labels, icon, background, address
 * tags and numeric coordinates. The schema's default table cell and icon are used unless a
 * variant's conditions match the item, and then the last matching variant wins.
 * convertSnapshotToDTOListCO walks a snapshot's children and writes each converted pair through
 * OfflineDAO and FinalizedItemDAO. convertItemDtoToItemFinalized rebuilds the finalized form from
 * a stored ItemDto's JSON with the same variant and label logic, so no snapshot is needed.
 */
package com.fenriria.offline

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.fenriria.database.InMemoryCache
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.models.TableCell
import com.fenriria.database.models.VariantsModel
import com.fenriria.database.models.matchesConditions
import com.fenriria.utils.extensions.getJSONObjectOrNull
import com.fenriria.utils.extensions.getOrNull
import org.json.JSONObject
import timber.log.Timber

object ItemHelper {
    /**
     * Returns at most one pair. The list is empty when the schema is null, when the snapshot has
     * no "id" child, or when a step before the add throws. After a successful add, the icon and
     * background URLs go to InMemoryCache.insertImage.
     */
    private fun convertSnapshotToItemDtoAndItemFinalized(
        context: Context,
        childSnap: DataSnapshot,
        itemsSchemasModel: ItemsSchemasModel?
    ): List<Pair<ItemFinalized, ItemDto>> {
        val listOfPairs: MutableList<Pair<ItemFinalized, ItemDto>> = mutableListOf()
        if (itemsSchemasModel == null) {
            Timber.e("itemsSchemasModel is null")
            return emptyList()
        }
        val itemCategoryId = itemsSchemasModel.id
        try {
            // The cast requires the snapshot value to be a map; a leaf value throws, the catch
            // below logs it, and the item is skipped. Keeping the whole map as JSON lets
            // convertItemDtoToItemFinalized rebuild the item later.
            val json = JSONObject((childSnap.value as Map<*, *>)).toString()
            // A "name" child wins over "title"; with neither, both records get "" as the name.
            val name = childSnap.child("name").value?.toString()
                ?: childSnap.child("title").value?.toString()
            // Coordinates are stored as strings; "0-" is normalized to a plain minus sign
            val itemDto = ItemDto(
                json = json,
                category = itemCategoryId,
                id = childSnap.child("id").value.toString(),
                titleOrName = name ?: "",
                lat = childSnap.child("coordinate").child("lat").value.toString()
                    .replace(" ", "").replace("0-", "-"),
                lng = childSnap.child("coordinate").child("long").value.toString()
                    .replace(" ", "").replace("0-", "-"),
                lastUpdated = childSnap.child("lastUpdated").value?.toString() ?: "0"
            )

            // Without an "id" child the try block adds nothing, and the method falls through to
            // return an empty list.
            if (childSnap.hasChild("id")) {
                val itemId = childSnap.child("id").value.toString()
                // These schema-level values are the defaults; a matching variant below replaces
                // both.
                var tableCell: TableCell? = itemsSchemasModel.getDefaultOrTableCell()
                var iconImageUrl: String? = itemsSchemasModel.iconImageUrl

                var matchedVariant: VariantsModel? = null

                // The last matching variant overrides the default table cell and icon
                itemsSchemasModel.variants?.values?.forEach { variant ->
                    if (matchesConditions(
                            variant, childSnap
                        )
                    ) {
                        matchedVariant = variant
                    }
                }

                // A match replaces both values even when the variant's own tableCell or
                // iconImageUrl is null. Then the fallbacks below apply: "" for the colour and
                // URLs, and 50.0 for the height.
                matchedVariant?.let {
                    tableCell = it.tableCell
                    iconImageUrl = it.iconImageUrl

                }


                // The three labels are resolved from the chosen table cell, while the callout
                // label is resolved from the whole schema.
                val parsedLabel1 = itemDto.getParsedFirstLabel(tableCell)
                val parsedLabel2 = itemDto.getParsedSecondLabel(tableCell)
                val parsedLabel3 = itemDto.getParsedThirdLabel(tableCell)
                val parsedCalloutLabel = itemDto.getParsedMapCalloutLabel(itemsSchemasModel)


                // Only these four keys become tags, in this order, and absent keys are skipped.
                // For example, city "Austin" and zip "78701" with no state or countryAbbr give
                // tags "Austin,78701".
                val addressParts = arrayOf(
                    "city",
                    "state",
                    "zip",
                    "countryAbbr"
                )
                val addressList = ArrayList<String>()
                addressParts.forEach { key ->
                    if (childSnap.hasChild(key)) {
                        val data = childSnap.child(key).value.toString()
                        addressList.add(data)
                    }
                }

                // cellHeight falls back to 50.0 when there is no table cell. Unparseable
                // coordinates become 0.0, and status defaults to "active". background carries
                // the cell background color; the joined address goes into the searchable tags.
                val itemFinalized = ItemFinalized(
                    id = itemId,
                    category = itemDto.category,
                    firstLabel = parsedLabel1,
                    secondLabel = parsedLabel2,
                    thirdLabel = parsedLabel3,
                    background = tableCell?.backgroundColor ?: "",
                    iconUrl = iconImageUrl ?: "",

                    backgroundUrl = tableCell?.backgroundImageUrl ?: "",
                    tags = addressList.joinToString(","),
                    cellHeight = tableCell?.cellHeight?.toDouble() ?: 50.0,
                    lastUpdated = childSnap.child("lastUpdated").value.toString(),
                    lat = childSnap.child("coordinate").child("lat").value.toString()
                        .replace("0-", "-").toDoubleOrNull() ?: 0.0,
                    lng = childSnap.child("coordinate").child("long").value.toString()
                        .replace("0-", "-").toDoubleOrNull() ?: 0.0,
                    status = childSnap.child("status").value?.toString() ?: "active",
                    mapCalloutLabel = parsedCalloutLabel,
                    nameOrTitle = name ?: ""
                )
                // The pair is added before image caching, so if caching throws, the catch still
                // returns this pair.
                listOfPairs.add(Pair(itemFinalized, itemDto))
                InMemoryCache.insertImage(itemFinalized.iconUrl, context)
                InMemoryCache.insertImage(itemFinalized.backgroundUrl, context)
                return listOfPairs
            }
        } catch (ex: Exception) {
            // The error is logged with the item id and not rethrown, so callers carry on with the
            // next child.
            Timber.e(ex, "error saving data: ${childSnap.child("id").value}")
            return listOfPairs
        }

        return listOfPairs
    }

    /**
     * Each child with an "id" is converted and written on its own, with one insert call per DAO,
     * so writes are not batched across children. A null schema yields empty lists, and nothing is
     * stored.
     */
    suspend fun convertSnapshotToDTOListCO(
        context: Context,
        snapshot: DataSnapshot,
        offlineDAO: OfflineDAO,
        itemDAO: FinalizedItemDAO,
        itemsSchemasModel: ItemsSchemasModel?
    ) {
        snapshot.children.forEach { pointSnap ->
            if (pointSnap.hasChild("id")) {
                val pointsItemFinalized =
                    convertSnapshotToItemDtoAndItemFinalized(context, pointSnap, itemsSchemasModel)
                // Raw DTOs are written before the finalized items, in separate DAO calls, so the
                // two tables are not updated in one transaction.
                offlineDAO.insertAll(pointsItemFinalized.map {
                    it.second
                })

                itemDAO.insertAll(pointsItemFinalized.map {
                    it.first
                })
            }
        }
    }

    /**
     * Returns null only when the stored id is empty. There is no try/catch here, so malformed JSON
     * or a JSON without an "id" key throws to the caller. A null schema is accepted: no variant is
     * checked, and the cell and icon stay null.
     */
    fun convertItemDtoToItemFinalized(
        item: ItemDto, itemsSchemasModel: ItemsSchemasModel?
    ): ItemFinalized? {
        val json = JSONObject(item.json)
        if (item.id.isNotEmpty()) {
            // The id is read from the stored JSON, not from item.id.
            val itemId = json.get("id").toString()

            var tableCell = itemsSchemasModel?.getDefaultOrTableCell()
            var iconImageUrl: String? = itemsSchemasModel?.iconImageUrl

            var matchedVariant: VariantsModel? = null

            // The last matching variant overrides the default table cell and icon
            itemsSchemasModel?.variants?.values?.forEach { variant ->
                if (matchesConditions(
                        variant, json
                    )
                ) {
                    matchedVariant = variant
                }
            }

            matchedVariant?.let {
                tableCell = it.tableCell
                iconImageUrl = it.iconImageUrl

            }

            val parsedLabel1 = item.getParsedFirstLabel(tableCell)
            val parsedLabel2 = item.getParsedSecondLabel(tableCell)
            val parsedLabel3 = item.getParsedThirdLabel(tableCell)


            val addressParts = arrayOf(
                "city",
                "state",
                "zip",
                "countryAbbr"
            )
            val addressList = ArrayList<String>()
            // getOrNull filters out keys that are present but null, so an explicit JSON null adds
            // no tag. The snapshot path, by contrast, would turn a present value into its string.
            addressParts.forEach { key ->
                if (json.has(key)) {
                    val data = json.getOrNull(key)
                    if (data != null) {
                        addressList.add(data.toString())
                    }
                }
            }

            // A missing "coordinate" makes toString() give "null", which parses to 0.0. A missing
            // lastUpdated becomes "0". nameOrTitle comes from the stored item, not the JSON.
            return ItemFinalized(
                id = itemId,
                firstLabel = parsedLabel1,
                secondLabel = parsedLabel2,
                thirdLabel = parsedLabel3,
                background = tableCell?.backgroundColor ?: "",
                iconUrl = iconImageUrl ?: "",
                backgroundUrl = tableCell?.backgroundImageUrl ?: "",
                tags = addressList.joinToString(","),
                cellHeight = tableCell?.cellHeight?.toDouble() ?: 50.0,
                lastUpdated = json.getOrNull("lastUpdated")?.toString() ?: "0",
                category = item.category,
                lat = json.getJSONObjectOrNull("coordinate")?.get("lat").toString()
                    .replace("0-", "-").toDoubleOrNull() ?: 0.0,
                lng = json.getJSONObjectOrNull("coordinate")?.get("long").toString()
                    .replace("0-", "-").toDoubleOrNull() ?: 0.0,
                status = json.getOrNull("status")?.toString() ?: "active",
                mapCalloutLabel = item.getParsedMapCalloutLabel(itemsSchemasModel),
                nameOrTitle = item.titleOrName,
            )
        }
        // Reached only when the stored ItemDto has an empty id.
        return null
    }
}
