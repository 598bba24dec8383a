// Stand-in for Jetpack Compose (plain renderer): backgrounds and borders of a node's view.
package androidx.compose.foundation

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.thenView
import androidx.compose.ui.unit.Dp

fun Modifier.background(color: Color): Modifier = thenView { view, _ -> view.setBackgroundColor(color.argb) }

fun Modifier.background(brush: Brush, alpha: Float): Modifier = thenView { view, _ ->
    view.background = ShapeDrawable(RectShape()).also {
        it.shaderFactory = object : ShapeDrawable.ShaderFactory() {
            override fun resize(width: Int, height: Int) = brush.shader(width.toFloat(), height.toFloat())
        }
        it.alpha = (alpha * 255).toInt()
    }
}

/** Not drawn: the plain renderer shows no borders. */
fun Modifier.border(width: Dp, color: Color, shape: Shape): Modifier = this
