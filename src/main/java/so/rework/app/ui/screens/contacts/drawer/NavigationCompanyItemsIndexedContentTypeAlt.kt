/*
 * Like its sibling, it gives every index a null content type. The items[index] read still throws
 * when the index is out of range.
 */
package so.rework.app.ui.screens.contacts.drawer

internal class NavigationCompanyItemsIndexedContentTypeAlt(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
