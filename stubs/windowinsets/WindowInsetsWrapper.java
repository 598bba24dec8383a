// Stand-in for AndroidX Core's WindowInsetsCompat (and its Type) under the renamed windowinsets.WindowInsetsWrapper.
package windowinsets;

import android.view.WindowInsets;

import graphics.Insets;

public final class WindowInsetsWrapper {
    public static final class InsetsType {
        private InsetsType() {
        }

        public static int systemBars() {
            return Insets.systemBars();
        }
    }

    private final WindowInsets insets;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.of(insets, typeMask);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }
}
