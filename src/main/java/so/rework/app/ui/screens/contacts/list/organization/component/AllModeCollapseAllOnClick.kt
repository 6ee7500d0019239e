/*
 * Forwards each call, unchanged, to the wrapped callback; private, so visible only inside this
 * file.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

private class AllModeCollapseAllOnClick(
    private val onCollapseAllClicked: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCollapseAllClicked()
    }
}
