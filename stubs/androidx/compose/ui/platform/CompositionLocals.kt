// Stand-in for Jetpack Compose (plain renderer): the screen density as a composition local.
package androidx.compose.ui.platform

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.unit.Density

val LocalDensity = CompositionLocal<Density> { error("CompositionLocal LocalDensity not present") }
