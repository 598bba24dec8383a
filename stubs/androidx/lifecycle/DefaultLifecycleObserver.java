// Stand-in for AndroidX Lifecycle's DefaultLifecycleObserver: the start and stop callbacks of a Lifecycle.
package androidx.lifecycle;

public interface DefaultLifecycleObserver {
    /** The owner has moved up to STARTED. */
    default void onStart(LifecycleOwner owner) {
    }

    /** The owner has moved down below STARTED. */
    default void onStop(LifecycleOwner owner) {
    }
}
