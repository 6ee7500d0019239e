/*
 * Forwards the selected conversation to onConversationSelected, suspending until it returns.
 */
package so.rework.app.ui.screens.mail.list

import so.rework.app.ui.model.ConversationViewData

internal suspend fun selectConversationEntry(
    component: MailListComponent,
    conv: ConversationViewData,
) {
    component.onConversationSelected(conv)
}
