// Stand-in for Jetpack Compose (plain renderer): a shape, as the corner radius of a rounded rectangle.
package androidx.compose.ui.graphics

interface Shape {
    fun cornerRadius(width: Int, height: Int, density: Float): Float
}
