package app.rendavan.desktop.webview

import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.engine.Engine

/**
 * The web engine the program's web views are created on; one per program. The engine starts with
 * the first browser asked for.
 */
class WebViewEngine {
    private val engine: Engine by lazy { Engine.newInstance() }

    fun newBrowser(): Browser = engine.newBrowser()

    /** Closes the engine and every browser made on it. */
    fun close() = engine.close()
}
