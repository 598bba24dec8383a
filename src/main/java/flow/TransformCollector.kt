/*
 * Runs the transform on each value first, then emits that same value unchanged to the wrapped
 * collector.
 */
package flow

import kotlinx.coroutines.flow.FlowCollector

class TransformCollector<T>(
    private val collector: FlowCollector<T>, private val transform: suspend (T) -> Unit
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        transform.invoke(value)
        collector.emit(value)
    }
}
