/*
 * One shared event for all general errors; the details travel separately as error data.
 */
package com.fenriria.services.event_tracking

object GeneralError:InAppEvent("error.general")
