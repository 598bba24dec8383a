// Stand-in for Jetpack Compose (plain renderer): tween and infinitely repeated animation specs.
package androidx.compose.animation.core

enum class RepeatMode { Restart, Reverse }

class TweenSpec(val durationMillis: Int, val delay: Int, val easing: Easing)

/** [initialStartOffset] is a packed StartOffset (its milliseconds). */
class InfiniteRepeatableSpec(val animation: TweenSpec, val repeatMode: RepeatMode, val initialStartOffset: Long) {
    companion object {
        @JvmField
        val `$stable` = 0
    }
}

fun tween(durationMillis: Int = 300, delayMillis: Int = 0, easing: Easing = FastOutSlowInEasing): TweenSpec =
    TweenSpec(durationMillis, delayMillis, easing)

fun infiniteRepeatable(animation: TweenSpec, repeatMode: RepeatMode = RepeatMode.Restart): InfiniteRepeatableSpec =
    InfiniteRepeatableSpec(animation, repeatMode, 0L)
