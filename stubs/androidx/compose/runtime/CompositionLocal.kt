// Stand-in for Jetpack Compose (plain renderer): composition locals, provided once by the composition's root.
package androidx.compose.runtime

class CompositionLocal<T> internal constructor(internal val defaultValue: () -> T)

class CompositionLocalMap internal constructor(private val values: Map<CompositionLocal<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: CompositionLocal<T>): T =
        if (key in values) values[key] as T else key.defaultValue()
}
