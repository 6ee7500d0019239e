package so.rework.app.extension

import com.ninefolders.hd3.domain.exception.MessagingException

/**
 * The text an error dialog shows for a failure without a dedicated message: the server's own
 * words when it gave some, else the failure's kind.
 */
fun MessagingException.getErrorString(): String =
    message?.takeIf { it.isNotBlank() } ?: cause?.message?.takeIf { it.isNotBlank() } ?: "Error $exceptionType"
