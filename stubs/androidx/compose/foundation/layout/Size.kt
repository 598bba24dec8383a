// Stand-in for Jetpack Compose (plain renderer): size modifiers, as the view's layout width and height.
package androidx.compose.foundation.layout

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.compose.ui.Modifier
import androidx.compose.ui.density
import androidx.compose.ui.thenView
import androidx.compose.ui.unit.Dp

fun Modifier.fillMaxWidth(): Modifier = thenView { _, layout -> layout.width = MATCH_PARENT }

fun Modifier.fillMaxSize(): Modifier = thenView { _, layout ->
    layout.width = MATCH_PARENT
    layout.height = MATCH_PARENT
}

/** fillMaxSize's default-argument form for Java (mask bit 1: the whole size, the only fraction supported). */
@JvmName("fillMaxSize\$default")
fun fillMaxSizeDefault(modifier: Modifier, fraction: Float, mask: Int, unused: Any?): Modifier = modifier.fillMaxSize()

@JvmName("e")
fun Modifier.height(height: Dp): Modifier = thenView { view, layout -> layout.height = (height.value * view.density).toInt() }

@JvmName("f")
fun Modifier.size(size: Dp): Modifier = thenView { view, layout ->
    layout.width = (size.value * view.density).toInt()
    layout.height = layout.width
}
