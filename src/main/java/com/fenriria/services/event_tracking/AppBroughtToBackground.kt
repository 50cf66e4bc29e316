/*
 * A single shared event instance with the fixed name "app.broughtToBackground" and no fields.
 */
package com.fenriria.services.event_tracking

object AppBroughtToBackground: InAppEvent("app.broughtToBackground")
