/*
 * Room entity for one project's metadata: its texts, access control, timestamps, linked
 * subscriptions and a list of section entries. Section lookups match either of a section's two
 * ids, the price text comes from matching subscription ids against a list the caller passes in,
 * and fromMap builds an instance from a loosely typed map.
 */
package com.fenriria.app_database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.fenriria.database.models.BookModel
import com.fenriria.database.Projects
import com.fenriria.offline.ProjectAccessControl
import com.fenriria.ui.projects.UpdatedBy
import timber.log.Timber

@Entity
data class ProjectMetadataEntity(
    @PrimaryKey
    val id: String = "",
    val title: String = "",
    val accessControl: ProjectAccessControl? = null,
    val lastUpdated: Long = 0,
    val lastUpdatedBy: UpdatedBy? = null,
    val projectSchemaVersion: String? = null,
    val createdOn: Long = 0,
    val blurb: String? = null,
    val coverImageUrl: String? = null,
    val subscriptionsMetadata: Map<String, SubscriptionMetadata> = mapOf(),
    val sectionsMetadata: List<SectionMetadata> = arrayListOf()
) {

    /**
     * Recomputed on each access, keeping only file, general and url entries in list order.
     */
    val fileAndUrlSectionsMetadata: List<SectionMetadata>
        get() = sectionsMetadata.filter { it.isFileOrUrl() }

    fun getSortOrder(availableProjects: ArrayList<Projects>?): Int {
        // Falls back to 0 when the list is null or has no project with this id.
        return availableProjects?.find { it.projectId == id }?.position ?: 0
    }

    fun getPriceText(allSubscriptions: List<SubscriptionEntity>): String {
        // Only the ids stored in the metadata values are compared; the map keys are not consulted.
        val subscriptions = allSubscriptions.filter {
            subscriptionsMetadata.values.map { x -> x.id }.contains(it.id)
        }
        return if (isProjectFree(allSubscriptions)) {
            "FREE"
        } else {
            val fromPrice = subscriptions.minByOrNull { it.price.toDouble() }
            val toPrice = subscriptions.maxByOrNull { it.price.toDouble() }
            // Example: matched prices 4.99 and 9.99 give "$4.99 - $9.99"; with a single match both
            // ends are the same entry, giving "$4.99".
            if (fromPrice == toPrice) {
                "$" + fromPrice?.price
            } else {
                "$" + fromPrice?.price + " - $" + toPrice?.price
            }
        }
    }

    fun findFileSection(fileId: String): SectionMetadata? {
        // Returns the first match in list order, or null when no entry matches.
        return fileAndUrlSectionsMetadata.find { it.id == fileId || it.sectionId == fileId }
    }

    fun findSection(sectionId: String): SectionMetadata? {
        return sectionsMetadata.find { it.sectionId == sectionId || it.id == sectionId }
    }

    /** The book as far as the metadata tells it: id, texts, access control and sections. */
    fun toBookModel(): BookModel? = BookModel(
        id = id, title = title, blurb = blurb, coverImageUrl = coverImageUrl,
        lastUpdated = lastUpdated.toString(), accessControl = accessControl,
        projectSchemaVersion = projectSchemaVersion ?: "2.0", sectionsMetadata = sectionsMetadata
    )

    private fun isProjectFree(allSubscriptions: List<SubscriptionEntity>): Boolean {
        // True when no given subscription matches, which includes an empty list or an empty
        // metadata map.
        return allSubscriptions.filter {
            subscriptionsMetadata.values.map { it.id }.contains(it.id)
        }.isEmpty()
    }

    companion object {
        fun fromMap(map: Map<String, Any>): ProjectMetadataEntity? {
            return try {
                // Converting the map to JSON and parsing it back lets Gson fill fields by name;
                // any exception is logged and becomes null.
                val json = Gson().toJson(map)
                Gson().fromJson<ProjectMetadataEntity?>(json, ProjectMetadataEntity::class.java)
            } catch (e: Exception) {
                Timber.e("Error parsing project metadata: $e")
                null
            }
        }
    }
}
