/*
 * Draws the personal contact at a given position, marking it selected when its id equals selected.
 */
package so.rework.app.ui.screens.contacts.list.personal

import androidx.compose.runtime.Composable
import com.ninefolders.hd3.domain.model.virtual.People
import so.rework.app.ui.screens.contacts.list.personal.component.PersonalContactListItemView

/** The row of the contact at [index] of [list]. */
@Composable
fun ContactListItem(
    index: Int,
    list: List<People>,
    component: PersonalContactListComponent,
    selected: Long,
    onItemSelected: (People) -> Unit,
) {
    // list[index] throws outside the list, so the lazy list's item count must equal list.size.
    val people = list[index]
    PersonalContactListItemView(
        component = component,
        contact = people,
        isSelected = people.id == selected,
        onItemSelected = { onItemSelected(people) },
    )
}
