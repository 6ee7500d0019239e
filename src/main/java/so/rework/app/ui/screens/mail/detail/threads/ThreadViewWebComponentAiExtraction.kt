/*
 * Fetches an AI extraction for one message and hands it back to the thread page through a named
 * JavaScript function. A null extraction sends a plain failure object; otherwise the extraction is
 * merged with the message's addresses, the tasks already made from it, the extraction config and
 * the account's addresses into page JSON. The script runs only while the browser is open, and
 * showExtraction follows only for a real extraction.
 */
package so.rework.app.ui.screens.mail.detail.threads

import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.rework.foundation.model.ai.AiExtraction
import so.rework.app.ui.model.threads.AiThreadExtraction
import so.rework.app.ui.model.threads.Thread

internal suspend fun runAiExtraction(
    component: ThreadDetailComponent,
    rawId: ConversationItemId,
    refresh: Boolean,
    thread: Thread.Message,
    owner: ThreadViewWebComponent,
    returnFunctionName: String,
) {
    val extraction = component.requestAiExtraction(rawId, refresh)
    val json = if (extraction == null) {
        "{\"success\": false }"
    } else {
        // The sender comes first, then To, Cc and Reply-To, and all of them are passed as senders.
        val addrList = mutableListOf<Thread.Address>()
        addrList.add(thread.fromAddr)
        addrList.addAll(thread.toList)
        addrList.addAll(thread.ccList)
        addrList.addAll(thread.replyTo)
        val alreadyTasks = owner.messageRepository.getUnifiedIgnoreTaskIds(rawId.rawId)
        val aiExtractionConfig = owner.preferenceRepository.getAiExtractionConfig()
        val account = owner.threadMessageState.value?.account
        // With no account state loaded, the list of account emails is empty.
        val accountEmails = account?.emailWithAlias.orEmpty()
        val extractions = AiThreadExtraction.Extraction.create(
            senders = addrList,
            alreadyTasks = alreadyTasks,
            extraction = extraction,
            aiInfoMode = aiExtractionConfig.useInfo,
            aiTrackingMode = aiExtractionConfig.useTracking,
            accountEmails = accountEmails,
            userCacheHandler = owner::findUser,
        )
        val status = AiExtraction.toStatus(
            extraction = extraction,
            alreadyTasks = alreadyTasks,
        )
        val aiExtraction = Thread.AiExtraction(
            status = status.toWeb(),
            extraction = extractions,
            feedbackState = thread.aiExtractionFeedback,
        )
        aiExtraction.toJson()
    }

    with(owner) {
        // A closed browser or a missing main frame skips the call without error, and script
        // failures are only logged.
        if (browser.isClosed.not()) {
            browser.mainFrame().ifPresent {
                try {
                    it.executeJavaScript("window.$returnFunctionName(`${json.replaceBackQuote()}`)") { }
                } catch (e: Exception) {
                    LogTimber.wtf(e)
                }
            }
        }
    }
    // The page shows the extraction under the message.
    if (extraction != null) owner.showExtraction(rawId.rawId, extraction)
}
