/*
 * Moves messages between the store and .eml files. Export writes each message's raw MIME bytes to
 * one file or a zip. Import checks each file as a message and appends it to a folder.
 * Forward-as-attachment writes one message to a temp .eml, and send-again resends a stored
 * message. Export and import count outcomes in ReportData, do file work on the IO dispatcher and
 * call their progress callback once per item.
 */
package com.ninefolders.hd3.data.interactor.message

import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.mime.MimeCodec
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.manager.FileManager
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.platform.cypher.file.EMLIFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import so.rework.app.data.ServiceLocator
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.coroutineContext

/** Counts of an export or import. */
class ReportData {
    /**
     * The counters are atomic, so they can be bumped on the IO dispatcher and read elsewhere while
     * a run is under way.
     */
    val successCount = AtomicInteger()
    val failedCount = AtomicInteger()
}

/**
 * Exports messages as .eml: one message to [file] itself, several to [file] as a zip archive of
 * .eml files. [onProgress] gets each message id and how many are done.
 */
class ExportEmailInteractor(private val locator: ServiceLocator) {
    /**
     * One report per interactor instance, never reset, so a second invocation adds to the counts
     * of the first.
     */
    private val report = ReportData()

    fun getReportData(): ReportData = report

    suspend operator fun invoke(
        messageIds: List<Long>,
        file: File,
        onBeginCollection: () -> Unit,
        onProgress: suspend (itemId: Long, progress: Int) -> Unit,
    ) {
        onBeginCollection()
        // Lookups happen before switching to IO. An id not found maps to null and counts as failed
        // instead of ending the export.
        val messages = messageIds.map { it to locator.messageRepository.getMessage(it) }
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            // A single message is written as a bare .eml, not zipped. Progress 1 is reported even
            // when that message was missing.
            if (messages.size == 1) {
                val (id, m) = messages.single()
                if (m == null) report.failedCount.incrementAndGet() else {
                    file.writeBytes(m.mime)
                    report.successCount.incrementAndGet()
                }
                onProgress(id, 1)
                return@withContext
            }
            val names = HashSet<String>()
            // Any exception out of this block still closes the zip stream through use.
            ZipOutputStream(file.outputStream().buffered()).use { zip ->
                messages.forEachIndexed { index, (id, m) ->
                    coroutineContext.ensureActive()
                    if (m == null) {
                        report.failedCount.incrementAndGet()
                    } else {
                        val base = FileManager.safeName(m.subject.ifBlank { "message" })
                        var name = "$base.eml"
                        var n = 1
                        // ZipOutputStream rejects duplicate entry names, so repeats get numbers: a
                        // second "Hello.eml" becomes "Hello (1).eml", a third "Hello (2).eml".
                        while (!names.add(name)) name = "$base (${n++}).eml"
                        zip.putNextEntry(ZipEntry(name))
                        zip.write(m.mime)
                        zip.closeEntry()
                        report.successCount.incrementAndGet()
                    }
                    // Progress counts every id handled, missing ones included, so the last call
                    // carries messages.size.
                    onProgress(id, index + 1)
                }
            }
        }
    }
}

/** Saves one message as an .eml file to attach to a new message. */
class ForwardAsAttachmentInteractor(private val accountId: Long, private val locator: ServiceLocator) {
    suspend operator fun invoke(messageIds: List<ConversationItemId>, onResult: (EMLIFile) -> Unit) {
        // Acts only when exactly one id is given and its message exists; otherwise it returns
        // without calling onResult.
        val message = messageIds.singleOrNull()?.let { locator.messageRepository.getMessage(it.rawId) } ?: return
        // A message of another account is also dropped with no result.
        if (message.accountKey != accountId) return
        val name = message.subject.ifBlank { "message" }
        val file = withContext(Dispatchers.IO) {
            locator.fileManager.createTempFile("$name.eml").apply { writeBytes(message.mime) }
        }
        onResult(EMLIFile(file, name))
    }
}

/** Sends a message that failed to go out again; [updateFailureState] gets true when it fails again. */
class SendAgainInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(messageId: ConversationItemId, updateFailureState: (Boolean) -> Unit) {
        val actions = locator.mailActions
        val message = locator.messageRepository.getMessage(messageId.rawId)
        if (message == null) {
            updateFailureState(true)
            return
        }
        try {
            // Only MessagingException is caught; any other exception from send or delete reaches
            // the caller with updateFailureState never called.
            actions.send(message.accountKey, message.mime)
            // Sent: it leaves the outbox.
            if (locator.folderRepository.getFolder(message.mailboxKey)?.isOutbox() == true) actions.deletePermanently(listOf(message))
            updateFailureState(false)
        } catch (e: MessagingException) {
            LogTimber.w("Send again failed: %s", e.message)
            actions.markSendFailed(message, true)
            updateFailureState(true)
        }
    }
}

/** Imports .eml files into [folder]; [onProgress] gets how many are done of how many. */
class ImportEmailInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(folder: Folder, files: List<Path>, onProgress: suspend (done: Int, total: Int) -> Unit = { _, _ -> }): ReportData {
        val report = ReportData()
        // Checked before any file is read, so a folder that cannot take messages fails the whole
        // import and nothing is counted.
        if (!folder.canImportMessages()) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Cannot import into ${folder.name}")
        files.forEachIndexed { index, path ->
            val bytes = withContext(Dispatchers.IO) { runCatching { Files.readAllBytes(path) }.getOrNull() }
            if (bytes != null && MimeCodec.isMessage(bytes)) {
                runCatching { locator.mailActions.append(folder, bytes) }
                    .onSuccess { report.successCount.incrementAndGet() }
                    .onFailure { LogTimber.w("Import of %s failed: %s", path, it.message); report.failedCount.incrementAndGet() }
            } else {
                report.failedCount.incrementAndGet()
            }
            // Reported after each file, whatever its outcome: for 3 files the calls are (1,3),
            // (2,3), (3,3).
            onProgress(index + 1, files.size)
        }
        return report
    }
}
