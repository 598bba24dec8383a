// Stand-in for AndroidX Core's WindowInsetsCompat (and its Type) under the renamed insets.InsetsType.
package insets;

import android.view.WindowInsets;

import graphics.Insets;

public final class InsetsType {
    public static final class Type {
        private Type() {
        }

        public static int systemBars() {
            return Insets.systemBars();
        }
    }

    private final WindowInsets insets;

    public InsetsType(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.of(insets, typeMask);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }
}
