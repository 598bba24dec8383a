/*
 * Wraps a flow so that each upstream value goes through a suspending side-effect before the
 * downstream collector receives it.
 */
package flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun <T> Flow<T>.transform(transform: suspend (T) -> Unit): Flow<T> = object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        this@transform.collect(TransformCollector(collector, transform))
    }
}
