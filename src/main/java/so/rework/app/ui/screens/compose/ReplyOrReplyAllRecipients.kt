package so.rework.app.ui.screens.compose

import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Person
import jakarta.mail.internet.InternetAddress

/**
 * Who a reply to [message] goes to, seen from [account]: Reply answers the sender; Reply all also
 * the other recipients (To and Cc as they were), never the account's own addresses. A message the
 * account sent is answered to its recipients. An address that cannot be read gives null.
 */
class ReplyOrReplyAllRecipients(private val account: Account, private val message: MessageEntity) {
    private val own = account.emailWithAlias.map { it.lowercase() }.toSet() + account.emailAddress.lowercase()

    fun getRecipients(composeType: ComposeType): Pair<List<Person?>, List<Person?>> {
        val from = message.fromAddress?.let { Person(message.fromName, it) }
        val to = message.to.map(::person)
        val cc = message.cc.map(::person)
        val sentByMe = from != null && from.emailAddress.lowercase() in own
        return when (composeType) {
            ComposeType.Reply -> (if (sentByMe) to else listOf(from)) to emptyList()
            ComposeType.ReplyAll -> {
                val first = if (sentByMe) to else listOf(from) + to
                first.distinctAndNotOwn() to cc.distinctAndNotOwn(first)
            }
            else -> emptyList<Person?>() to emptyList()
        }
    }

    private fun List<Person?>.distinctAndNotOwn(already: List<Person?> = emptyList()): List<Person?> {
        val seen = already.mapNotNull { it?.emailAddress?.lowercase() }.toMutableSet()
        return filter { p -> p == null || (p.emailAddress.lowercase() !in own && seen.add(p.emailAddress.lowercase())) }
    }

    private fun person(text: String): Person? = runCatching {
        InternetAddress(text).let { Person(it.personal, it.address) }
    }.getOrNull()
}
