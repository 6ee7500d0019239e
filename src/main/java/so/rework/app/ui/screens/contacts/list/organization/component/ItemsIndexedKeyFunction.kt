/*
 * Turns an index into a key by passing the index and items[index] to key; an out-of-range index
 * throws.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

class ItemsIndexedKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
