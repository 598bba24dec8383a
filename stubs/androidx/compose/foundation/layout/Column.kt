// Stand-in for Jetpack Compose (plain renderer): Column, a vertical LinearLayout.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.MeasurePolicy

object ColumnScopeInstance

fun columnMeasurePolicy(verticalArrangement: Arrangement.Vertical, horizontalAlignment: Alignment.Horizontal, composer: Composer, changed: Int): MeasurePolicy =
    MeasurePolicy(true, verticalArrangement.gravity or horizontalAlignment.gravity)
