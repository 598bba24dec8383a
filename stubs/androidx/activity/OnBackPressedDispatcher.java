// Stand-in for AndroidX Activity's OnBackPressedDispatcher: hands a back press to the last enabled callback.
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final List<LifecycleOwner> owners = new ArrayList<>();

    /** fallback runs when no callback takes the press. */
    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The callback takes presses only while owner is at least started; a destroyed owner adds nothing. */
    public void addCallback(LifecycleOwner owner, OnBackPressedCallback callback) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        owners.add(owner);
        callbacks.add(callback);
    }

    /** The most recently added enabled callback whose owner is started handles the press; else the fallback. */
    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback callback = callbacks.get(i);
            if (callback.isEnabled() && owners.get(i).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
