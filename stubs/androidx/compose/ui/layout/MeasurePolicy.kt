// Stand-in for Jetpack Compose (plain renderer): a layout node's policy, as the Android layout that places its children.
package androidx.compose.ui.layout

/** A vertical LinearLayout when [column], else a FrameLayout; [gravity] places the children. */
data class MeasurePolicy(internal val column: Boolean, internal val gravity: Int)
