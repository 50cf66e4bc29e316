/*
 * Builds each app-wide service on first read and keeps that single instance for the container's
 * lifetime. Every property uses a default lazy delegate, which is synchronized, so concurrent
 * first reads still create one object. Services get their dependencies by reading other
 * properties, so touching one property can build a chain of others. Declaration order does not
 * matter, because nothing is built until it is read.
 */
package com.fenriria.di

import com.fenriria.App
import com.fenriria.NetworkHelper
import com.fenriria.app_database.AppDatabase
import com.fenriria.app_database.NoSQLOfflineDatabase
import com.fenriria.database.CloudFunctionHandler
import com.fenriria.offline.RoomOfflineDatabase
import com.fenriria.services.AdsStore
import com.fenriria.services.AppNotificationManager
import com.fenriria.services.CategoriesHelper
import com.fenriria.services.CommentService
import com.fenriria.services.ImageDownloader
import com.fenriria.services.ItemsDownloadManager
import com.fenriria.services.ItemsManager
import com.fenriria.services.ProjectManager
import com.fenriria.services.SubscriptionPrefsManager
import com.fenriria.services.UserProfileManager
import com.fenriria.services.appconfig.AppConfigManager
import com.fenriria.services.event_tracking.EventFlushingStrategy
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.ui.items.ItemsBookmarkStore
import com.fenriria.ui.subscription.SubscriptionHandler

class AppContainer(
    val application: App,
) {
    val appDatabase by lazy {
        AppDatabase.getInstance(application)
    }

    val roomOfflineDatabase by lazy {
        RoomOfflineDatabase.getInstance(application)
    }

    val noSQLOfflineDatabase by lazy {
        NoSQLOfflineDatabase.getInstance(application)
    }

    val networkHelper by lazy { NetworkHelper(application) }

    val imageDownloader by lazy {
        ImageDownloader.getInstance(application)
    }

    /**
     * The manager and its flushing strategy each get a DAO from trackingEventDao() on the same app
     * database.
     */
    val eventTrackingManager by lazy {
        EventTrackingManager(
            networkHelper,
            appDatabase.trackingEventDao(),
            EventFlushingStrategy(appDatabase.trackingEventDao(), application)
        )
    }

    val cloudFunctionHandler by lazy {
        CloudFunctionHandler(
            application,
            appDatabase.cachedFunctionCallDao()
        )
    }

    val itemsManager by lazy {
        ItemsManager(
            roomOfflineDatabase.offlineDao(),
            roomOfflineDatabase.finalizedDao(),
            application.applicationScope
        )
    }

    val adsStore by lazy {
        AdsStore(noSQLOfflineDatabase.noSQLDataDao())
    }

    /**
     * categoriesHelper is declared further down but works here, because reading it at this point
     * builds it from appDatabase on demand.
     */
    val itemsDownloadManager by lazy {
        ItemsDownloadManager(
            application,
            roomOfflineDatabase.offlineDao(),
            roomOfflineDatabase.finalizedDao(),
            categoriesHelper
        )
    }

    /**
     * The first read of this property also builds itemsManager, adsStore, itemsDownloadManager
     * (and through it categoriesHelper) and imageDownloader, and fetches the app, Room offline and
     * NoSQL offline database instances.
     */
    val appConfigManager by lazy {
        AppConfigManager(
            application,
            appDatabase,
            roomOfflineDatabase,
            itemsManager,
            adsStore,
            itemsDownloadManager,
            imageDownloader
        )
    }

    val commentsService by lazy {
        CommentService()
    }

    /**
     * Project entities come from the Room offline database while project metadata comes from
     * appDatabase, so this manager spans both stores.
     */
    val projectManager by lazy {
        ProjectManager(
            roomOfflineDatabase.projectEntityDao(),
            appDatabase.projectMetadataDao()
        )
    }

    val subscriptionPrefsManager by lazy {
        SubscriptionPrefsManager(application)
    }

    /**
     * application.billingClient is read on the first access to this property, not when the
     * container is created.
     */
    val subscriptionHandler by lazy {
        SubscriptionHandler(
            appDatabase.subscriptionDao(),
            appDatabase.projectMetadataDao(),
            application.billingClient
        )
    }

    val categoriesHelper: CategoriesHelper by lazy {
        CategoriesHelper(appDatabase.categoryEntityDao())
    }

    val userProfileManager: UserProfileManager by lazy {
        UserProfileManager()
    }

    val appNotificationManager: AppNotificationManager by lazy {
        AppNotificationManager(application)
    }

    val itemsBookmarkStore: ItemsBookmarkStore by lazy {
        ItemsBookmarkStore(application)
    }
}
