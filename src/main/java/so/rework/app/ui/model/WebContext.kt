package so.rework.app.ui.model

/** What the web content menu of a message can do with the item under the pointer. */
enum class WebContextAction { Open, ExternalCopy, ClipboardCopy, Save, OpenLink, CopyLink, SendMail, Copy }

/**
 * The item a context menu was asked for over a message page: the link under the pointer (an
 * attachment, a mail address or a web link) and the page's selected text.
 */
data class WebContextParam(
    val linkUrl: String?,
    val linkText: String?,
    val selectionText: String?,
) {
    /** The attachment a link names: "attachment://<message id>/<index>". */
    val attachment: Pair<Long, Int>?
        get() = linkUrl?.takeIf { it.startsWith(ATTACHMENT_SCHEME) }?.removePrefix(ATTACHMENT_SCHEME)?.split('/')
            ?.takeIf { it.size >= 2 }?.let { (id, index) -> id.toLongOrNull()?.let { m -> index.toIntOrNull()?.let { m to it } } }

    /** The address of a mailto: link. */
    val mailAddress: String?
        get() = linkUrl?.takeIf { it.startsWith(MAILTO, ignoreCase = true) }?.substring(MAILTO.length)?.substringBefore('?')

    val isWebLink: Boolean get() = !linkUrl.isNullOrEmpty() && attachment == null && mailAddress == null

    companion object {
        const val ATTACHMENT_SCHEME = "attachment://"
        const val MAILTO = "mailto:"

        fun attachmentUrl(messageId: Long, index: Int) = "$ATTACHMENT_SCHEME$messageId/$index"
    }
}
