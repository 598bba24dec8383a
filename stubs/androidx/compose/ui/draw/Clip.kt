// Stand-in for Jetpack Compose (plain renderer): clipping a view to its shape's outline.
package androidx.compose.ui.draw

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.density
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.thenView

fun Modifier.clip(shape: Shape): Modifier = thenView { view, _ ->
    view.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Every shape becomes a rounded rectangle here, whereas Compose clips to the shape's
            // own outline.
            outline.setRoundRect(0, 0, view.width, view.height, shape.cornerRadius(view.width, view.height, view.density))
        }
    }
    view.clipToOutline = true
}
