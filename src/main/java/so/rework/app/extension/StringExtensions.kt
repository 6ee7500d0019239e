package so.rework.app.extension

private val FORWARD_PREFIX = Regex("^\\s*(fwd?|fw)\\s*:", RegexOption.IGNORE_CASE)

/**
 * The subject of a forward: "Fwd: " before the subject, unless it already starts with a forward
 * prefix.
 */
fun forwardSubject(subject: String): String =
    if (FORWARD_PREFIX.containsMatchIn(subject)) subject else "Fwd: $subject"
