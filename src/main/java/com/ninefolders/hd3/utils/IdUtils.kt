package com.ninefolders.hd3.utils

import java.security.MessageDigest

object IdUtils {
    /** A stable, positive 63-bit id for [value] (the first 8 bytes of its SHA-256). */
    fun hashString64Bit(value: String): Long {
        val d = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return d.take(8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) } and Long.MAX_VALUE
    }
}
