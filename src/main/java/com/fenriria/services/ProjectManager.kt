/*
 * Serves project entities local-first: a DAO cache is read, then a "getProject" callable cloud
 * function is queried and its result written back into the same table. getProjectEntityFlow
 * streams Loading, the cached copy and the fresh copy in turn. getProjectEntity returns the cache
 * or fetches once, optionally behind the app loading overlay. Content IDs are also mapped to
 * project metadata for bookmark tracking.
 */
package com.fenriria.services

import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.fenriria.app_database.dao.ProjectMetadataDao
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.offline.ProjectEntity
import com.fenriria.offline.ProjectEntityDao
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.utils.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class ProjectManager (private val projectDao: ProjectEntityDao, private val projectMetadataDao: ProjectMetadataDao) {

    /**
     * With a cached row and a failed call, collectors see Loading then Success(local) and no
     * error; with no row and a failed call, they see Loading then Error.
     */
    fun getProjectEntityFlow(projectId: String): Flow<Resource<ProjectEntity>> =
        flow {
            emit(Resource.Loading())

            // 1. Emit local
            val local = projectDao.getProjectEntityByIdCO(projectId)
            if (local != null) {
                emit(Resource.Success(local))
            }

            // 2. Try network, passing the local last-updated timestamp if there is one
            val localLastUpdated = local?.toBookModel()?.lastUpdated?.toLongOrNull()
            val networkResult = getProjectFromNetwork(projectId,localLastUpdated)

            if (networkResult is Resource.Success) {
                // Always emit the newest data!
                emit(networkResult)
            } else {
                // If local is null AND network failed, emit failure
                if (local == null) {
                    emit(Resource.Error(Exception("Project not found")))
                }
            }
        }.flowOn(Dispatchers.IO)

    private suspend fun getProjectFromNetwork(
        projectId: String,
        lastUpdated: Long? = null
    ): Resource<ProjectEntity> {
        return try {
            val map = mutableMapOf<String, Any>("id" to projectId)
            // The key is left out entirely, not sent as null, when no timestamp is known.
            lastUpdated?.let { map["lastUpdated"] = it }

            val response = Firebase.functions.getHttpsCallable("getProject").call(map).await()
            val data = response.data as Map<String, Any>

            // A missing or non-"ok" status returns Error without touching the local table.
            if (data["status"] != "ok") {
                Timber.e("Error getting project with id: $projectId, response: $data")
                return Resource.Error(Exception("Project not found"))
            }

            val projectMap = data["project"] as Map<String, Any>
            val entity = ProjectEntity.fromSnapshot(projectMap)

            // Save to DB
            projectDao.insertAllCO(listOf(entity))

            Resource.Success(entity)
        } catch (e: Exception) {
            Timber.e(e, "Error getting project with id: $projectId")
            Resource.Error(e)
        }
    }

    suspend fun getProjectEntity(
        projectId: String,
        setAppLoading: Boolean = false
    ): Resource<ProjectEntity> {
        val local = projectDao.getProjectEntityByIdCO(projectId)
        // A cached row is returned as is and is never refreshed from the network by this method.
        if (local != null) {
            return Resource.Success(local)
        }

        return wrapSuspendInAppLoading(setAppLoading) {
            getProjectFromNetwork(projectId)
        }
    }


    fun getProjectMetadata(contentID:String):ProjectMetadataEntity?{
        // Returns the first listed project with a section matching contentID, or null when none
        // does; the DAO is read on the caller's thread.
        return projectMetadataDao.getProjectsList().firstOrNull { metadata ->
            metadata.fileAndUrlSectionsMetadata.any { section ->
                section.matchesSection(contentID)
            }
        }
    }
    fun trackBookmarkClickedEvent(contentId: String,eventTrackingManager: EventTrackingManager){
        // Runs detached from any caller scope; no event is tracked when no metadata matches.
        GlobalScope.launch{
            val metadata = getProjectMetadata(contentId)
            if(metadata!=null){
                eventTrackingManager.trackProjectSectionClickedFromBookmarks(metadata.id,contentId)
            }
        }
    }



}
