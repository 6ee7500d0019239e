package so.rework.app.system

import com.ninefolders.hd3.domain.manager.ShellManager

/**
 * Opens a path or an address with the program the system assigns to it.
 */
class OpenPathInSystemUseCase(private val shellManager: ShellManager) {
    operator fun invoke(path: String) = shellManager.open(path)
}

/**
 * Opens an address in the system's browser.
 */
class OpenUrlInBrowserUseCase(private val openPath: OpenPathInSystemUseCase) {
    operator fun invoke(url: String) = openPath(url)
}
