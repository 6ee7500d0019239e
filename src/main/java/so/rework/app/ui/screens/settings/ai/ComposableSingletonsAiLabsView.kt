package so.rework.app.ui.screens.settings.ai

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.menu_check
import org.jetbrains.compose.resources.painterResource

internal object ComposableSingletonsAiLabsView {
  /**
   * Object properties are created once, so every use shares one lambda instance. languageCheckIcon
   * and checkIcon draw the same 16dp check.
   */
  val languageCheckIcon: @Composable (() -> Unit) = @Composable {
    Icon(painter = painterResource(Res.drawable.menu_check), contentDescription = null, modifier =
        Modifier.size(16.dp))
  }

  val checkIcon: @Composable (() -> Unit) = @Composable {
    Icon(painter = painterResource(Res.drawable.menu_check), contentDescription = null, modifier =
        Modifier.size(16.dp))
  }
}
