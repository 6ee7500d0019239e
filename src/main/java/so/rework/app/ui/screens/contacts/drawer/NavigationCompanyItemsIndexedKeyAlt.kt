/*
 * Builds each row's key by handing the index and the item at it to the supplied key function.
 */
package so.rework.app.ui.screens.contacts.drawer

internal class NavigationCompanyItemsIndexedKeyAlt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
