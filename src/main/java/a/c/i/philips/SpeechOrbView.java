package a.c.i.philips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The voice button; while voice runs it pulses with the microphone's sound level.
 */
public class SpeechOrbView extends FrameLayout {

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
        throw new UnsupportedOperationException("issue 6");
    }

    public void stop() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setSoundLevel(int level) {
        throw new UnsupportedOperationException("issue 6");
    }
}
