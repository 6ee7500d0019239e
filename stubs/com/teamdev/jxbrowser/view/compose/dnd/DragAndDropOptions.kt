/*
 * Stand-in for JxBrowser's drag-and-drop options of its Compose view (see engine/Engine.kt). The
 * stand-in view takes part in no drag and drop; the options are kept only.
 */
package com.teamdev.jxbrowser.view.compose.dnd

data class DragAndDropOptions(
    val inboundEnabled: Boolean = true,
    val outboundEnabled: Boolean = true,
)
