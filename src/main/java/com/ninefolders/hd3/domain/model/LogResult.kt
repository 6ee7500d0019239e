package com.ninefolders.hd3.domain.model

/** The outcome of collecting the program's logs for a problem report. */
sealed interface LogResult {
    data object Nothing : LogResult
    data class Saved(val path: String) : LogResult
    data class Failed(val message: String?) : LogResult
}
