// Stand-in for Jetpack Compose (plain renderer): gradient brushes, as Android linear-gradient shaders.
package androidx.compose.ui.graphics

import android.graphics.LinearGradient
import android.graphics.Shader
import androidx.compose.ui.geometry.Offset

abstract class Brush internal constructor() {
    internal abstract fun shader(width: Float, height: Float): Shader

    companion object {
        fun linearGradient(vararg colorStops: Pair<Float, Color>, start: Offset, end: Offset): Brush =
            LinearBrush(colorStops.map { it.second }, colorStops.map { it.first }, start, end)

        /** verticalGradient with mask bits 2, 4, 8 taking startY 0, endY the bottom, tileMode clamp. */
        fun f(companion: Companion, colors: List<Color>, startY: Float, endY: Float, tileMode: Int, mask: Int, unused: Any?): Brush =
            LinearBrush(
                colors, null,
                Offset(0f, if (mask and 2 != 0) 0f else startY),
                Offset(0f, if (mask and 4 != 0) Float.POSITIVE_INFINITY else endY),
            )
    }
}

/** A gradient from [start] to [end]; an infinite coordinate stands for that edge of the area drawn. */
private class LinearBrush(val colors: List<Color>, val stops: List<Float>?, val start: Offset, val end: Offset) : Brush() {
    override fun shader(width: Float, height: Float): Shader {
        fun Float.within(edge: Float) = if (isInfinite()) edge else this
        return LinearGradient(
            start.x.within(width), start.y.within(height), end.x.within(width), end.y.within(height),
            colors.map { it.argb }.toIntArray(), stops?.toFloatArray(), Shader.TileMode.CLAMP,
        )
    }
}
