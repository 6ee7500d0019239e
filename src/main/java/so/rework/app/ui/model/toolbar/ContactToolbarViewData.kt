/*
 * Holds the contact toolbar's list of actions and offers preset lists for named contact views and
 * states. Each preset is an ordered list of ContactToolbarAction values, and each action pairs a
 * ContactToolbarId with an enabled flag.
 */
package so.rework.app.ui.model.toolbar

/**
 * menus is a MutableList, while every preset below is a read-only List from listOf. A preset must
 * therefore be copied, for example with toMutableList(), before it can be passed as menus.
 */
data class ContactToolbarViewData (
    val menus: MutableList<ContactToolbarAction>,
    ) {
    /**
     * New is present and enabled in every preset, and the presets differ only in which entries
     * follow it and whether those are enabled.
     */
    companion object {
        /**
         * The organization chart preset holds New alone, with no Divider or Delete.
         */
        val organizationChartMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true)

        )

        /**
         * This is the only preset whose Divider is enabled; every other preset that includes a
         * Divider sets it to false.
         */
        val customerContactMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Divider, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Delete, enabled = true),
        )

        /**
         * Adds SyncNow after Delete, and no other preset includes SyncNow.
         */
        val personalContactMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Divider, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.Delete, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.SyncNow, enabled = true),
        )

        /**
         * Has the same entries and enabled values as onlyNewMenu below: New stays enabled while
         * Divider and Delete are off.
         */
        val customerContactDisabledMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Divider, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.Delete, enabled = false),
        )

        val onlyNewMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Divider, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.Delete, enabled = false),
        )

        /**
         * The deleted presets add Restore and More after Delete. The disabled variant below keeps
         * the same order but turns off everything except New.
         */
        val customerDeletedMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Divider, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.Delete, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Restore, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.More, enabled = true),
        )

        val customerDeletedDisabledMenu = listOf(
            ContactToolbarAction(toolbarId = ContactToolbarId.New, enabled = true),
            ContactToolbarAction(toolbarId = ContactToolbarId.Divider, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.Delete, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.Restore, enabled = false),
            ContactToolbarAction(toolbarId = ContactToolbarId.More, enabled = false),
        )
    }
}
