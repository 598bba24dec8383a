// Stand-in for Jetpack Compose (plain renderer): an animation's start offset, packed as its milliseconds.
package androidx.compose.animation.core;

public final class StartOffset {
    private StartOffset() {
    }

    /** StartOffset(offsetMillis, offsetType) with mask bit 2 taking the type (delay) by default. */
    public static long c(int offsetMillis, int offsetType, int mask, Object unused) {
        return offsetMillis;
    }
}
