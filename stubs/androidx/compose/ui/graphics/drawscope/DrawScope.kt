// Stand-in for Jetpack Compose (plain renderer): DrawScope, drawing on an android.graphics.Canvas.
package androidx.compose.ui.graphics.drawscope

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

sealed class DrawStyle

object Fill : DrawStyle()

class Stroke(val width: Float) : DrawStyle() {
    /** The default-argument form for Java: miter, cap, join and path effect (mask bits 2 to 16) stay Paint's defaults. */
    constructor(width: Float, miter: Float, cap: Int, join: Int, pathEffect: Any?, mask: Int, unused: Any?) : this(width)
}

class DrawScope internal constructor(private val canvas: Canvas, @get:JvmName("c") val size: Size) {
    @JvmName("drawCircle")
    fun drawCircle(color: Color, radius: Float, center: Offset, alpha: Float, style: DrawStyle) {
        val paint = paint(style)
        paint.color = color.copy(alpha = color.alpha * alpha).argb
        canvas.drawCircle(center.x, center.y, radius, paint)
    }

    fun drawRect(brush: Brush) {
        val paint = paint(Fill)
        paint.shader = brush.shader(size.width, size.height)
        canvas.drawRect(0f, 0f, size.width, size.height, paint)
    }

    private fun paint(style: DrawStyle) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        if (style is Stroke) {
            this.style = Paint.Style.STROKE
            strokeWidth = style.width
        }
    }
}
