/*
 * Regenerates finalized items after schemas change: on an IO coroutine, each schema with an id has
 * its stored items loaded from offlineDAO, converted against the schema matching their category,
 * and inserted into finalizedItemDAO.
 */
package com.fenriria.services

import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.offline.FinalizedItemDAO
import com.fenriria.offline.ItemHelper
import com.fenriria.offline.OfflineDAO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ItemsManager(
    private val offlineDAO: OfflineDAO,
    private val finalizedItemDAO: FinalizedItemDAO,
    private val coroutineScope: CoroutineScope
) {
    fun regenerateItems(modifiedSchemasList: List<ItemsSchemasModel>) {
        // Launches and returns at once, so the work runs in the injected scope.
        coroutineScope.launch(Dispatchers.IO) {
            modifiedSchemasList.forEach { schemaModel ->
                schemaModel.id?.let { offlineDAO.getAllItemsList(it) }?.forEach { itemDto ->
                    // Each item is converted with the schema whose id matches its category
                    val matchingSchema = modifiedSchemasList.find { it.id == itemDto.category }
                    // A null conversion skips the item, and return@forEach continues with the next
                    // one.
                    val itemFinalized = ItemHelper.convertItemDtoToItemFinalized(itemDto, matchingSchema)?: return@forEach

                    finalizedItemDAO.insertCO(itemFinalized)
                }
            }
        }
    }
}
