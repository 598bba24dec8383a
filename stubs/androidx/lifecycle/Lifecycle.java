// Stand-in for AndroidX Lifecycle's Lifecycle (and LifecycleRegistry): an owner's state and its observers.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public class Lifecycle {
    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        public boolean isAtLeast(State state) {
            return compareTo(state) >= 0;
        }
    }

    private final LifecycleOwner owner;
    private final List<DefaultLifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private State state = State.INITIALIZED;
    private CoroutineScope coroutineScope;

    public Lifecycle(LifecycleOwner owner) {
        this.owner = owner;
    }

    public State getCurrentState() {
        return state;
    }

    /** The owner's lifecycleScope: runs on the main thread and is cancelled when the owner is destroyed. */
    public synchronized CoroutineScope getCoroutineScope() {
        if (coroutineScope == null) {
            coroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain().getImmediate()));
        }
        return coroutineScope;
    }

    /** An observer added while the owner is started is told of the start at once. */
    public void addObserver(DefaultLifecycleObserver observer) {
        observers.add(observer);
        if (state.isAtLeast(State.STARTED)) {
            observer.onStart(owner);
        }
    }

    public void removeObserver(DefaultLifecycleObserver observer) {
        observers.remove(observer);
    }

    /**
     * Moves to state, telling the observers when it crosses STARTED up (onStart) or down (onStop);
     * DESTROYED cancels the coroutine scope.
     */
    public void setCurrentState(State next) {
        boolean wasStarted = state.isAtLeast(State.STARTED);
        state = next;
        boolean started = next.isAtLeast(State.STARTED);
        for (DefaultLifecycleObserver observer : observers) {
            if (started && !wasStarted) {
                observer.onStart(owner);
            } else if (wasStarted && !started) {
                observer.onStop(owner);
            }
        }
        if (next == State.DESTROYED && coroutineScope != null) {
            CoroutineScopeKt.cancel(coroutineScope, null);
        }
    }
}
