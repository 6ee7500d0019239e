package so.rework.app.ui.model

import androidx.compose.ui.graphics.Color

import org.jetbrains.compose.resources.DrawableResource

/**
 * An icon for a dialog and the colour it is tinted with; a null tint keeps the dialog's default.
 */
data class DrawableValue(
    val icon: DrawableResource,
    val tintColor: Color? = null,
)
