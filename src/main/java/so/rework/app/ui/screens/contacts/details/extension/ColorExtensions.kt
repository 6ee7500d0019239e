package so.rework.app.ui.screens.contacts.details.extension

/** "#RRGGBB" or "#AARRGGBB" as an ARGB int (an opaque colour when no alpha is given). */
fun String.toColorInt(): Int {
    val hex = removePrefix("#")
    val value = hex.toLong(16).toInt()
    return if (hex.length <= 6) value or 0xFF000000.toInt() else value
}
