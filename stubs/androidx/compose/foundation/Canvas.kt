// Stand-in for Jetpack Compose (plain renderer): Canvas, a view whose onDraw runs the draw block in a DrawScope.
package androidx.compose.foundation

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.emitView

internal class CanvasView(context: Context) : View(context) {
    var block: DrawScope.() -> Unit = {}

    override fun onDraw(canvas: android.graphics.Canvas) {
        DrawScope(canvas, Size(width.toFloat(), height.toFloat())).block()
    }
}

/**
 * The changed flags are ignored, so the view is updated on every composition, whereas Compose may
 * skip an unchanged Canvas.
 */
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit, composer: Composer, changed: Int) {
    composer.emitView(modifier, ::CanvasView) {
        it.block = onDraw
        it.invalidate()
    }
}

@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) = Canvas(modifier, onDraw, currentComposer, 0)
