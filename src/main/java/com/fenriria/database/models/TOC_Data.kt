/*
 * Models one table-of-contents section read from Firebase and passed between Android components as
 * a Parcelable, along with its nested Children tree. Lookups for a child's parent header, table
 * cell or header image check the top-level children in list order and fall back to this section's
 * own defaults. Secondary titles and dataMap both come from serializing the object to JSON with
 * Gson and reading it back as a map. Children whose accessControl marks them hidden are dropped by
 * getMainChildren, and so from getImageLinks and by default from getChildren.
 */
package com.fenriria.database.models

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.offline.ProjectAccessControl
import com.fenriria.ui.projects.UpdatedBy
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import timber.log.Timber
import java.lang.reflect.Type

@Parcelize
@IgnoreExtraProperties
data class TOC_Data(

    val defaultChildHeaderImageUrl : String? = null,
    val headerImageShownOnTOC      : Boolean = false,
    val headerImageUrl             : String? = null,
    val id                         : String? = null,
    val sectionId                  : String? = null,
    val lastUpdated                : @RawValue Any? = null,
    val latitude                   : @RawValue Any? = null,
    val longitude                  : @RawValue Any? = null,
    val marketingText              : String? = "",
    val paidAccess                 : Boolean? = false,
    val showTitleOnTOC             : Boolean = true,
    val title                      : String = "",
    val name                       : String? = null,
    val type                       : String? = "",
    val linkedUrl                  : String? = null,
    val lastUpdatedBy              : UpdatedBy? = null,
    val tocBackgroundImageUrl      : String? = null,
    val defaultChildTableCell      : TableCell? = null,
    val tableCell                  : TableCell? = null,
    val children                   : ArrayList<Children>?= null,
    val version                    : String = "default",
    val defaultChildHeader         : DefaultChildHeader? = null,
    var accessControl              : ProjectAccessControl? = null
) : ItemContext(), ISection {

    /**
     * Fallback cell: white background, height 72, one line, black size-16 label whose text is the
     * "__name__" placeholder.
     */
    var defaulttablecell: TableCell = TableCell("#FFFFFF", "", 72, "OneLine", false, Label("#000000", 16, "__name__"), "")

    fun isUrl(): Boolean = type.equals("url",true)

    fun getSecondaryTitle(): String? {

        val tcell = tableCell

        if (tcell != null){

            // The label text names a field in double underscores; "__marketingText__" becomes the
            // key "marketingText", which is looked up in a Gson map of this object, so a missing
            // or null field gives null.
            val fieldNameRaw = tcell.secondaryLabel?.text
            if(!fieldNameRaw.isNullOrEmpty()){
                val dataMap = Gson().fromJson<HashMap<*,*>>(Gson().toJson(this), HashMap::class.java)!!

                val fieldName = fieldNameRaw.replace("__","")
                return dataMap[fieldName]?.toString()
            }

        }

        return null
    }

    fun getClickable(): Boolean {
        return !isHeader()
    }

    /**
     * A Folder counts as a header only when it has no children; type "folder" with a null or empty
     * list is a header and so not clickable.
     */
    fun isHeader(): Boolean {
        return type.equals("Folder", true) && children.isNullOrEmpty()
    }

    /**
     * A non-null name wins even when it is empty.
     */
    fun getNameOrTitle(): String {
        return name?:title
    }

    /**
     * The result holds only what each top-level child returns from its own getChildren, given that
     * child's defaultChildTableCell.
     */
    fun getChildren(includeHiddenItems: Boolean = false): List<Children> {

        val children = arrayListOf<Children>()

        (if (includeHiddenItems) getAllChildren() else getMainChildren()).forEach { parent ->

            children.addAll(parent.getChildren(parent.defaultChildTableCell,includeHiddenItems))

        }

        return children
    }

    /**
     * The sequence is lazy, so the search stops at the first child that finds a match.
     */
    fun findImmediateParentHeaderImage(childId: String): Children? {
        return  children?.asSequence()?.mapNotNull {
            it.findImmediateParent(childId)
        }?.firstOrNull()
    }

    fun findImmediateParentHeader(childId: String): DefaultChildHeader? {

         val immediateParentHeader =  children?.asSequence()?.mapNotNull {
            it.findImmediateParentHeader(childId)
        }?.firstOrNull()

        // When no child finds the parent, the section-level defaultChildHeader is used.
        return immediateParentHeader ?: defaultChildHeader
    }

    fun findImmediateParentTableCell(childId: String): TableCell? {

        // Each candidate cell, even a null one, is logged until the first non-null match.
        return (children?.asSequence()?.mapNotNull {
            it.findImmediateParentTableCell(childId).also { cell ->

                Timber.e("Finding parent table cell for child ${it.getNameOrTitle()} => $cell")
            }
        }?.firstOrNull()) ?: defaultChildTableCell
    }

    fun getImageLinks(): List<String> {
        val links = mutableListOf<String>()
        // Missing top-level URLs are added as empty strings, so the list always begins with three
        // entries; cell URLs are added only when set.
        links.add(defaultChildHeaderImageUrl ?: "")
        links.add(headerImageUrl ?: "")
        links.add(tocBackgroundImageUrl ?: "")
        defaultChildTableCell?.iconUrl?.let { links.add(it) }
        defaultChildTableCell?.backgroundImageUrl?.let { links.add(it) }
        tableCell?.iconUrl?.let { links.add(it) }
        tableCell?.backgroundImageUrl?.let { links.add(it) }
        getMainChildren().forEach {
            links.addAll(it.getImageLinks())
        }
        return links
    }

    fun    getMainChildren(): List<Children> {
        return children?.filter { it.accessControl?.hidden != true } ?: emptyList()
    }

    fun getAllChildren(): List<Children> {
        return children ?: emptyList()
    }

    /**
     * Rebuilt on every access through a full JSON round trip, in which Gson reads numbers back as
     * Double.
     */
    override val dataMap: Map<String, Any> get() {
        val json = Gson().toJson(this)
        val type: Type = object: TypeToken<Map<String, Any>>(){}.type
        return Gson().fromJson(json,type)
    }

    fun getChildrenTitle(childId: String?): String? {

        // A null child id means the section itself.
        if(childId == null){
            return getNameOrTitle()
        }

        // Only visible flattened children are searched.
        return getChildren().firstOrNull {
            it.id == childId
        }?.getNameOrTitle()
    }

    override fun matchesSection(sectionId: String?): Boolean {
        // A null id never matches.
        sectionId ?: return false
        return id == sectionId || this.sectionId == sectionId
    }

    override val contentType: BookModel.BookContentType get() {
        // A null type is passed on as an empty string.
        return getBookContentType(type ?: "")
    }
}
