// Stand-in for AndroidX Lifecycle's Lifecycle (and LifecycleRegistry): an owner's state and its observers.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    public Lifecycle(LifecycleOwner owner) {
        this.owner = owner;
    }

    public State getCurrentState() {
        return state;
    }

    /** An observer added while the owner is started is told of the start at once. */
    public void addObserver(DefaultLifecycleObserver observer) {
        observers.add(observer);
        if (state.isAtLeast(State.STARTED)) {
            observer.H(owner);
        }
    }

    /** addObserver under its obfuscated name. */
    public void a(DefaultLifecycleObserver observer) {
        addObserver(observer);
    }

    public void removeObserver(DefaultLifecycleObserver observer) {
        observers.remove(observer);
    }

    /** Moves to state, telling the observers when it crosses STARTED up (H) or down (onStop). */
    public void setCurrentState(State next) {
        boolean wasStarted = state.isAtLeast(State.STARTED);
        state = next;
        boolean started = next.isAtLeast(State.STARTED);
        for (DefaultLifecycleObserver observer : observers) {
            if (started && !wasStarted) {
                observer.H(owner);
            } else if (wasStarted && !started) {
                observer.onStop(owner);
            }
        }
    }
}
