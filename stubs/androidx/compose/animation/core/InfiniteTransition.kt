// Stand-in for Jetpack Compose (plain renderer): infinite transitions whose animations hold their start values.
package androidx.compose.animation.core

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.currentComposer

/**
 * This transition holds only its label and runs nothing, whereas a Compose InfiniteTransition
 * drives its child animations on every frame.
 */
class InfiniteTransition internal constructor(val label: String) {
    companion object {
        @JvmField
        val `$stable` = 0
    }
}

private class HeldValue<T>(override val value: T) : State<T>

fun rememberInfiniteTransition(label: String = "InfiniteTransition"): InfiniteTransition =
    rememberInfiniteTransition(label, currentComposer, 0, 0)

fun rememberInfiniteTransition(label: String, composer: Composer, changed: Int, defaults: Int): InfiniteTransition =
    composer.cache(false) { InfiniteTransition(label) }

/** The animation's value, held at [initialValue]: frames are not run here. */
fun InfiniteTransition.animateFloat(
    initialValue: Float,
    targetValue: Float,
    animationSpec: InfiniteRepeatableSpec,
    label: String,
    composer: Composer,
    changed: Int,
    defaults: Int,
): State<Float> = composer.cache(false) { HeldValue(initialValue) }

fun InfiniteTransition.animateFloat(
    initialValue: Float,
    targetValue: Float,
    animationSpec: InfiniteRepeatableSpec,
    label: String = "FloatAnimation",
): State<Float> = animateFloat(initialValue, targetValue, animationSpec, label, currentComposer, 0, 0)
