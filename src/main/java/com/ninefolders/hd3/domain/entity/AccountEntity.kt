package com.ninefolders.hd3.domain.entity

/**
 * An account as the local store keeps it. [protocolType] is the setup's protocol ("eas", "imap",
 * "gmail"); [deviceId] is the id this installation signed in with.
 */
data class AccountEntity(
    val id: Long,
    val emailAddress: String,
    val displayName: String,
    val protocolType: String,
    val deviceId: String,
    val accountColor: Int,
    val isCompliance: Boolean = false,
    val syncAutomatically: Boolean = true,
) {
    val isGmailProtocolType: Boolean get() = protocolType == "gmail"
    val isImap: Boolean get() = protocolType == "imap"
}
