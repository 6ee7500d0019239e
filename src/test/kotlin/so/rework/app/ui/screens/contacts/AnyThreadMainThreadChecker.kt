package so.rework.app.ui.screens.contacts

import com.arkivanov.decompose.mainthread.MainThreadChecker

/**
 * Compose UI tests run the UI on the test's own thread, not on Swing's event thread that
 * Decompose checks for; this lets Decompose navigate there (registered in META-INF/services).
 */
@OptIn(com.arkivanov.decompose.InternalDecomposeApi::class)
class AnyThreadMainThreadChecker : MainThreadChecker {
    override fun isMainThread(): Boolean = true
}
