// Stand-in for AndroidX Core's OnApplyWindowInsetsListener: applies window insets to a view in its own way.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
