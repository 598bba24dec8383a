// Stand-in for AndroidX Core's ViewCompat.setOnApplyWindowInsetsListener under the renamed windowinsets.ViewInsetsHelper.
package windowinsets;

import android.view.View;

public final class ViewInsetsHelper {
    public interface Listener {
        InsetsState onApplyWindowInsets(View view, InsetsState insets);
    }

    private ViewInsetsHelper() {
    }

    public static void setOnApplyWindowInsetsListener(View view, Listener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(v, new InsetsState(insets)).toWindowInsets());
    }
}
