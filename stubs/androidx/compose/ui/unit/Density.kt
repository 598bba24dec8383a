// Stand-in for Jetpack Compose (plain renderer): the screen density.
package androidx.compose.ui.unit

class Density(val density: Float) {
    @JvmName("U0")
    fun toPx(dp: Dp): Float = dp.value * density
}
