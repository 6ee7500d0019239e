/*
 * Keeps the checked set of a category picker and shows it as a dialog of checkboxes.
 * CategoryDialogComponent holds the checked ids in a StateFlow, and CategoryDialog collects it to
 * draw one checkbox per category. Each checkbox toggles one id. OK hands onApply the categories
 * whose ids are checked. Cancel and an outside dismiss both call onDismiss, and onApply is not
 * called.
 */
package so.rework.app.ui.screens.category

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.categories
import app.rendavan.desktop.desktop.generated.resources.ok
import com.ninefolders.hd3.domain.model.virtual.Category
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.compose.resources.stringResource

/** The category (label) picker: [categories] of the account, [checkedIds] checked at first. */
class CategoryDialogComponent(
    val categories: List<Category>,
    checkedIds: Set<Long>,
    private val onApply: (List<Category>) -> Unit,
    val onDismiss: () -> Unit,
) {
    /**
     * checkedIds may hold ids missing from categories; apply drops them because it filters the
     * category list.
     */
    private val _checked = MutableStateFlow(checkedIds)
    val checked: StateFlow<Set<Long>> = _checked.asStateFlow()

    fun toggle(id: Long) {
        // Toggling builds a new set, so the StateFlow sees a different value and emits. Toggling 5
        // in {1, 2} gives {1, 2, 5}; toggling it again gives {1, 2}.
        _checked.value = if (id in _checked.value) _checked.value - id else _checked.value + id
    }

    /**
     * The result keeps the order of categories, not the order in which boxes were checked. apply
     * does not dismiss the dialog by itself.
     */
    fun apply() = onApply(categories.filter { it.id in _checked.value })
}

@Composable
fun CategoryDialog(component: CategoryDialogComponent) {
    val checked by component.checked.collectAsState()
    AlertDialog(
        onDismissRequest = component.onDismiss,
        title = { Text(stringResource(Res.string.categories)) },
        text = {
            Column {
                component.categories.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox state comes from the collected flow, so a box redraws only
                        // after toggle has changed the set.
                        Checkbox(c.id in checked, { component.toggle(c.id) })
                        Text(c.name, color = Color(c.color))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = component::apply) { Text(stringResource(Res.string.ok)) } },
        dismissButton = { TextButton(onClick = component.onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}
