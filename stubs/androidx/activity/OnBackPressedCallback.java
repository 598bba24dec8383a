// Stand-in for AndroidX Activity's OnBackPressedCallback: one handler of the back press, on or off.
package androidx.activity;

public abstract class OnBackPressedCallback {
    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Runs when the back button is pressed while this callback is the last enabled one. */
    public abstract void handleOnBackPressed();
}
