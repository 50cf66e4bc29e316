/*
 * Contract for sections that expose a content type and test whether a section id matches.
 */
package com.fenriria.database.models

interface ISection {
    val contentType:BookModel.BookContentType

    fun matchesSection(sectionId:String?):Boolean

    /**
     * Comparison ignores case, so "file" and "FILE" both map to File. Any unmatched or empty
     * string falls back to Item.
     */
    fun getBookContentType(type:String):BookModel.BookContentType{
        return if(type.equals("FORM",true)) BookModel.BookContentType.Form
            else if(type.equals("FILE",true)) BookModel.BookContentType.File
            else if(type.equals("FOLDER",true)) BookModel.BookContentType.Folder
            else if(type.equals("URL",true)) BookModel.BookContentType.Url
            else BookModel.BookContentType.Item
    }
}
