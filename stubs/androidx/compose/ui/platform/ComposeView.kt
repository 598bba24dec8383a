// Stand-in for Jetpack Compose (plain renderer): the root view that composed content is shown in.
package androidx.compose.ui.platform

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Density

class ComposeView(context: Context) : FrameLayout(context) {
    private val composer = Composer(
        ComposeUiNode().also {
            it.context = context
            it.view = this
        },
        CompositionLocalMap(mapOf(LocalContext to context, LocalDensity to Density(resources.displayMetrics.density))),
    )

    /** Composes [content] into this view, reusing what an earlier call composed. */
    fun setContent(content: @Composable () -> Unit) {
        composer.compose(content)
    }
}
