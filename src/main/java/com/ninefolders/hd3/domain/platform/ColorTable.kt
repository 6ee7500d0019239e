/*
 * Picks a stable letter-photo colour for any text by hashing it into a fixed palette.
 */
package com.ninefolders.hd3.domain.platform

/** Letter-photo colours: the same text always gets the same colour (ARGB). */
object ColorTable {
    private val letterColors = intArrayOf(
        0xFFE57373.toInt(), 0xFFF06292.toInt(), 0xFFBA68C8.toInt(), 0xFF9575CD.toInt(),
        0xFF7986CB.toInt(), 0xFF64B5F6.toInt(), 0xFF4FC3F7.toInt(), 0xFF4DD0E1.toInt(),
        0xFF4DB6AC.toInt(), 0xFF81C784.toInt(), 0xFFAED581.toInt(), 0xFFFF8A65.toInt(),
        0xFFA1887F.toInt(), 0xFF90A4AE.toInt(),
    )

    /**
     * Lowercasing makes case not matter; floorMod keeps a negative hash in range, e.g. -1 gives
     * index 13.
     */
    fun getLetterColor(text: String): Int = letterColors[Math.floorMod(text.lowercase().hashCode(), letterColors.size)]
}
