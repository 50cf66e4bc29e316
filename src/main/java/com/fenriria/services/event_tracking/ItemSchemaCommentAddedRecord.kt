/*
 * Reports a comment added on a record, with both IDs placed in the event name.
 */
package com.fenriria.services.event_tracking

data class ItemSchemaCommentAddedRecord(val itemSchemaId: String, val recordId: String) :
    InAppEvent("itemSchema[$itemSchemaId].record[$recordId].comments.added")
