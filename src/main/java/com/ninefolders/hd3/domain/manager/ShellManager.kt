package com.ninefolders.hd3.domain.manager

import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * Hands paths and addresses to the desktop: an address opens in the browser, a file with its
 * program. Answers false when the desktop cannot open it.
 */
class ShellManager {
    fun open(path: String): Boolean = runCatching {
        val desktop = Desktop.getDesktop()
        if (path.contains("://")) desktop.browse(URI(path)) else desktop.open(File(path))
        true
    }.getOrDefault(false)
}
