// Stand-in for Jetpack Compose (plain renderer): Modifier, an ordered list of settings for a node's view.
package androidx.compose.ui

import android.view.View
import android.view.ViewGroup

open class Modifier internal constructor(internal val settings: List<ViewSetting>) {
    infix fun then(other: Modifier): Modifier = Modifier(settings + other.settings)

    companion object : Modifier(emptyList())
}

/** What one modifier does to its node's view and to the layout the view gets in its parent. */
internal fun interface ViewSetting {
    fun apply(view: View, layout: ViewLayout)
}

/** The size and gravity a node's view gets in its parent (gravity -1: the parent's own). */
internal class ViewLayout {
    var width = ViewGroup.LayoutParams.WRAP_CONTENT
    var height = ViewGroup.LayoutParams.WRAP_CONTENT
    var gravity = -1
}

internal fun Modifier.thenView(setting: ViewSetting): Modifier = then(Modifier(listOf(setting)))

internal val View.density: Float get() = resources.displayMetrics.density
