/*
 * Stand-in for JxBrowser's mouse input event (see engine/Engine.kt): a press inside the view.
 */
package com.teamdev.jxbrowser.ui.event

class MousePressed(private val secondary: Boolean) {
    fun isSecondaryButton(): Boolean = secondary
}
