// Stand-in for Jetpack Compose (plain renderer): Color, an sRGB ARGB value in the low 32 bits of a ULong.
package androidx.compose.ui.graphics

@JvmInline
value class Color(val value: ULong) {
    val argb: Int get() = value.toInt()
    val alpha: Float get() = (argb ushr 24) / 255f
    val red: Float get() = (argb shr 16 and 0xff) / 255f
    val green: Float get() = (argb shr 8 and 0xff) / 255f
    val blue: Float get() = (argb and 0xff) / 255f

    fun copy(alpha: Float = this.alpha, red: Float = this.red, green: Float = this.green, blue: Float = this.blue): Color =
        Color(channel(alpha) shl 24 or (channel(red) shl 16) or (channel(green) shl 8) or channel(blue))

    companion object {
        val Transparent = Color(0x00000000L)

        @get:JvmName("f")
        val White = Color(0xFFFFFFFFL)

        /** The colour boxed, for Java. */
        @JvmStatic
        @JvmName("g")
        fun box(color: Color): Color? = color

        /** copy with mask bits 1, 2, 4, 8 keeping alpha, red, green, blue. */
        @JvmStatic
        @JvmName("k")
        fun copyDefault(color: Color, alpha: Float, red: Float, green: Float, blue: Float, mask: Int, unused: Any?): Color =
            color.copy(
                if (mask and 1 != 0) color.alpha else alpha,
                if (mask and 2 != 0) color.red else red,
                if (mask and 4 != 0) color.green else green,
                if (mask and 8 != 0) color.blue else blue,
            )
    }
}

private fun channel(fraction: Float): Long = (fraction.coerceIn(0f, 1f) * 255f + 0.5f).toLong()

@JvmName("Color")
fun Color(color: Long): Color = Color((color and 0xffffffffL).toULong())

/** The colour [fraction] of the way from [start] to [stop], channel by channel. */
@JvmName("h")
fun lerp(start: Color, stop: Color, fraction: Float): Color {
    fun mix(a: Float, b: Float) = a + (b - a) * fraction
    return Color(0L).copy(mix(start.alpha, stop.alpha), mix(start.red, stop.red), mix(start.green, stop.green), mix(start.blue, stop.blue))
}
