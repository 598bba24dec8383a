package flow

/** A cold source of values: each collect delivers them to the given collector. */
interface RemoteSender<T> {
    suspend fun collect(collector: FlowCollector<T>)
}
