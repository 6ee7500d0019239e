package so.rework.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.vinceglb.filekit.compose.SaverResultLauncher
import io.github.vinceglb.filekit.compose.rememberFileSaverLauncher
import io.github.vinceglb.filekit.core.PlatformFile

/**
 * Opens the system save dialog for a suggested file name; onResult gets the chosen file, or null
 * when the user cancels.
 */
class OxFileSaverLauncher internal constructor(private val launcher: SaverResultLauncher) {
    fun launch(fileName: String) {
        val dot = fileName.lastIndexOf('.')
        if (dot > 0) {
            launcher.launch(baseName = fileName.substring(0, dot), extension = fileName.substring(dot + 1))
        } else {
            launcher.launch(baseName = fileName, extension = "")
        }
    }
}

@Composable
fun rememberOxFileSaverLauncher(onResult: (PlatformFile?) -> Unit): OxFileSaverLauncher {
    val launcher = rememberFileSaverLauncher(onResult = onResult)
    return remember(launcher) { OxFileSaverLauncher(launcher) }
}
