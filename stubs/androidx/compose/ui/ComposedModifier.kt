// Stand-in for Jetpack Compose (plain renderer): modifiers need no materializing here.
package androidx.compose.ui

import androidx.compose.runtime.Composer

fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = modifier
