package app.display

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.Display
import android.view.DisplayCutout

/** Display measures read through the framework's public APIs. */
object LegacyBoundsHelper {
    /** The app's area of the display, without the system bars. */
    @Suppress("DEPRECATION")
    fun fillLegacyBounds(activity: Activity, bounds: Rect) {
        activity.windowManager.defaultDisplay.getRectSize(bounds)
    }

    fun navigationBarHeight(activity: Activity): Int {
        val res = activity.resources
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    fun cutout(display: Display): DisplayCutout? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) display.cutout else null
}
