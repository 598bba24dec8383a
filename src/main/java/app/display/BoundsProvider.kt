package app.display

import android.app.Activity
import android.graphics.Rect

/** Gives the part of the screen an activity may draw in. */
interface BoundsProvider {
    fun getSafeBounds(activity: Activity): Rect

    companion object {
        const val tag = "SafeAreaBounds"
    }
}
