package com.fenriria.core.logging

import android.content.Context
import android.util.Log
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timber tree that appends each entry to cacheDir/timber_logs/<tag>.log; write errors are caught,
 * not thrown to the caller.
 */
class FileLoggingTree(val context: Context) : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            val log = formatLog(priority, tag, message)
            writeLogToFile(log)
        } catch (e: InterruptedException) {
            Timber.e(e, "Error enqueuing log message")
        }
    }

    // Function to write log to a file, one file per tag
    private fun writeLogToFile(log: TimberLog) {
        try {
            val logFilePath = getLogFilePath(log.tag) // Get file path based on the tag
            File(logFilePath).appendText(log.message) // Append log message to the respective file
        } catch (e: Exception) {
            // Straight to Logcat: through Timber it would come back to this tree and fail again
            Log.e("FileLoggingTree", "Error writing to log file", e)
        }
    }

    // Function to get the log file path based on the tag
    private fun getLogFilePath(tag: String): String {
        val logDir = File(context.cacheDir.absolutePath, "timber_logs")
        // Checked on every write, so the directory is recreated if the cache is cleared.
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        val logFile = File(logDir, "$tag.log") // One file per tag
        return logFile.absolutePath
    }

    // Function to format the log message
    private fun formatLog(priority: Int, tag: String?, message: String): TimberLog {
        // Built per call because SimpleDateFormat is not thread-safe and logging can come from any
        // thread.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val priorityStr = when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
        val formattedMessage = "[$timestamp][$priorityStr][$tag] $message"
        // A null or blank tag becomes "NoTag" so the file name is never empty.
        return TimberLog(tag = tag?.takeIf { it.isNotBlank() } ?: "NoTag", message = formattedMessage)
    }
}
