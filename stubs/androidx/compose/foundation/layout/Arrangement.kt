// Stand-in for Jetpack Compose (plain renderer): vertical arrangements, as Android gravities.
package androidx.compose.foundation.layout

import android.view.Gravity

object Arrangement {
    class Vertical internal constructor(internal val gravity: Int)

    val Center = Vertical(Gravity.CENTER_VERTICAL)
}
