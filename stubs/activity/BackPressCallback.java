// Stand-in for AndroidX Activity's OnBackPressedCallback under the renamed activity.BackPressCallback (handler: handleBackPressed).
package activity;

import androidx.activity.OnBackPressedCallback;

public abstract class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback(boolean enabled) {
        super(enabled);
    }

    /** What a back press does while this callback takes it. */
    public abstract void handleBackPressed();

    @Override
    public final void handleOnBackPressed() {
        handleBackPressed();
    }
}
