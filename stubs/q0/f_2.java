// Stand-in for Jetpack Compose (plain renderer): DrawScope.drawCircle's default-argument form, under the name the splash's Java code calls (Java cannot name the Kotlin one).
package q0;

import androidx.compose.ui.graphics.drawscope.DrawScope;
import androidx.compose.ui.graphics.drawscope.DrawStyle;
import androidx.compose.ui.graphics.drawscope.Fill;

public final class f_2 {
    private f_2() {
    }

    /**
     * drawCircle(color, radius, center, alpha, style, colorFilter, blendMode): mask bits 8 and 16 take alpha 1 and
     * a fill by default; colour filters and blend modes are not drawn.
     */
    public static void d(DrawScope scope, long color, float radius, long center, float alpha, DrawStyle style, Object colorFilter, int blendMode,
            int mask, Object unused) {
        scope.drawCircle(color, radius, center, (mask & 8) != 0 ? 1.0F : alpha, (mask & 16) != 0 ? Fill.INSTANCE : style);
    }
}
