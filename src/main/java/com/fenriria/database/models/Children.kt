/*
 * Represents one node in a nested content tree: Firebase fills it from the database, and it
 * travels between Android components as a Parcelable. Most methods walk the `children` list
 * recursively. `getChildren` flattens the tree into a list, node first, and attaches a
 * `parentCell` to each copy. The `find…` methods return a value held by the parent of a matching
 * child. `getImageLinks` collects the image URLs of the visible nodes. `writeToParcel` and
 * `CREATOR` must write and read the fields in the same order, with a 0/1 int flag before each
 * nullable nested object and a count before the children.
 */
package com.fenriria.database.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.database.InMemoryCache
import com.fenriria.offline.ProjectAccessControl
import kotlinx.parcelize.parcelableCreator

/**
 * Firebase skips database keys that have no matching property. Being a data class gives `copy()`,
 * which `getChildren` uses. `defaulttablecell` is the fallback that `getDefaultOrTableCell`
 * returns when `tableCell` is null.
 */
@IgnoreExtraProperties
data class Children(
        val coverImageShownOnTOC: Boolean = false,
        val headerImageUrl: String? = null,
        val id: String? = null,
        val sectionId: String? = null,
        val active: Any? = null,
        val latitude: Any? = null,
        var longitude: Any? = null,
        var showTitleOnTOC: Boolean = true,
        var tags: String? = null,
        var title: String? = null,
        val name: String? = null,
        var tocImageUrl: String? = null,
        var type: String? = null,
        val linkedUrl: String? = null,
        var tableCell: TableCell? = null,
        val children: ArrayList<Children>? = null,
        val defaultChildHeaderImageUrl: String = "",
        val defaultChildTableCell: TableCell? = null,
        val parentCell: TableCell? = null,
        val version: String = "default",
        var accessControl: ProjectAccessControl? = null,
        var defaultChildHeader: DefaultChildHeader? = null,
        var defaulttablecell: TableCell = TableCell(
                backgroundColor = "#FFFFFF",
                backgroundImageUrl = "",
                cellHeight = 72L,
                layout = "OneLine",
                showIcon = false,
                mainLabel = Label(
                        fontColor = "#000000",
                        fontSize = 16,
                        text = "__name__"
                ),
                iconUrl = ""
        )
) : ItemContext(), ISection, Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Children> = object : Parcelable.Creator<Children> {
            override fun createFromParcel(p: Parcel): Children {
                // Booleans travel as ints, and any nonzero value reads back as true.
                val coverImageShownOnTOC = p.readInt() != 0
                val headerImageUrl = p.readString()
                val id = p.readString()
                val sectionId = p.readString()
                // The `Any?` fields go through `readValue` with this class's loader, which matches
                // the `writeValue` calls in `writeToParcel`.
                val active = p.readValue(Children::class.java.classLoader)
                val latitude = p.readValue(Children::class.java.classLoader)
                val longitude = p.readValue(Children::class.java.classLoader)
                val showTitleOnTOC = p.readInt() != 0
                val tags = p.readString()
                val title = p.readString()
                val name = p.readString()
                val tocImageUrl = p.readString()
                val type = p.readString()
                val linkedUrl = p.readString()
                // A leading 0 means the writer stored no object, so nothing more is read for this
                // field.
                val tableCell = if (p.readInt() == 0) null else TableCell.CREATOR.createFromParcel(p)
                // Layout is a presence flag, then the size, then each child read recursively with
                // this same creator. A flag of 1 with size 0 gives an empty list, not null.
                val children: ArrayList<Children>? = if (p.readInt() == 0) null else {
                    val childrenSize = p.readInt()
                    ArrayList<Children>(childrenSize).apply {
                        repeat(childrenSize) {
                            add(CREATOR.createFromParcel(p))
                        }
                    }
                }
                // This field is non-null in the constructor, so the writer never writes a null
                // string here.
                val defaultChildHeaderImageUrl = p.readString()!!
                val defaultChildTableCell = if (p.readInt() == 0) null else TableCell.CREATOR.createFromParcel(p)
                val parentCell = if (p.readInt() == 0) null else TableCell.CREATOR.createFromParcel(p)
                val version = p.readString()!!
                // `parcelableCreator` from kotlinx.parcelize gets the creator generated for
                // `ProjectAccessControl`.
                val accessControl = if (p.readInt() == 0) null else parcelableCreator<ProjectAccessControl>().createFromParcel(p)
                val defaultChildHeader = if (p.readInt() == 0) null else DefaultChildHeader.CREATOR.createFromParcel(p)
                // Read with no presence flag, because `writeToParcel` writes this non-null cell
                // last and unconditionally.
                val defaulttablecell = TableCell.CREATOR.createFromParcel(p)

                // The arguments are positional, so they must follow the constructor's parameter
                // order exactly.
                return Children(
                        coverImageShownOnTOC,
                        headerImageUrl,
                        id,
                        sectionId,
                        active,
                        latitude,
                        longitude,
                        showTitleOnTOC,
                        tags,
                        title,
                        name,
                        tocImageUrl,
                        type,
                        linkedUrl,
                        tableCell,
                        children,
                        defaultChildHeaderImageUrl,
                        defaultChildTableCell,
                        parentCell,
                        version,
                        accessControl,
                        defaultChildHeader,
                        defaulttablecell
                )
            }

            override fun newArray(size: Int): Array<Children?> = arrayOfNulls(size)
        }
    }

    /**
     * Builds the map by serializing the whole node, nested children included, to JSON with Gson
     * and parsing it back. Each access repeats that work. Under Gson's default handling, numbers
     * come back as Double and nested objects as maps.
     */
    override val dataMap: Map<String, Any> get() {
        return Gson().fromJson(
                Gson().toJson(this@Children),
                object : TypeToken<Map<String, Any>>() {}.type
        )
    }

    /**
     * A match on either `id` or `sectionId` counts. For example, a node with id "a" and sectionId
     * "s" matches "a" and "s". A null argument never matches.
     */
    override fun matchesSection(sectionId: String?): Boolean {
        if (sectionId == null) return false
        return id == sectionId || this.sectionId == sectionId
    }

    /**
     * A child is dropped only when `accessControl.hidden` is exactly true; a null `accessControl`
     * or null `hidden` keeps it.
     */
    fun getMainChildren(): List<Children> {
        return children?.filter { it.accessControl?.hidden != true } ?: emptyList()
    }
    fun getAllChildren(): List<Children> {
        return children?: emptyList()
    }

    /**
     * Recursively fetches children information, handling both visible and hidden children.
     *
     * @param parentTableCell The table cell to use as `parentCell` of this node's copy.
     *                        If `null`, the default child table cell will be used.
     * @param includeHiddenChildren If `true`, both visible and hidden children will be included.
     *                               If `false`, only visible children will be included.
     * @return A list of `Children` objects containing the fetched information.
     */
    fun getChildren(
            parentTableCell: TableCell? = null,
            includeHiddenChildren: Boolean = false
    ): List<Children> {
        // Nodes are listed depth-first, each before its descendants: root A with children B (child
        // C) and D gives [A, B, C, D]. A hidden child's whole subtree is left out unless hidden
        // children are included. Each descendant's copy gets its own `defaultChildTableCell` as
        // `parentCell`.
        val result = mutableListOf<Children>()

        // Add the current node with appropriate parentCell
        result.add(
                this@Children.copy(parentCell = parentTableCell ?: this@Children.defaultChildTableCell)
        )

        // Determine which children to process based on the flag
        val childrenToProcess = if (includeHiddenChildren) getAllChildren() else getMainChildren()

        // Recursively process filtered children
        childrenToProcess.forEach { child ->
            result.addAll(
                    child.getChildren(
                            parentTableCell = child.defaultChildTableCell,
                            includeHiddenChildren = includeHiddenChildren
                    )
            )
        }

        return result
    }

    /**
     * The result includes this node itself when its type is "File" (any case), and only visible
     * subtrees are searched.
     */
    fun getFileChildrens(): List<Children>{
        return this.getChildren().filter { it.type.equals("File", true) }
    }


    /**
     * Null or empty links are skipped before reaching the cache.
     */
    fun cacheImage(link: String?, context: Context) {
        if (!link.isNullOrEmpty()) {
            InMemoryCache.insertImage(link, context)
        }
    }

    /**
     * The first three entries are always added, even as empty strings. Duplicates are kept, and
     * hidden subtrees are not visited.
     */
    fun getImageLinks(): List<String> {
        val images = mutableListOf<String>()
        images.add(headerImageUrl ?: "")
        images.add(tocImageUrl ?: "")
        images.add(defaultChildHeaderImageUrl)
        defaultChildTableCell?.iconUrl?.let(images::add)
        defaultChildTableCell?.backgroundImageUrl?.let(images::add)
        tableCell?.iconUrl?.let(images::add)
        tableCell?.backgroundImageUrl?.let(images::add)
        getMainChildren().forEach { images.addAll(it.getImageLinks()) }
        return images
    }

    /**
     * The search is depth-first and returns the first match; hidden children are searched too.
     * Only children are compared, so passing this node's own id finds nothing at this level.
     */
    fun findImmediateParent(childId: String): Children? {
        children?.forEach { child ->
            if (child.id == childId) {
                return this // Immediate parent found
            }
            val result = child.findImmediateParent(childId)
            if (result != null) {
                return result
            }
        }
        return null // Child not found in this subtree
    }



    /**
     * A direct child yields this node's `accessControl`. Deeper matches take the `accessControl`
     * of the parent that `findImmediateParent` finds in that child's subtree. A null result,
     * whether not found or a parent with null control, moves on to the next sibling.
     */
    fun getAccessControlUntilChild(childId: String): ProjectAccessControl? {
        children?.forEach { child ->
            if (child.id == childId) {
                return this@Children.accessControl // Return the parent's access control
            }
            val parentAccessControl = child.findImmediateParent(childId)?.accessControl
            if (parentAccessControl != null) {
                return parentAccessControl
            }
        }
        return null // Child not found in this subtree
    }


    /**
     * `name` wins whenever it is non-null, even if empty.
     */
    fun getNameOrTitle(): String? {
        return this@Children.name?: this@Children.title
    }
    fun isTableCellProvided(): Boolean {
        return tableCell != null
    }

    fun getDefaultOrTableCell(): TableCell{
        return tableCell?: defaulttablecell
    }


    /**
     * Returns the matching child's parent's `defaultChildTableCell`. If that cell is null, it
     * looks the same as not found, and the search goes on to later siblings.
     */
    fun findImmediateParentTableCell(childId: String): TableCell? {
        children?.forEach { child ->
            if (child.id == childId) {
                return this.defaultChildTableCell // Immediate parent found
            }
            val result = child.findImmediateParentTableCell(childId)
            if (result != null) {
                return result
            }
        }
        return null // Child not found in this subtree
    }

    /**
     * Pairs come in post-order, descendants before their parent. For root R (id "r") → X (id "x")
     * → Y, `getChildrenWithParentId("p")` gives [("x", Y), ("r", X), ("p", R)]. A node with a
     * non-empty children list and a null id throws at `!!`.
     */
    fun getChildrenWithParentId(parentId: String): Collection<Pair<String, Children>> {
        // Pair every descendant with its parent's id, then this node with the given parentId
        val result = mutableListOf<Pair<String, Children>>()
        this.children?.forEach { child ->
            result.addAll(child.getChildrenWithParentId(this.id!!))
        }
        result.add(parentId to this)
        return result
    }
    /**
     * Matching uses `matchesSection`, so a child's `sectionId` also counts. A parent whose header
     * is null is treated as not found.
     */
    fun findImmediateParentHeader(childId: String): DefaultChildHeader? {
        children?.forEach { child ->
            if (child.matchesSection(childId)) {
                return this.defaultChildHeader// Immediate parent found
            }
            val result = child.findImmediateParentHeader(childId)
            if (result != null) {
                return result
            }
        }
        return null // Child not found in this subtree
    }

    override val contentType: BookModel.BookContentType get() {
        // A null type is passed on as an empty string.
        return getBookContentType(type ?: "")
    }

    /// Parcelable implementation
    override fun describeContents(): Int {
        // 0 means the parcel holds no file descriptors.
        return 0
    }

    /**
     * The write order here must stay identical to the read order in `createFromParcel`; changing
     * one without the other misreads every later field.
     */
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeInt(if (coverImageShownOnTOC) 1 else 0)
        p.writeString(headerImageUrl)
        p.writeString(id)
        p.writeString(sectionId)
        p.writeValue(active)
        p.writeValue(latitude)
        p.writeValue(longitude)
        p.writeInt(if (showTitleOnTOC) 1 else 0)
        p.writeString(tags)
        p.writeString(title)
        p.writeString(name)
        p.writeString(tocImageUrl)
        p.writeString(type)
        p.writeString(linkedUrl)

        // Copying the `var` to a local lets Kotlin smart-cast it for the non-null write.
        val tableCell = this.tableCell
        if (tableCell == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            tableCell.writeToParcel(p, flags)
        }

        if (children == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            p.writeInt(children.size)
            children.forEach { it.writeToParcel(p, flags) }
        }

        // Written unconditionally because the type is non-null; the reader relies on this with
        // `!!`.
        p.writeString(defaultChildHeaderImageUrl)

        if (defaultChildTableCell == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            defaultChildTableCell.writeToParcel(p, flags)
        }

        if (parentCell == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            parentCell.writeToParcel(p, flags)
        }

        p.writeString(version)

        val accessControl = this.accessControl
        if (accessControl == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            accessControl.writeToParcel(p, flags)
        }

        val defaultChildHeader = this.defaultChildHeader
        if (defaultChildHeader == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            defaultChildHeader.writeToParcel(p, flags)
        }
        // Written last and without a flag, matching the final unconditional read in `CREATOR`.
        defaulttablecell.writeToParcel(p, flags)
    }

}
