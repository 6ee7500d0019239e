package so.rework.app.ui.screens.contacts.details.component

import androidx.compose.runtime.Composable
import so.rework.app.ui.theme.RendaVanTheme

/** The divider between rows of the contact screens. */
@Composable
fun HorizontalDivider() = androidx.compose.material3.HorizontalDivider(color = RendaVanTheme.colorScheme.toolbarDivider)
