package flow

/** Receives the values a [RemoteSender] delivers. */
fun interface FlowCollector<T> {
    suspend fun emit(value: T)
}
