// Stand-in for Jetpack Compose (plain renderer): rounded-corner shapes.
package androidx.compose.foundation.shape

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/** Corners of [radius] dp, or of [percent] of the smaller side when that is not 0. */
class RoundedCornerShape internal constructor(private val radius: Float, private val percent: Int) : Shape {
    override fun cornerRadius(width: Int, height: Int, density: Float): Float =
        if (percent != 0) minOf(width, height) * percent / 100f else radius * density
}

fun RoundedCornerShape(size: Dp): RoundedCornerShape = RoundedCornerShape(size.value, 0)

val CircleShape = RoundedCornerShape(0f, 50)
