package com.ninefolders.hd3.domain.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

enum class ThrottleConfiguration {
    /** The first value of a burst at once, then the last one when the window ends. */
    LEADING_AND_TRAILING,

    /** Only the last value of each window, when it ends. */
    TRAILING,
}

private object NoValue

/**
 * Emits at most one value per [windowMs]: values that arrive inside a window are dropped except
 * the last, which is emitted when the window ends.
 */
fun <T> Flow<T>.throttleTime(windowMs: Long, configuration: ThrottleConfiguration): Flow<T> = flow {
    coroutineScope {
        val values = produce(capacity = Channel.CONFLATED) { collect { send(it) } }
        while (true) {
            val first = try { values.receive() } catch (e: ClosedReceiveChannelException) { break }
            var pending: Any? = if (configuration == ThrottleConfiguration.LEADING_AND_TRAILING) {
                emit(first)
                NoValue
            } else first
            val end = System.currentTimeMillis() + windowMs
            var open = true
            while (open) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                select {
                    values.onReceiveCatching { r -> if (r.isClosed) open = false else pending = r.getOrThrow() }
                    onTimeout(left) { }
                }
            }
            @Suppress("UNCHECKED_CAST")
            if (pending !== NoValue) emit(pending as T)
            if (!open) break
        }
    }
}
