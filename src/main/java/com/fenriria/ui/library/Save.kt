package com.fenriria.ui.library

import android.content.Context
import java.io.File

/**
 * Writes text to cacheDir/<dirName>/<fileName>.json, creating the folder; AppConfigViewModel reads
 * the profile back from there.
 */
fun save(context: Context, text: String, fileName: String, dirName: String) {
    val dir = File(context.cacheDir, dirName)
    dir.mkdirs()
    File(dir, "$fileName.json").writeText(text, Charsets.UTF_8)
}
