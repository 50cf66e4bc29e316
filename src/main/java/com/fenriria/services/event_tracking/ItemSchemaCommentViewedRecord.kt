/*
 * Reports that a record's comments were viewed, with both IDs placed in the event name.
 */
package com.fenriria.services.event_tracking

data class ItemSchemaCommentViewedRecord(val itemSchemaId: String, val recordId: String) :
    InAppEvent("itemSchema[$itemSchemaId].record[$recordId].comments.viewed")
