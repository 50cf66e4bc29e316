// Stand-in for Mapbox Common: holds the access token; nothing here talks to a server.
package com.mapbox.common

object MapboxOptions {
    var accessToken: String = ""
}
