/*
 * Keeps the checked rows of the conversation list keyed by id, in check order. Every method holds
 * the object's lock, so calls from different threads run one at a time.
 */
package so.rework.app.ui.model.selection

import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import so.rework.app.ui.model.ConversationViewData

/** The checked rows of the conversation list, by id, in the order they were checked. */
class ConversationSelectionSet {
    private val items = LinkedHashMap<ConversationItemId, ConversationViewData>()

    @Synchronized fun isEmpty(): Boolean = items.isEmpty()
    @Synchronized fun size(): Int = items.size
    /**
     * Returns a copied list, so callers can iterate over it while the set keeps changing.
     */
    @Synchronized fun values(): Collection<ConversationViewData> = items.values.toList()
    @Synchronized fun contains(id: ConversationItemId): Boolean = id in items
    /**
     * Adding an id that is already present replaces its data but keeps its first position in the
     * order.
     */
    @Synchronized fun add(item: ConversationViewData) { items[item.id] = item }
    @Synchronized fun remove(id: ConversationItemId) { items.remove(id) }
    @Synchronized fun clear() = items.clear()
    @Synchronized fun removeIf(predicate: (ConversationViewData?) -> Boolean) { items.values.removeIf(predicate) }
}
