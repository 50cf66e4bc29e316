/*
 * Event for viewing a form; its string holds the form id.
 */
package com.fenriria.services.event_tracking

data class FormViewed(val formId: String):InAppEvent("form[$formId].viewed")
