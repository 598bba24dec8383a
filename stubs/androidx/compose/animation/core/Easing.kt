// Stand-in for Jetpack Compose (plain renderer): easing curves, kept as their control points.
package androidx.compose.animation.core

interface Easing

class CubicBezierEasing(val a: Float, val b: Float, val c: Float, val d: Float) : Easing

val FastOutSlowInEasing: Easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
