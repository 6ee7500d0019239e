package so.rework.app.ui.components.contextmenu

import androidx.compose.runtime.Composer

internal object EmptyContextMenuContent : Function2<Composer, Int, Unit> {
    // Empty content; only skips the group when nothing changed.
    override fun invoke(composer: Composer, changed: Int) {
        // Both checks are needed: skip only when inputs are unchanged and skipping is allowed.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        }
    }
}
