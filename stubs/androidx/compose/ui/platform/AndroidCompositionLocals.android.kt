// Stand-in for Jetpack Compose (plain renderer): the Android Context as a composition local.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.CompositionLocal

val LocalContext = CompositionLocal<Context> { error("CompositionLocal LocalContext not present") }
