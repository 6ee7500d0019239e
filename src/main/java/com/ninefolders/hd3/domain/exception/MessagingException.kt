package com.ninefolders.hd3.domain.exception

/**
 * A failure reported by the account server or the local store. [exceptionType] says what failed
 * (the constants below); [exceptionData] carries a detail such as the refused address.
 */
class MessagingException(
    val exceptionType: Int,
    message: String? = null,
    val exceptionData: Any? = null,
    cause: Throwable? = null
) : Exception(message, cause) {
    companion object {
        const val UNSPECIFIED_EXCEPTION = 0
        const val IOERROR = 1
        const val AUTHENTICATION_FAILED = 5
        const val GENERAL_SECURITY = 11
        const val NOT_FOUND = 112
        const val UNAUTHORIZED = 124
        const val ACCOUNT_ALREADY_REGISTERED = 125
        const val LICENSE_EXPIRED = 126
    }
}
