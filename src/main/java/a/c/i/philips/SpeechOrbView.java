package a.c.i.philips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The voice button; while voice runs it is active and grows and shrinks with the microphone's
 * sound level.
 */
public class SpeechOrbView extends FrameLayout {
    /**
     * How much larger the orb grows at full sound level.
     */
    private static final float LEVEL_GROWTH = 0.5f;
    /**
     * A sound level arrives about every 100 ms; the orb takes that long to reach its size.
     */
    private static final long LEVEL_MILLIS = 100L;

    public SpeechOrbView(Context context) {
        super(context);
    }

    public SpeechOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeechOrbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        setActivated(true);
    }

    /**
     * Ends the active state and returns the orb to its resting size.
     */
    public void stop() {
        animate().cancel();
        setActivated(false);
        setScaleX(1f);
        setScaleY(1f);
    }

    /**
     * @param level the microphone's sound level, 0 (silence) to 100 (full scale); heard only
     *              while the orb is active
     */
    public void setSoundLevel(int level) {
        if (isActivated()) {
            float scale = 1f + Math.max(0, Math.min(100, level)) * LEVEL_GROWTH / 100f;
            animate().scaleX(scale).scaleY(scale).setDuration(LEVEL_MILLIS);
        }
    }
}
