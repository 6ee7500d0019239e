package so.rework.app.system

import java.util.Locale

enum class OS { WINDOWS, MAC, LINUX, OTHER }

/**
 * The system the program runs on, from the os.name property.
 */
val currentOs: OS by lazy { osOf(System.getProperty("os.name").orEmpty()) }

internal fun osOf(name: String): OS = name.lowercase(Locale.ROOT).let {
    when {
        it.startsWith("windows") -> OS.WINDOWS
        it.startsWith("mac") || it.startsWith("darwin") -> OS.MAC
        it.contains("linux") -> OS.LINUX
        else -> OS.OTHER
    }
}
