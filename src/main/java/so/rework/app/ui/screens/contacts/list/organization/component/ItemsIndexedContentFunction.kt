package so.rework.app.ui.screens.contacts.list.organization.component

class ItemsIndexedContentFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Default content type: the item is read, but no content type is given.
    override fun invoke(index: Int): Any? {
        // This read throws on an out-of-range index, so null is returned only for valid indices.
        items[index]
        return null
    }
}
