/*
 * Each invocation calls the wrapped callback once; private, so visible only in this file.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

private class AllModeExpandAllOnClick(
    private val onExpandAllClicked: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onExpandAllClicked()
    }
}
