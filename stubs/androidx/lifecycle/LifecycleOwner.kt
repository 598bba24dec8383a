// Stand-in for AndroidX Lifecycle's lifecycleScope: the owner's Lifecycle scope (see Lifecycle.getCoroutineScope).
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

val LifecycleOwner.lifecycleScope: CoroutineScope
    get() = lifecycle.coroutineScope
