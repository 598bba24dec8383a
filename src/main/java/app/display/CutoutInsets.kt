package app.display

import android.view.DisplayCutout

/** The safe insets a display cutout asks for on each side. */
object CutoutInsets {
    fun left(cutout: DisplayCutout) = cutout.safeInsetLeft
    fun right(cutout: DisplayCutout) = cutout.safeInsetRight
    fun top(cutout: DisplayCutout) = cutout.safeInsetTop
    fun bottom(cutout: DisplayCutout) = cutout.safeInsetBottom
}
