// Stand-in for Jetpack Compose (plain renderer): the node updater (b construct, f and c set, d reconcile).
package androidx.compose.runtime

import androidx.compose.ui.node.ComposeUiNode

object Updater {
    @JvmStatic
    fun b(composer: Composer): Composer = composer

    /** Applies [block] to the current node when [value] differs from the last composition's. */
    @JvmStatic
    fun <T> f(composer: Composer, value: T, block: ComposeUiNode.(T) -> Unit) {
        if (composer.changed(value)) composer.applier.block(value)
    }

    @JvmStatic
    fun c(composer: Composer, value: Int, block: ComposeUiNode.(Int) -> Unit) {
        if (composer.changed(value)) composer.applier.block(value)
    }

    /** Applies [block] to the current node on every composition. */
    @JvmStatic
    fun d(composer: Composer, block: ComposeUiNode.() -> Unit) {
        composer.applier.block()
    }
}
