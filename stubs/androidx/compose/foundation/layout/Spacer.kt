// Stand-in for Jetpack Compose (plain renderer): Spacer, an empty view.
package androidx.compose.foundation.layout

import android.view.View
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.emitView

fun Spacer(modifier: Modifier, composer: Composer, changed: Int) {
    composer.emitView(modifier, ::View) {}
}
