/*
 * Stand-in for the Broker library's process-wide publish/subscribe (cafe.adriel.broker, not served
 * by Maven Central): publish() delivers an event to every subscriber of its type.
 */
package cafe.adriel.broker

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance

object GlobalBroker {
    @PublishedApi
    internal val events = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    fun publish(event: Any) {
        events.tryEmit(event)
    }

    /** The events of type [T] published from now on. */
    inline fun <reified T : Any> subscribe(): Flow<T> = events.filterIsInstance<T>()
}
