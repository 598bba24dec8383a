package flow

/**
 * Each collect wraps the downstream collector, so transform runs once per value for every
 * collection.
 */
fun <T> RemoteSender<T>.transform(transform: suspend (T) -> Unit): RemoteSender<T> = object : RemoteSender<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        this@transform.collect(TransformCollector(collector, transform))
    }
}
