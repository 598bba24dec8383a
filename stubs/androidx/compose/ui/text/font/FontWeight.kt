// Stand-in for Jetpack Compose (plain renderer): font weights.
package androidx.compose.ui.text.font

class FontWeight(val weight: Int) {
    companion object {
        val Bold = FontWeight(700)
    }
}
