package com.fenriria.database.models

import com.google.firebase.database.IgnoreExtraProperties
import com.fenriria.app_database.entities.SectionMetadata
import com.fenriria.offline.ProjectAccessControl
import com.fenriria.services.FileData
import java.util.Locale
import timber.log.Timber

/**
 * Fields in the stored data that this class lacks are ignored instead of failing deserialization.
 */
@IgnoreExtraProperties
data class BookModel(
    val active: Any? = null,
    val coverImageUrl: String? = null,
    val id: String? = null,
    val lastUpdated: String? = null,
    val title: String? = null,
    val forSale: Boolean? = false,
    val blurb: String? = "",
    private val toc: ArrayList<TOC_Data>? = null,
    val categories: ArrayList<String>? = null,
    val projectSchemaVersion: String = "2.0",
    val bookmarkEnabled: Boolean = true,
    val downloadEnabled: Boolean = true,
    var accessControl: ProjectAccessControl? = null,
    val sectionsMetadata: List<SectionMetadata> = ArrayList()
) {

    enum class BookContentType {
        Item, File, Folder, Form, Url
    }

    fun findImmediateParentHeader(childId: String, tocId: String?): DefaultChildHeader? {
        // If tocId is provided, search only within that TOC item
        if (tocId != null) {
            // When tocId is given but matches nothing, the result is null; there is no fallback to
            // searching every TOC item.
            val matchingTocItem = toc?.firstOrNull { it.matchesSection(tocId) }
            matchingTocItem?.let {
                val parentHeader = it.findImmediateParentHeader(childId)
                if (parentHeader != null) return parentHeader
            }
        } else {
            // If tocId is null, search in all TOC items
            toc?.forEach { tocData ->
                val parentHeader = tocData.findImmediateParentHeader(childId)
                if (parentHeader != null) return parentHeader
            }
        }

        // If no header is found within the TOC items, return null
        return null
    }

    fun findAccessControlByChildId(id: String): ProjectAccessControl? {
        // Search recursively in all TOC items and all nested children (sub-children of sub-children)
        return findAccessControlByChildIdFromTOC(id, this.accessControl)
    }

    private fun findAccessControlByChildIdFromTOC(
        id: String,
        parentAccessControl: ProjectAccessControl?
    ): ProjectAccessControl? {
        // Hidden TOC items are searched too, so hidden sections still resolve their access
        // control.
        for (tocItem in getAllTocItems()) {
            // Inherit accessControl from parent if the current item doesn't have one or if it is marked as inherited
            val currentAccessControl = tocItem.accessControl
                ?.takeIf { !it.inherited } // Use parent if inherited is true
                ?: parentAccessControl // Inherit from the parent

            // Check if this TOC item matches the given id
            if (tocItem.matchesSection(id)) {
                return currentAccessControl
            }

            // Recursively search in all children of the current item
            val result = findAccessControlByChildIdFromChildren(
                id,
                tocItem.children ?: emptyList(),
                currentAccessControl
            )
            if (result != null) {
                return result
            }
        }
        return null
    }

    private fun findAccessControlByChildIdFromChildren(
        id: String,
        children: List<Children>,
        parentAccessControl: ProjectAccessControl?
    ): ProjectAccessControl? {
        // Depth-first, first match wins. A match whose effective control is null returns null,
        // which reads the same as "not found", so the caller goes on to the next sibling.
        for (child in children) {
            // Inherit accessControl from parent if the current item doesn't have one or if it is marked as inherited
            val currentAccessControl = child.accessControl
                ?.takeIf { !it.inherited } // Use parent if inherited is true
                ?: parentAccessControl // Inherit from the parent

            // Check if this child matches the given id
            if (child.matchesSection(id)) {
                return currentAccessControl
            }

            // Recursively search in all children of the current child
            val result =
                findAccessControlByChildIdFromChildren(
                    id,
                    child.children ?: emptyList(),
                    currentAccessControl
                )
            if (result != null) {
                return result
            }
        }
        return null
    }

    fun getFileAndUrlSectionsMetadata(): List<SectionMetadata> {
        return sectionsMetadata.filter { it.isFileOrUrl() }
    }

    fun getAccessControlMap(): Map<String, ProjectAccessControl> {
        val accessControlMap = mutableMapOf<String, ProjectAccessControl>()

        // Add the project-level access control
        accessControl?.let {
            // Throws if the project has access control but no id.
            accessControlMap[id!!] = it
        }

        // Iterate through TOC items to collect access controls for TOC and their children
        getTocItems().forEach { tocItem ->
            tocItem.accessControl?.let {
                accessControlMap[tocItem.id!!] = it
            }

            // Iterate through main children and collect access controls
            tocItem.getMainChildren().forEach { child ->
                child.accessControl?.let {
                    accessControlMap[child.id!!] = it
                }
            }
        }

        return accessControlMap
    }

    fun active(): Boolean {
        when (active) {
            is Boolean -> {
                return active
            }

            else -> {
                val activeString = active.toString()
                // Any non-Boolean value counts as active when it is null (stringified as "null"),
                // empty, or "true"/"yes" in any case; anything else, such as "no" or "1", is
                // inactive.
                return if (activeString.isEmpty() || activeString.lowercase(Locale.getDefault()) == "true" || activeString == "null" || activeString.lowercase(
                        Locale.getDefault()
                    ) == "yes"
                ) {
                    true
                } else {
                    false
                }
            }
        }
    }

    fun getTocItems(): List<TOC_Data> = getAllTOCItems()

    /**
     * Unlike getAllTocItems, this drops items whose access control is hidden unless includeHidden
     * is true.
     */
    fun getAllTOCItems(includeHidden: Boolean = false): List<TOC_Data> {
        return toc?.filter {
            includeHidden || it.accessControl?.hidden != true
        } ?: emptyList()
    }

    /**
     * Returns every TOC item, hidden ones included.
     */
    fun getAllTocItems(): List<TOC_Data> {
        return toc ?: emptyList()
    }

    fun getChildren(includeHiddenItems: Boolean = false): List<Children> {
        val childrens = mutableListOf<Children>()
        val tocItems = if (includeHiddenItems) getAllTocItems() else getAllTOCItems()
        tocItems.forEach {
            Timber.e("TOC: [${it.id} - ${it.getNameOrTitle()}] => ${it.defaultChildHeader}")
            val tocChildren = it.getChildren(includeHiddenItems)
            // Overwrites each child's defaultChildHeader with its TOC item's header, which mutates
            // the returned Children objects.
            tocChildren.forEach { child ->
                child.defaultChildHeader = it.defaultChildHeader
            }
            childrens.addAll(tocChildren)
        }
        return childrens
    }

    fun getFileChildrens(): List<Children> =
        getChildren(false).filter { it.type.equals("File", ignoreCase = true) }

    fun getTocOfChild(id: String?): TOC_Data? {
        if (id == null)
            return null
        // The first TOC item whose own id or a direct child's id matches wins.
        toc?.forEach {
            if (it.id == id)
                return it
            val hasChild = it.getChildren().any { it.id == id }
            if (hasChild)
                return it
        }
        return null
    }

    fun hasChild(id: String): Boolean {
        // TOC ids come from visible items only, while child ids include hidden children.
        val tocIds = getTocItems().map { it.id }
        if (tocIds.contains(id))
            return true
        val childIds = getChildren(true).map { it.id }
        return childIds.contains(id)
    }

    fun getFileDataList(): List<FileData> {
        // Hidden items are included so every section gets a FileData entry.
        val allTOCItems = getAllTOCItems(true)
        return allTOCItems.flatMap { item ->
            val fd =
                FileData(
                    item.id.toString(),
                    id.toString(),
                    item.sectionId.toString(),
                    item.getNameOrTitle(),
                    item.version,
                    lastUpdated?.toLongOrNull() ?: 0L,
                    item.contentType,
                    item.defaultChildHeader,
                    item.linkedUrl
                )
            val children = item.getChildren(true).map { child ->
                FileData(
                    child.id.toString(),
                    id.toString(),
                    child.sectionId.toString(),
                    child.getNameOrTitle().toString(),
                    child.version,
                    lastUpdated?.toLongOrNull() ?: 0L,
                    child.contentType,
                    findImmediateParentHeader(child.id.toString(), item.id),
                    child.linkedUrl
                )
            }
            // Each TOC item is listed before its children, e.g. one item with two children gives
            // three entries.
            listOf(fd) + children
        }
    }
}
