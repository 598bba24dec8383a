// Stand-in for Jetpack Compose (plain renderer): MaterialTheme, which adds no theme to the content.
package androidx.compose.material3

import androidx.compose.runtime.Composer

fun MaterialTheme(colorScheme: Any?, shapes: Any?, typography: Any?, content: (Composer, Int) -> Unit, composer: Composer, changed: Int, defaults: Int) {
    content(composer, changed shr 9 and 14)
}
