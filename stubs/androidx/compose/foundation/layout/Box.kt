// Stand-in for Jetpack Compose (plain renderer): Box, a FrameLayout.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.emitLayout
import androidx.compose.ui.thenView

interface BoxScope {
    fun Modifier.align(alignment: Alignment): Modifier = thenView { _, layout -> layout.gravity = alignment.gravity }
}

object BoxScopeInstance : BoxScope

/** The policy of a Box whose children sit at [alignment] unless they align themselves. */
fun maybeCachedBoxMeasurePolicy(alignment: Alignment, propagateMinConstraints: Boolean): MeasurePolicy =
    MeasurePolicy(false, alignment.gravity)

@Composable
fun Box(modifier: Modifier = Modifier, content: BoxScope.() -> Unit = {}) {
    currentComposer.emitLayout(maybeCachedBoxMeasurePolicy(Alignment.TopStart, false), modifier) { BoxScopeInstance.content() }
}
