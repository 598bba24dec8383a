// Stand-in for Jetpack Compose (plain renderer): Size, width and height packed in a Long (width in the high half).
package androidx.compose.ui.geometry

@JvmInline
value class Size(val packedValue: Long) {
    val width: Float get() = Float.fromBits((packedValue shr 32).toInt())
    val height: Float get() = Float.fromBits(packedValue.toInt())

    companion object {
        /** The smaller of width and height. */
        @JvmStatic
        fun h(packedValue: Long): Float = Size(packedValue).let { minOf(it.width, it.height) }
    }
}

fun Size(width: Float, height: Float): Size =
    Size((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL))
