/*
 * Caches values by string key for a fixed lifetime counted from each put; an expired entry is
 * removed only when a get finds it.
 */
package com.ninefolders.hd3.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** Values by key that expire a fixed time after they are put. */
class TimedCache<T> private constructor(private val lifetimeMs: Long) {
    private class Entry<T>(val value: T, val expiresAt: Long)

    private val entries = ConcurrentHashMap<String, Entry<T>>()

    fun get(key: String): T? {
        val e = entries[key] ?: return null
        if (e.expiresAt <= System.currentTimeMillis()) {
            // Removes only this stale entry, so a fresh value another thread put in the meantime
            // is kept.
            entries.remove(key, e)
            return null
        }
        return e.value
    }

    fun put(key: String, value: T) {
        entries[key] = Entry(value, System.currentTimeMillis() + lifetimeMs)
    }

    companion object {
        /**
         * For example, expiringEvery(5, TimeUnit.MINUTES) gives each entry a lifetime of 300000
         * ms.
         */
        fun <T> expiringEvery(duration: Long, unit: TimeUnit): TimedCache<T> = TimedCache(unit.toMillis(duration))
    }
}
