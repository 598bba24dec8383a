// Stand-in for Jetpack Compose (plain renderer): density-independent pixels.
package androidx.compose.ui.unit

@JvmInline
value class Dp(val value: Float) {
    companion object {
        @JvmStatic
        fun i(value: Float): Float = value
    }
}

val Int.dp: Dp get() = Dp(toFloat())
