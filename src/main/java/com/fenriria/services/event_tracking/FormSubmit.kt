/*
 * Event for submitting a form; its string holds the form id.
 */
package com.fenriria.services.event_tracking

data class FormSubmit(val formId: String):InAppEvent("form[$formId].submit")
