// Stand-in for AndroidX Lifecycle's DefaultLifecycleObserver: the start and stop callbacks of a Lifecycle.
package androidx.lifecycle;

public interface DefaultLifecycleObserver {
    /** onStart under its obfuscated name: the owner has moved up to STARTED. */
    default void H(LifecycleOwner owner) {
    }

    /** The owner has moved down below STARTED. */
    default void onStop(LifecycleOwner owner) {
    }
}
