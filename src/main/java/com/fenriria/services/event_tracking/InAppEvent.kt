/*
 * Base type for tracked events; eventString is the name stored with each row.
 */
package com.fenriria.services.event_tracking

abstract class InAppEvent(val eventString: String)
