// Stand-in for AndroidX Core's WindowInsetsCompat (and its Type) under the renamed windowinsets.InsetsState.
package windowinsets;

import android.view.WindowInsets;

import graphics.Insets;
import insets.EdgeInsets;

public final class InsetsState {
    public static final class InsetTypes {
        private InsetTypes() {
        }

        public static int systemBars() {
            return Insets.systemBars();
        }
    }

    private final WindowInsets insets;

    public InsetsState(WindowInsets insets) {
        this.insets = insets;
    }

    public EdgeInsets getInsets(int typeMask) {
        return new EdgeInsets(Insets.of(insets, typeMask));
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }
}
