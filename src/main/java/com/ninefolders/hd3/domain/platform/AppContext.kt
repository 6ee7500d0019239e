package com.ninefolders.hd3.domain.platform

import java.io.File

/** Where the program keeps and finds files on this computer. */
class AppContext(val dataDir: File) {
    /** The user's downloads folder (XDG_DOWNLOAD_DIR, else ~/Downloads, else the home folder). */
    fun getExternalDownloadDir(): File {
        System.getenv("XDG_DOWNLOAD_DIR")?.takeIf { it.isNotBlank() }?.let { return File(it) }
        val home = File(System.getProperty("user.home"))
        return File(home, "Downloads").takeIf { it.isDirectory } ?: home
    }
}
