// Stand-in for Jetpack Compose (plain renderer): composable lambdas, each run in a group of its key.
package androidx.compose.runtime.internal

import androidx.compose.runtime.Composer

fun composableLambdaInstance(key: Int, tracked: Boolean, block: (Composer, Int) -> Unit): (Composer, Int) -> Unit =
    { composer, changed ->
        composer.startRestartGroup(key)
        block(composer, changed)
        composer.endRestartGroup()
    }
