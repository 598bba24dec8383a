// Stand-in for Jetpack Compose (plain renderer): restart scopes and their changed flags.
package androidx.compose.runtime

fun interface ScopeUpdateScope {
    fun updateScope(block: (Composer, Int) -> Unit)
}

/** The flags as given: this composer never skips, so a restart's change bits need no rewriting. */
fun updateChangedFlags(flags: Int): Int = flags
