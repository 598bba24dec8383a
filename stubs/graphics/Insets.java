// Stand-in for AndroidX Core's Insets (renamed graphics.Insets): a window inset on each edge, in pixels.
package graphics;

import android.os.Build;
import android.view.WindowInsets;

public class Insets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The framework's system-bars type (API 30+); before API 30, 0, which of() reads as the system window insets. */
    public static int systemBars() {
        return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.systemBars() : 0;
    }

    /** The insets of the types in typeMask, read from the framework's WindowInsets. */
    public static Insets of(WindowInsets insets, int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets i = insets.getInsets(typeMask);
            return new Insets(i.left, i.top, i.right, i.bottom);
        }
        return new Insets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
