package so.rework.app.data.manager

import com.ninefolders.hd3.domain.exception.MessagingException
import so.rework.app.ui.model.StringValue

/** An error to show in a dialog: its title and message, the failure behind it and when it happened. */
data class AppError(
    val exception: MessagingException,
    val title: StringValue?,
    val message: StringValue,
    val time: Long,
)

fun newErrorNow(ex: MessagingException, title: StringValue?, message: StringValue): AppError =
    AppError(ex, title, message, System.currentTimeMillis())
