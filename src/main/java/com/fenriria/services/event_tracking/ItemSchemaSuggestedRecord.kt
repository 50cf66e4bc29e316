/*
 * Reports a suggested record for an item schema, and only the schema ID appears in the event name.
 */
package com.fenriria.services.event_tracking

data class ItemSchemaSuggestedRecord(val itemSchemaId: String) :
    InAppEvent("itemSchema[$itemSchemaId].suggestedRecord")
