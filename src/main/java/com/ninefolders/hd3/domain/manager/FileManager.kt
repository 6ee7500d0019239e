package com.ninefolders.hd3.domain.manager

import java.io.File

/** Files the program makes for a while (attachments to send, exports): kept under the data folder. */
class FileManager(dataDir: File) {
    val tempDir: File = File(dataDir, "temp")

    /** A new empty file named [name] (made safe for the file system) in a folder of its own. */
    fun createTempFile(name: String): File {
        val dir = File(tempDir, System.nanoTime().toString()).apply { mkdirs() }
        return File(dir, safeName(name)).apply { createNewFile() }
    }

    fun clearTemp() = tempDir.deleteRecursively()

    companion object {
        fun safeName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(120).ifEmpty { "message" }
    }
}

/** Keeps reports of unexpected failures in crash.log under the data folder. */
class CrashReportManager(private val dataDir: File) {
    fun sendException(e: Throwable) {
        dataDir.mkdirs()
        File(dataDir, "crash.log").appendText("${java.time.Instant.now()} ${e.stackTraceToString()}\n")
    }
}
