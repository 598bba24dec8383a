package a.c.i.philips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Touch surface of the remote: swipes become D-pad keys, a tap the center key. A finger that
 * keeps moving sends a key for each stretch of KEY_STEP_DP it covers.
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

    private static final int KEY_STEP_DP = 48;

    private TrackpadListener listener;
    private final int touchSlop;
    private final float keyStep;
    private boolean tracking;
    private boolean swiped;
    /**
     * Where the gesture started, or where it sent its last key.
     */
    private float anchorX;
    private float anchorY;

    public TrackpadView(Context context) {
        this(context, null);
    }

    public TrackpadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        keyStep = KEY_STEP_DP * getResources().getDisplayMetrics().density;
    }

    public void setListener(TrackpadListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any gesture in progress.
     */
    public void reset() {
        tracking = false;
        swiped = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - anchorX;
        float dy = event.getY() - anchorY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                swiped = false;
                anchorX = event.getX();
                anchorY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking && Math.hypot(dx, dy) >= keyStep) {
                    swiped = true;
                    anchorX = event.getX();
                    anchorY = event.getY();
                    keyPress(directionKey(dx, dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking && !swiped) {
                    if (Math.hypot(dx, dy) > touchSlop) {
                        keyPress(directionKey(dx, dy));
                    } else if (listener != null) {
                        listener.onCenterDown();
                        listener.onCenterUp();
                    }
                }
                reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void keyPress(int keyCode) {
        if (listener != null) {
            listener.onKeyPress(keyCode);
        }
    }

    /**
     * The D-pad key of a movement: the larger of its two axes decides.
     */
    private static int directionKey(float dx, float dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        }
        return dy > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
    }
}
