/*
 * A function object whose every invocation simply runs the wrapped callback once, with no
 * arguments.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

private class AllModeRefreshOnClick(
    private val onRefreshClicked: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRefreshClicked()
    }
}
