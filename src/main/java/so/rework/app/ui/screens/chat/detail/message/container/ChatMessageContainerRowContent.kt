/*
 * Bundles a row content lambda with the RowScope and menu entries it needs, so a caller can render
 * it later with a plain invoke().
 */
package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import so.rework.app.ui.components.contextmenu.OxContextMenuElement

internal class ChatMessageContainerRowContent(
    private val content: @Composable RowScope.(List<OxContextMenuElement>) -> Unit,
    private val rowScope: RowScope,
    private val contextMenuItems: List<OxContextMenuElement.ContextTextEntry>
) {
    @Composable
    operator fun invoke() {
        // The text-entry list fits the lambda's broader element-list parameter because Kotlin's
        // read-only List is covariant.
        content(rowScope, contextMenuItems)
    }
}
