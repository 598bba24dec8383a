// Stand-in for AndroidX Core's ViewCompat.setOnApplyWindowInsetsListener under the renamed insets.WindowInsetsHelper.
package insets;

import android.view.View;

public final class WindowInsetsHelper {
    public interface Listener {
        InsetsType onApplyWindowInsets(View view, InsetsType insets);
    }

    private WindowInsetsHelper() {
    }

    public static void setOnApplyWindowInsetsListener(View view, Listener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(v, new InsetsType(insets)).toWindowInsets());
    }
}
