package a.c.i.philips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Touch surface of the remote: swipes become D-pad keys, a tap the center key. Touch tracking is
 * issue 6's; until then the surface reports nothing.
 */
public class TrackpadView extends FrameLayout {

    public interface TrackpadListener {
        void onCenterDown();

        void onCenterUp();

        /**
         * A whole key press (down and up) of keyCode.
         */
        void onKeyPress(int keyCode);
    }

    private TrackpadListener listener;

    public TrackpadView(Context context) {
        super(context);
    }

    public TrackpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(TrackpadListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any gesture in progress. No gesture state is kept yet.
     */
    public void reset() {
    }
}
