package app.display

import android.app.Activity
import android.view.WindowManager

object WindowModes {
    /** True when the window asks to hide the status bar. */
    fun isFullscreen(activity: Activity): Boolean =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
}
