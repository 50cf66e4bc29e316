/*
 * Base for view models that reach shared services through the App's container, and exposes two
 * common services as fields.
 */
package com.fenriria.di

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenriria.App
import com.fenriria.offline.RoomOfflineDatabase
import com.fenriria.services.appconfig.AppConfigManager

open class BaseViewModel(
    app: Application,
) : AndroidViewModel(app) {

    /**
     * Throws ClassCastException unless the application is App.
     */
    val appContainer: AppContainer = (app as App).appContainer

    /**
     * Assigned at construction, so creating any subclass forces the appConfigManager chain to be
     * built.
     */
    val appConfigManager: AppConfigManager = appContainer.appConfigManager
    val roomOfflineDatabase: RoomOfflineDatabase = appContainer.roomOfflineDatabase
}
