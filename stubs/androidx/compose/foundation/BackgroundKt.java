// Stand-in for Jetpack Compose (plain renderer): the default-argument form of background(brush), for Java.
package androidx.compose.foundation;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Shape;

public final class BackgroundKt {
    private BackgroundKt() {
    }

    /** background(brush, shape, alpha) with mask bit 4 taking alpha 1 by default; the fill is always a rectangle. */
    public static Modifier background$default(Modifier modifier, Brush brush, Shape shape, float alpha, int mask, Object unused) {
        return BackgroundsKt.background(modifier, brush, (mask & 4) != 0 ? 1.0F : alpha);
    }
}
