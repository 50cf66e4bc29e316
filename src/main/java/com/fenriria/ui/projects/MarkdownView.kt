package com.fenriria.ui.projects

import android.content.Context
import com.fenriria.database.InMemoryCache
import com.fenriria.database.MarkupImageHelper
import com.fenriria.isOnline
import java.io.File

private const val TAG = "MarkDown"

fun escapeForText(mdText: String): String =
    mdText
        .replace("\\", "\\\\")
        .replace("\n", "\\\\n")
        .replace("\'", "\\\'")
        .replace("\r", "")


fun replaceImageUrlsWithFileUrls(mdText: String, context: Context): String {
    // extract all image URLs in the string
    val urls: List<String> =
        MarkupImageHelper.getImageLinksFromHtml(mdText)

    // initialize our output
    var output = mdText

    // loop through each URL
    for (url in urls) {
        // try to get the local File from the InMemoryCache; null if not found
        val file: File? = InMemoryCache.getFile(url, context)
        if (file != null) {
            // build a file:// URI
            val fileUri = file.toURI().toString()
            // replace every occurrence of this URL in the text
            output = output.replace(url, fileUri)
        }
    }
    return output
}


fun isNetworkAvailable(ctx: Context): Boolean {
    return ctx.isOnline()
}
