/*
 * Passes InAppEvent a name that embeds both ids and ends in "viewed".
 */
package com.fenriria.services.event_tracking

data class ItemSchemaViewedRecord(
    val itemSchemaId: String,
    val recordId: String
) : InAppEvent("itemSchema[$itemSchemaId].record[$recordId].viewed")
