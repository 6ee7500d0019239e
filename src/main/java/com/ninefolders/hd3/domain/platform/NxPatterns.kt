/*
 * Shared regexes; NUMBER_REGEX, with its *, also matches an empty string.
 */
package com.ninefolders.hd3.domain.platform

object NxPatterns {
    /** Digits only. */
    val NUMBER_REGEX = Regex("[0-9]*")
}
