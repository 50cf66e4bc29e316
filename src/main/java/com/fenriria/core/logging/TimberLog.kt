package com.fenriria.core.logging

// A custom class to hold tag and log message
data class TimberLog(
    val tag: String,
    val message: String
)
