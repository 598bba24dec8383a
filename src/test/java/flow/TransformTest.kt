/*
 * Checks the transform of package flow on a hand-built flow. The action runs on each value before
 * it reaches the collector, and a throwing action stops that value and the rest.
 */
package flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TransformTest {
    /**
     * Plain Flow emitting the given values in order, with no operators of its own.
     */
    private fun senderOf(vararg values: Int) = object : Flow<Int> {
        override suspend fun collect(collector: FlowCollector<Int>) {
            values.forEach { collector.emit(it) }
        }
    }

    @Test
    fun actionRunsBeforeEachValueReachesTheCollector() = runBlocking {
        val seen = mutableListOf<String>()
        senderOf(1, 2).transform { seen += "action $it" }.collect { seen += "collector $it" }
        assertEquals(listOf("action 1", "collector 1", "action 2", "collector 2"), seen)
    }

    @Test
    fun throwingActionStopsThatValue() {
        val got = mutableListOf<Int>()
        assertThrows(IllegalStateException::class.java) {
            runBlocking {
                senderOf(1, 2, 3).transform { check(it != 2) }.collect { got += it }
            }
        }
        // check throws on 2 before 2 is passed on, and the exception ends collection, so 3 is
        // never emitted.
        assertEquals(listOf(1), got)
    }
}
