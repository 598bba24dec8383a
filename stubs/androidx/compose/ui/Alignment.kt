// Stand-in for Jetpack Compose (plain renderer): alignments, as Android gravities.
package androidx.compose.ui

import android.view.Gravity

/**
 * This alignment holds only an Android gravity, whereas Compose's Alignment computes offsets.
 */
open class Alignment internal constructor(internal val gravity: Int) {
    class Horizontal internal constructor(internal val gravity: Int)

    companion object {
        val TopStart = Alignment(Gravity.TOP or Gravity.START)

        val Center = Alignment(Gravity.CENTER)

        val BottomCenter = Alignment(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)

        val CenterHorizontally = Horizontal(Gravity.CENTER_HORIZONTAL)
    }
}
