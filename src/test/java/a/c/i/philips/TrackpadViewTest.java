/*
 * Drives a TrackpadView with synthetic touches under Robolectric, records every listener call as a
 * string, and checks the whole sequence at once. touch builds a MotionEvent at the given point,
 * dispatches it and recycles it.
 */
package a.c.i.philips;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackpadViewTest {
    private final List<String> sent = new ArrayList<>();
    private final TrackpadView pad = new TrackpadView(RuntimeEnvironment.getApplication());

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        pad.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Diagonal swipes go by their larger axis, a flick sends its key at its end, a long swipe one per stretch. */
    @Test
    public void swipesTakeTheKeyOfTheirLargerAxis() {
        pad.setListener(new TrackpadView.TrackpadListener() {
            @Override
            public void onCenterDown() {
                sent.add("center down");
            }

            @Override
            public void onCenterUp() {
                sent.add("center up");
            }

            @Override
            public void onKeyPress(int keyCode) {
                sent.add("key " + keyCode);
            }
        });
        // Each row is a down point followed by the move-and-up point. The expected codes are
        // Android's DPAD keys: 20 is down, 21 is left and 22 is right. (100,-60) is mostly x and
        // goes right, giving 22. (-40,90) is mostly y and goes down, giving 20. (-70,-69) is left
        // by one pixel, giving 21. (20,-10) gives 22.
        float[][] swipes = {{0, 0, 100, -60}, {0, 0, -40, 90}, {0, 0, -70, -69}, {0, 0, 20, -10}};
        for (float[] s : swipes) {
            touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
            touch(MotionEvent.ACTION_MOVE, s[2], s[3]);
            touch(MotionEvent.ACTION_UP, s[2], s[3]);
        }
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // Moves to y = 50, 100 and 150, then the lift at 160, account for the last three "key 20"
        // entries.
        for (int y = 50; y <= 150; y += 50) touch(MotionEvent.ACTION_MOVE, 5, y);
        touch(MotionEvent.ACTION_UP, 5, 160);
        // A cancelled flick sends nothing.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 20, 0);
        touch(MotionEvent.ACTION_CANCEL, 20, 0);
        // This UP comes after the cancel. The expected list ends with the long swipe's keys, which
        // checks that it sends nothing.
        touch(MotionEvent.ACTION_UP, 20, 0);
        assertEquals(List.of("key 22", "key 20", "key 21", "key 22", "key 20", "key 20", "key 20"), sent);
    }
}
