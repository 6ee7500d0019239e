package so.rework.app.ui.screens.mail.list.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rework.foundation.model.ai.AiLoading
import so.rework.app.ui.theme.RendaVanTheme

/** Under a row: a running bar while its AI summary is made, a thin line once it is made. */
@Composable
fun AiProgressBarOrLine(aiLoading: AiLoading) {
    when (aiLoading) {
        AiLoading.SummaryLoading -> LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = RendaVanTheme.colorScheme.primaryHighlight,
        )
        AiLoading.SummaryLoaded -> HorizontalDivider(color = RendaVanTheme.colorScheme.primaryHighlight)
    }
}
