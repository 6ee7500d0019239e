/*
 * Checks throttleTime on a flow that emits 1, 2 and 3 at once, waits 600 ms and then emits 4. With
 * a 200 ms window, leading-and-trailing keeps 1 and 3 from the burst plus 4, while trailing keeps
 * only 3 and 4.
 */
package com.ninefolders.hd3.domain.flow

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class ThrottleTimeTest {
    private val burstThenOne = flow {
        emit(1); emit(2); emit(3)
        delay(600)
        emit(4)
    }

    @Test
    fun `leading and trailing emits the first and the last of a burst`() = runBlocking {
        assertEquals(listOf(1, 3, 4), burstThenOne.throttleTime(200, ThrottleConfiguration.LEADING_AND_TRAILING).toList())
    }

    @Test
    fun `trailing emits only the last of each window`() = runBlocking {
        assertEquals(listOf(3, 4), burstThenOne.throttleTime(200, ThrottleConfiguration.TRAILING).toList())
    }
}
