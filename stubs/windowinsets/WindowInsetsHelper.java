// Stand-in for AndroidX Core's ViewCompat.setOnApplyWindowInsetsListener under the renamed windowinsets.WindowInsetsHelper.
package windowinsets;

import android.view.View;

public final class WindowInsetsHelper {
    public interface Listener {
        WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper insets);
    }

    private WindowInsetsHelper() {
    }

    public static void setOnApplyWindowInsetsListener(View view, Listener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsWrapper(insets)).toWindowInsets());
    }
}
