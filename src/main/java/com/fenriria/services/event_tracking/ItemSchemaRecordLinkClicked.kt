/*
 * Reports a link click inside a record, with the URL placed as given between brackets in the event
 * name.
 */
package com.fenriria.services.event_tracking

data class ItemSchemaRecordLinkClicked(
    val itemSchemaId: String,
    val recordId: String,
    val url: String
) :
    InAppEvent("itemSchema[$itemSchemaId].record[$recordId].link[$url].clicked")
