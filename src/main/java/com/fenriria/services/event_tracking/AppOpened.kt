/*
 * A single shared event instance with the fixed name "app.opened" and no fields.
 */
package com.fenriria.services.event_tracking

object AppOpened: InAppEvent("app.opened")
