/*
 * Reports whether the active network uses cellular, Wi-Fi or Ethernet transport, and logs the
 * matching transport through Timber.
 */
package com.fenriria

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import timber.log.Timber

class NetworkHelper(val context: Context) {

    fun isOnline(): Boolean {
        // The as? cast yields null rather than throwing when the service is not a
        // ConnectivityManager.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            // Null capabilities, such as when no network is active, fall through to false.
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            if (capabilities != null) {
                // Checks run in the order cellular, Wi-Fi, Ethernet, so a network with several
                // transports logs only the first match.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Timber.i("Internet: NetworkCapabilities.TRANSPORT_CELLULAR")
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Timber.i("Internet: NetworkCapabilities.TRANSPORT_WIFI")
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Timber.i("Internet: NetworkCapabilities.TRANSPORT_ETHERNET")
                    return true
                }

            }
        }
        // Reached for a missing service, missing capabilities or any other transport.
        return false
    }
}
