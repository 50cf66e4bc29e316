/*
 * Records in-app analytics events as rows in a local database and leaves uploading to a separate
 * flushing strategy. Each public track method wraps its arguments in an InAppEvent, whose
 * eventString names the event, and passes it to the single synchronized track method. That method
 * stamps the event with a unique, rising millisecond timestamp, the current online state and the
 * signed-in user id. It adds error details as JSON when there are any, then inserts a
 * TrackingEvent through the DAO. Tracking only writes locally, and flushLogs is the only path to
 * the flushing strategy.
 */
package com.fenriria.services.event_tracking

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.fenriria.NetworkHelper
import com.fenriria.app_database.dao.TrackingEventDao
import com.fenriria.app_database.entities.TrackingEvent
import com.fenriria.ui.home.HomeSection
import timber.log.Timber

class EventTrackingManager(
    private val networkHelper: NetworkHelper,
    private val trackingEventDao: TrackingEventDao,
    private val eventFlushingStrategy: EventFlushingStrategy
) {
    /**
     * Goes through trackAppViewViewed with the tab's tabId, so a tab view is stored as the same
     * event type as any other view.
     */
    fun trackAppTabViewed(tab: HomeSection) {
        trackAppViewViewed(tab.tabId)
    }

    fun trackFileViewed(fileId: String) {
        track(FileViewed(fileId = fileId))
    }

    fun trackProjectSectionViewed(projectId: String, sectionId: String) {
        track(ProjectSectionViewed(projectId, sectionId))
    }

    fun trackProjectSectionDownloaded(projectId: String, sectionId: String) {
        track(ProjectSectionDownloaded(projectId, sectionId))
    }

    fun trackProjectSectionClicked(projectId: String, sectionId: String) {
        track(ProjectSectionClicked(projectId, sectionId))
    }

    fun trackGeneralError(errorData: Map<String, Any>, exception: Exception? = null) {
        // The map is copied so the caller's map is left unchanged when the exception keys are
        // added.
        val mutableErrorData = errorData.toMutableMap()
        exception?.let {
            // These keys overwrite any caller entries named "exception" or "trace".
            mutableErrorData["exception"] = it.toString()
            mutableErrorData["trace"] = it.stackTraceToString()
        }

        // With an empty errorData and no exception, the map stays empty, so track leaves the row's
        // errorData unset.
        track(GeneralError, mutableErrorData)
    }

    fun trackUserEvent(event: InAppUserEvent) {
        track(event)
    }

    fun trackSubscriptionEvent(event: InAppSubscriptionEvent) {
        track(event)
    }

    /**
     * Holds the last timestamp handed out. It is only read and written inside the synchronized
     * track, so two threads cannot take the same value.
     */
    private var lastTimestamp = 0L

    @Synchronized
    private fun track(eventType: InAppEvent, errorData: Map<String, Any> = emptyMap()) {
        Timber.d("Tracking Event: $eventType")
        // The timestamp is the event's key: an event in the same millisecond as the last one takes the next.
        val timestamp = maxOf(System.currentTimeMillis(), lastTimestamp + 1).also { lastTimestamp = it }
        val isOnline = networkHelper.isOnline()
        val eventString = eventType.eventString
        // With no signed-in user, an empty string is stored as the sender.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""

        val event = TrackingEvent(
            timestamp = timestamp,
            online = isOnline,
            event = eventString,
            from = userId
        )

        if (errorData.isNotEmpty()) {
            event.errorData = Gson().toJson(errorData)
        }

        // The insert runs while the lock is held, so concurrent track calls wait for each other's
        // row to be written.
        trackingEventDao.insert(event)
    }

    suspend fun flushLogs(): Result<Int> {
        // The strategy's Result is passed back unchanged, and no lock is taken here.
        return eventFlushingStrategy.flushEvents()
    }

    fun trackFormSubmit(formId: String) {
        track(FormSubmit(formId))
    }

    fun trackProjectViewed(projectId: String) {
        track(ProjectViewed(projectId = projectId))
    }

    fun trackAppOpened() {
        track(AppOpened)
    }

    fun trackAppBroughtToForeground() {
        track(AppBroughtToForeground)
    }

    fun trackAppBroughtToBackground() {
        track(AppBroughtToBackground)
    }

    fun trackAppViewViewed(view: String) {
        track(AppViewViewed(view = view))
    }

    fun trackFileLinkClicked(fileId: String, url: String) {
        track(FileLinkClicked(fileId, url))
    }

    fun trackFormViewed(formId: String) {
        track(FormViewed(formId))
    }

    fun trackItemSchemaSuggestedRecord(itemSchemaId: String) {
        track(ItemSchemaSuggestedRecord(itemSchemaId))
    }

    fun trackItemSchemaViewedRecord(itemSchemaId: String, recordId: String) {
        track(ItemSchemaViewedRecord(itemSchemaId, recordId))
    }

    fun trackItemSchemaCommentedRecord(itemSchemaId: String, recordId: String) {
        // The method name says "Commented", but the event recorded is
        // ItemSchemaCommentAddedRecord.
        track(ItemSchemaCommentAddedRecord(itemSchemaId, recordId))
    }

    fun trackItemSchemaCommentViewedRecord(itemSchemaId: String, recordId: String) {
        track(ItemSchemaCommentViewedRecord(itemSchemaId, recordId))
    }

    fun trackItemSchemaRecordLinkClicked(
        itemSchemaId: String,
        recordId: String,
        url: String
    ) {
        track(ItemSchemaRecordLinkClicked(itemSchemaId, recordId, url))
    }

    fun trackSectionBookmark(projectId: String, sectionId: String, bookmarked: Boolean) {
        // Both bookmarking and unbookmarking use one event type, with the flag carried inside the
        // event.
        track(ProjectSectionBookmarked(projectId, sectionId, bookmarked))
    }

    fun trackProjectsBookmarksViewed(projectId: String) {
        track(ProjectsBookmarksViewed(projectId))
    }

    fun trackProjectSectionClickedFromBookmarks(projectId: String, sectionId: String) {
        // This is a separate event type from the plain section click recorded by
        // trackProjectSectionClicked.
        track(ProjectSectionBookmarkClicked(projectId, sectionId))
    }

    fun trackLibraryCategoryViewed(id: String) {
        track(LibraryCategoryViewed(id))
    }

    fun trackAdViewed(adId: String) {
        track(AdViewed(adId))
    }

    fun trackAdClicked(adId: String) {
        track(AdClicked(adId))
    }

    fun trackAdOpened(adId: String) {
        track(AdOpened(adId))
    }

    fun trackNotificationOpenedEvent(notificationId: String) {
        track(NotificationOpened(notificationId))
    }

    fun trackNotificationReceivedWhileInForeground(notificationId: String) {
        track(NotificationReceivedWhileInForeground(notificationId))
    }
}
