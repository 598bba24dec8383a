package discovery

import android.content.Context

/** Counts app launches in the app's preferences. */
object LaunchCounter {
    /** Adds this launch and returns the count including it: 1 on the first launch. */
    fun record(context: Context): Int {
        val prefs = context.getSharedPreferences("app_launch_counter", Context.MODE_PRIVATE)
        val count = prefs.getInt("launch_count", 0) + 1
        prefs.edit().putInt("launch_count", count).apply()
        return count
    }
}
