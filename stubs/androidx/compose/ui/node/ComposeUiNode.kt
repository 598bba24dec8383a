// Stand-in for Jetpack Compose (plain renderer): a UI node, shown by one Android view.
package androidx.compose.ui.node

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.ViewLayout
import androidx.compose.ui.layout.MeasurePolicy

class ComposeUiNode internal constructor() {
    internal lateinit var context: Context
    internal var view: View? = null
    private var layout = ViewLayout()
    /** The gravity of children that set none. */
    private var childGravity = -1

    /** Adds this node's view to [parent]'s, once. */
    internal fun attachTo(parent: ComposeUiNode) {
        val view = view ?: return
        if (view.parent != null) return
        val gravity = if (layout.gravity != -1) layout.gravity else parent.childGravity
        val group = parent.view as ViewGroup
        group.addView(
            view,
            if (group is LinearLayout) LinearLayout.LayoutParams(layout.width, layout.height).also { it.gravity = gravity }
            else FrameLayout.LayoutParams(layout.width, layout.height, gravity),
        )
    }

    companion object {
        val Constructor: () -> ComposeUiNode = { ComposeUiNode() }

        val SetMeasurePolicy: ComposeUiNode.(MeasurePolicy) -> Unit = { policy ->
            if (view == null) view = if (policy.column) LinearLayout(context).also { it.orientation = LinearLayout.VERTICAL } else FrameLayout(context)
            if (policy.column) (view as LinearLayout).gravity = policy.gravity else childGravity = policy.gravity
        }

        val SetResolvedCompositionLocals: ComposeUiNode.(CompositionLocalMap) -> Unit = {}

        val SetCompositeKeyHash: ComposeUiNode.(Int) -> Unit = {}

        /** Nothing to check when a node is reused: views are never deactivated here. */
        val ApplyOnDeactivatedNodeAssertion: ComposeUiNode.() -> Unit = {}

        val SetModifier: ComposeUiNode.(Modifier) -> Unit = { modifier ->
            val view = view!!
            layout = ViewLayout().also { layout -> modifier.settings.forEach { it.apply(view, layout) } }
            if (view.parent != null) view.layoutParams = view.layoutParams.also { it.width = layout.width; it.height = layout.height }
        }
    }
}

/** Emits a layout node (Box, Column): [content] composes its children into it. */
internal inline fun Composer.emitLayout(policy: MeasurePolicy, modifier: Modifier, content: () -> Unit) {
    startReusableNode()
    if (inserting) createNode(ComposeUiNode.Constructor) else useNode()
    Updater.f(this, policy, ComposeUiNode.SetMeasurePolicy)
    Updater.f(this, modifier, ComposeUiNode.SetModifier)
    content()
    endNode()
}

/** Emits a leaf node whose view [create] makes once and [update] brings up to date on every composition. */
internal fun <V : View> Composer.emitView(modifier: Modifier, create: (Context) -> V, update: (V) -> Unit) {
    startReusableNode()
    if (inserting) createNode(ComposeUiNode.Constructor) else useNode()
    val node = applier
    if (node.view == null) node.view = create(node.context)
    Updater.f(this, modifier, ComposeUiNode.SetModifier)
    @Suppress("UNCHECKED_CAST")
    update(node.view as V)
    endNode()
}
