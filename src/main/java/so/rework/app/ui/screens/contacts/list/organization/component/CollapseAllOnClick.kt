/*
 * Forwards each call to the wrapped callback; as a private class, usable only within this file.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

private class CollapseAllOnClick(
    private val onCollapseAllClicked: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCollapseAllClicked()
    }
}
