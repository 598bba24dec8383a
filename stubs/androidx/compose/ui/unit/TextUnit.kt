// Stand-in for Jetpack Compose (plain renderer): text sizes in sp (0 packed: unspecified).
package androidx.compose.ui.unit

@JvmInline
value class TextUnit(val packedValue: Long) {
    val value: Float get() = Float.fromBits(packedValue.toInt())
}

@get:JvmName("getSp")
val Int.sp: TextUnit get() = TextUnit((1L shl 32) or (toFloat().toRawBits().toLong() and 0xffffffffL))
