// Stand-in for Jetpack Compose (plain renderer): the Composer, a positional slot list plus a stack of view nodes.
package androidx.compose.runtime

import androidx.compose.ui.node.ComposeUiNode

private val activeComposer = ThreadLocal<Composer?>()

/** The composer of the composition running on this thread (plain Kotlin composables read it). */
val currentComposer: Composer
    get() = activeComposer.get() ?: error("currentComposer read outside a composition")

/**
 * Runs composable code: every remembered value, `changed` argument and node takes the next slot, so a
 * second pass over the same code reads back what the first one stored. This composer never skips.
 */
class Composer internal constructor(
    private val root: ComposeUiNode,
    val currentCompositionLocalMap: CompositionLocalMap,
) {
    private val slots = ArrayList<Any?>()
    private var cursor = 0
    private val nodes = arrayListOf(root)
    private val groupKeys = ArrayList<Int>()

    /** True while this pass reaches slots no earlier pass filled. */
    val inserting: Boolean get() = cursor >= slots.size

    /** The node that the next node joins; after createNode or useNode, that node itself. */
    val applier: ComposeUiNode get() = nodes.last()

    internal val compositeKeyHash: Long get() = 31L * groupKeys.hashCode() + cursor

    /** Composes [content] from the first slot, with this composer as [currentComposer]. */
    internal fun compose(content: () -> Unit) {
        val previous = activeComposer.get()
        activeComposer.set(this)
        cursor = 0
        try {
            content()
        } finally {
            activeComposer.set(previous)
        }
    }

    fun startRestartGroup(key: Int): Composer {
        groupKeys.add(key)
        return this
    }

    /** Null: nothing here invalidates a scope, so none is ever restarted. */
    fun endRestartGroup(): ScopeUpdateScope? {
        groupKeys.removeAt(groupKeys.lastIndex)
        return null
    }

    fun shouldExecute(parametersChanged: Boolean, flags: Int): Boolean = true

    /** Never reached: [shouldExecute] always answers true. */
    fun skipToGroupEnd() {}

    fun rememberedValue(): Any? {
        if (inserting) slots.add(Empty)
        return slots[cursor++]
    }

    fun updateRememberedValue(value: Any?) {
        slots[cursor - 1] = value
    }

    fun changed(value: Any?): Boolean {
        if (rememberedValue() == value) return false
        updateRememberedValue(value)
        return true
    }

    fun <T> consume(key: CompositionLocal<T>): T = currentCompositionLocalMap[key]

    fun startReusableNode() {}

    fun createNode(factory: () -> ComposeUiNode) {
        val node = factory()
        node.context = root.context
        rememberedValue()
        updateRememberedValue(node)
        nodes.add(node)
    }

    fun useNode() {
        nodes.add(rememberedValue() as ComposeUiNode)
    }

    fun endNode() {
        val node = nodes.removeAt(nodes.lastIndex)
        node.attachTo(nodes.last())
    }

    companion object {
        /** What [rememberedValue] returns for a slot that holds nothing yet. */
        val Empty: Any = object {
            override fun toString() = "Empty"
        }
    }
}

/** The remembered value, or [block]'s result stored in its slot when there is none or [invalid]. */
internal inline fun <T> Composer.cache(invalid: Boolean, block: () -> T): T {
    val value = rememberedValue()
    @Suppress("UNCHECKED_CAST")
    if (!invalid && value !== Composer.Empty) return value as T
    return block().also { updateRememberedValue(it) }
}

fun isTraceInProgress(): Boolean = false

fun traceEventStart(key: Int, dirty1: Int, dirty2: Int, info: String) {}

fun traceEventEnd() {}
