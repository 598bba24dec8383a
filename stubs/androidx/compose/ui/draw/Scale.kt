// Stand-in for Jetpack Compose (plain renderer): scaling a view about its centre.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.thenView

fun Modifier.scale(scale: Float): Modifier = thenView { view, _ ->
    view.scaleX = scale
    view.scaleY = scale
}
