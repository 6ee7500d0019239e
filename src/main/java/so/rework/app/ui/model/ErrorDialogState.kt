/*
 * Turns a MessagingException into the title and message of an error dialog, and can turn that
 * state back into an AppError. createState picks the text by exceptionType in a when block. A
 * second check then replaces the title with the generic could_not_finish text for most types.
 * toError hands the exception and the current title and message to newErrorNow, so any change to
 * the var fields before that call is carried into the error.
 */
package so.rework.app.ui.model

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.login_failed_ticker
import app.rendavan.desktop.desktop.generated.resources.login_failed_title
import app.rendavan.desktop.desktop.generated.resources.unauthorized
import app.rendavan.desktop.desktop.generated.resources.unauthorized_description
import app.rendavan.desktop.desktop.generated.resources.server_error
import app.rendavan.desktop.desktop.generated.resources.account_already_registered
import app.rendavan.desktop.desktop.generated.resources.license_expired
import app.rendavan.desktop.desktop.generated.resources.license_expired_description
import app.rendavan.desktop.desktop.generated.resources.could_not_finish

import com.ninefolders.hd3.domain.exception.MessagingException

import org.jetbrains.compose.resources.getString

import so.rework.app.data.manager.AppError
import so.rework.app.data.manager.newErrorNow
import so.rework.app.extension.getErrorString

/**
 * Holds information needed to show an error dialog.
 * @param messagingException An exception to be displayed
 * @param title A title to be shown above the details of the error.
 */
data class ErrorDialogState(
    val messagingException: MessagingException,
    var title: StringValue?,
    var message: StringValue,
) {
    fun toError(): AppError = newErrorNow(
        ex = messagingException,
        title = title,
        message = message
    )

    companion object {
        // Suspends because the AUTHENTICATION_FAILED branch resolves its formatted ticker text
        // through getString at this point.
        suspend fun createState(messagingException: MessagingException): ErrorDialogState {
            var title: StringValue?
            val message: StringValue
            // Read once and used both by the when block and by the title check below. Each type
            // listed there has to match a branch above, or its dedicated title gets overwritten.
            val exceptionType = messagingException.exceptionType
            // Exception types with a dedicated title and message
            when (exceptionType) {
                MessagingException.AUTHENTICATION_FAILED -> {
                    title = StringValue(Res.string.login_failed_title)
                    // exceptionData is read as the name for the ticker. A null value becomes an
                    // empty string, so the format still gets an argument.
                    val name = messagingException.exceptionData as String? ?: ""
                    // Unlike the other branches, this message holds text that is already resolved,
                    // not a resource reference.
                    message = StringValue(text = getString(Res.string.login_failed_ticker, name))
                }

                MessagingException.UNAUTHORIZED -> {
                    title = StringValue(Res.string.unauthorized)
                    message = StringValue(Res.string.unauthorized_description)
                }

                MessagingException.ACCOUNT_ALREADY_REGISTERED -> {
                    title = StringValue(Res.string.server_error)
                    message = StringValue(Res.string.account_already_registered)
                }

                // Compared as a raw number both here and in the check below, so both places must
                // change together.
                126 -> {
                    title = StringValue(Res.string.license_expired)
                    message = StringValue(Res.string.license_expired_description)
                }

                else -> {
                    // This empty title is kept only for GENERAL_SECURITY and NOT_FOUND, because the check below
                    // replaces it for every other type.
                    title = StringValue(text = "")
                    // Uses the exception's own error text.
                    message = StringValue(text = messagingException.getErrorString())
                }
            }
            // Every other type, except GENERAL_SECURITY and NOT_FOUND, gets the generic title
            if (exceptionType != MessagingException.GENERAL_SECURITY &&
                exceptionType != MessagingException.NOT_FOUND &&
                exceptionType != MessagingException.AUTHENTICATION_FAILED &&
                exceptionType != MessagingException.UNAUTHORIZED &&
                exceptionType != MessagingException.ACCOUNT_ALREADY_REGISTERED &&
                exceptionType != 126) {
                // Example: a type that reaches the else branch with error text "X" ends with title
                // could_not_finish and message "X", while NOT_FOUND keeps the empty title.
                title = StringValue(Res.string.could_not_finish)
            }
            return ErrorDialogState(messagingException, title, message)
        }
    }
}
