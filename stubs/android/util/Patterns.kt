/*
 * Stand-in for Android's android.util.Patterns, which a desktop class path does not have: the
 * patterns the program calls.
 */
package android.util

import java.util.regex.Pattern

object Patterns {
    /** A mail address: local part, "@", a domain with at least one dot. */
    @JvmField
    val EMAIL_ADDRESS: Pattern = Pattern.compile(
        "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    )
}
