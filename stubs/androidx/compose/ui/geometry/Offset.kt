// Stand-in for Jetpack Compose (plain renderer): Offset, x and y packed in a Long (x in the high half).
package androidx.compose.ui.geometry

@JvmInline
value class Offset(val packedValue: Long) {
    val x: Float get() = Float.fromBits((packedValue shr 32).toInt())
    val y: Float get() = Float.fromBits(packedValue.toInt())

    companion object {
        @JvmStatic
        fun e(packedValue: Long): Long = packedValue
    }
}

fun Offset(x: Float, y: Float): Offset =
    Offset((x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL))
