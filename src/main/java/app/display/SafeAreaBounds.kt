/*
 * Computes the area of the display an activity's window covers, in display pixels. It reads bounds
 * from the Configuration's windowConfiguration by reflection: whole window bounds in fullscreen,
 * app bounds otherwise. Four reflection failures are logged and handed to LegacyBoundsHelper.
 * Then, for non-fullscreen windows, it widens the rect back over a navigation bar and over any
 * cutout inset it stops exactly at.
 */
package app.display

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import java.lang.reflect.InvocationTargetException

object SafeAreaBounds : BoundsProvider {
    override fun getSafeBounds(activity: Activity): Rect {
        val bounds = Rect()
        val configuration = activity.resources.configuration
        // The window configuration is hidden API; fall back to the legacy computation when it can't be read.
        try {
            // getDeclaredField and setting isAccessible reach a field that is not public on
            // Configuration.
            val windowConfigurationField = Configuration::class.java.getDeclaredField("windowConfiguration")
            windowConfigurationField.isAccessible = true
            val windowConfiguration = windowConfigurationField.get(configuration)
            if (WindowModes.isFullscreen(activity)) {
                val windowBounds = windowConfiguration.javaClass.getDeclaredMethod("getBounds").invoke(windowConfiguration) as Rect
                bounds.set(windowBounds)
            } else {
                val appBounds = windowConfiguration.javaClass.getDeclaredMethod("getAppBounds").invoke(windowConfiguration) as Rect
                bounds.set(appBounds)
            }
        } catch (e: Exception) {
            // Only these four reflection failures fall back to the legacy bounds; any other
            // exception propagates to the caller.
            when(e) {
                is NoSuchFieldException, is NoSuchMethodException, is IllegalAccessException, is InvocationTargetException -> {
                    Log.w(BoundsProvider.tag,e)
                    LegacyBoundsHelper.fillLegacyBounds(activity,bounds)
                }
                else -> {
                    throw e
                }
            }
        }
        val display = activity.windowManager.defaultDisplay
        // getRealSize gives the full display size including system bars, the reference each edge
        // is compared against.
        val realSize = Point().also(display::getRealSize)
        // Add back the navigation bar area left out of the app bounds.
        if (!WindowModes.isFullscreen(activity)) {
            val navigationBarHeight = LegacyBoundsHelper.navigationBarHeight(activity)
            // Example: display height 2400, bottom 2274, bar 126 adds to exactly 2400, so the bar
            // is at the bottom and bottom becomes 2400. Otherwise the right edge is checked, and a
            // left edge equal to the bar height means the bar is on the left.
            if(bounds.bottom + navigationBarHeight == realSize.y) {
                bounds.bottom += navigationBarHeight
            } else {
                if (bounds.right + navigationBarHeight == realSize.x) {
                    bounds.right += navigationBarHeight
                } else if (bounds.left == navigationBarHeight) {
                    bounds.left = 0
                }
            }
        }
        // Extend the bounds over the display cutout insets they stop at.
        if ((bounds.width() < realSize.x || bounds.height() < realSize.y) && !WindowModes.isFullscreen(activity)) {
            val cutout = LegacyBoundsHelper.cutout(display)
            if (cutout != null) {
                if (bounds.left == CutoutInsets.left(cutout)) {
                    bounds.left = 0
                }
                if (realSize.x - bounds.right == CutoutInsets.right(cutout)) {
                    bounds.right += CutoutInsets.right(cutout)
                }
                if (bounds.top == CutoutInsets.top(cutout)) {
                    bounds.top = 0
                }
                if (realSize.y - bounds.bottom == CutoutInsets.bottom(cutout)) {
                    bounds.bottom += CutoutInsets.bottom(cutout)
                }
            }
        }

        return bounds
    }
}
