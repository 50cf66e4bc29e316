package com.fenriria.database

import java.io.File

/**
 * A null fileName throws; a null directory resolves the name against the working directory.
 */
fun fileExists(directory: File?, fileName: String?): Boolean {
    val file = File(directory, fileName!!)
    return file.exists() // Returns true if file already exists
}
