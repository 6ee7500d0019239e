/*
 * Adds a single application menu to the main window, and every item calls straight into the
 * DefaultAppComponent. Ctrl+Comma opens settings and Ctrl+Q exits. A test-window item appears
 * between them only when AppBuildConfig.devBuild is true.
 */
package so.rework.app.ui.windows.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import app.rendavan.desktop.desktop.AppBuildConfig
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.app_title
import app.rendavan.desktop.desktop.generated.resources.close
import app.rendavan.desktop.desktop.generated.resources.settings
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.DefaultAppComponent

/**
 * The main window's menu bar: settings and quitting; the pane shortcuts are listed by doShortcut.
 */
@Composable
fun AppMenuBar(scope: FrameWindowScope, component: DefaultAppComponent) = with(scope) {
    // MenuBar needs a FrameWindowScope receiver, which the with(scope) above supplies.
    MenuBar {
        Menu(stringResource(Res.string.app_title)) {
            Item(stringResource(Res.string.settings), shortcut = KeyShortcut(Key.Comma, ctrl = true)) {
                component.onShowSettings()
            }
            // The flag is read each time the menu composes, so the test window item simply does
            // not exist in a build where it is false.
            if (AppBuildConfig.devBuild) {
                Item("Test window") { component.showTestWindow() }
            }
            Separator()
            Item(stringResource(Res.string.close), shortcut = KeyShortcut(Key.Q, ctrl = true)) {
                component.exit()
            }
        }
    }
}
