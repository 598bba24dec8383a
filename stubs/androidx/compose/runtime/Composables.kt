// Stand-in for Jetpack Compose (plain renderer): the composite key hash and the applier check.
package androidx.compose.runtime

fun getCurrentCompositeKeyHashCode(composer: Composer, changed: Int): Long = composer.compositeKeyHash

fun invalidApplier(): Nothing = throw IllegalStateException("Invalid applier")
