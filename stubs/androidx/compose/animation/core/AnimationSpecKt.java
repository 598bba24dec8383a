// Stand-in for Jetpack Compose (plain renderer): the default-argument forms of tween and infiniteRepeatable, for Java.
package androidx.compose.animation.core;

public final class AnimationSpecKt {
    private AnimationSpecKt() {
    }

    /** tween with mask bits 1, 2, 4 taking durationMillis, delayMillis, easing by default. */
    public static TweenSpec tween$default(int durationMillis, int delayMillis, Easing easing, int mask, Object unused) {
        if ((mask & 1) != 0) {
            durationMillis = 300;
        }
        if ((mask & 2) != 0) {
            delayMillis = 0;
        }
        if ((mask & 4) != 0) {
            easing = EasingKt.getFastOutSlowInEasing();
        }
        return AnimationSpecsKt.tween(durationMillis, delayMillis, easing);
    }

    /** infiniteRepeatable with mask bits 2, 4 taking repeatMode, initialStartOffset by default. */
    public static InfiniteRepeatableSpec e(TweenSpec animation, RepeatMode repeatMode, long initialStartOffset, int mask, Object unused) {
        if ((mask & 2) != 0) {
            repeatMode = RepeatMode.Restart;
        }
        if ((mask & 4) != 0) {
            initialStartOffset = 0L;
        }
        return new InfiniteRepeatableSpec(animation, repeatMode, initialStartOffset);
    }
}
