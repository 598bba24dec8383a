// Stand-in for AndroidX Core's WindowInsetsCompat (and its Type), on the framework's own WindowInsets.
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    public static final class Type {
        private Type() {
        }

        /** The framework's system-bars type (API 30+); before API 30, 0, which getInsets reads as the system window insets. */
        public static int systemBars() {
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.systemBars() : 0;
        }
    }

    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    /** The insets of the types in typeMask, read from the framework's WindowInsets. */
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            return Insets.toCompatInsets(insets.getInsets(typeMask));
        }
        return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }
}
