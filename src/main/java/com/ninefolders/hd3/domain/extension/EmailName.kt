package com.ninefolders.hd3.domain.extension

/**
 * The name to show for an address: [name] when it is not blank, else the part of [email] before
 * the "@" (empty when there is no address).
 */
fun emailName(name: String?, email: String?): String =
    name?.trim()?.takeIf { it.isNotEmpty() } ?: email.orEmpty().substringBefore('@').trim()
