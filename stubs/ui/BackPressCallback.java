// Stand-in for AndroidX Activity's OnBackPressedCallback under the renamed ui.BackPressCallback.
package ui;

import androidx.activity.OnBackPressedCallback;

public abstract class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback(boolean enabled) {
        super(enabled);
    }
}
