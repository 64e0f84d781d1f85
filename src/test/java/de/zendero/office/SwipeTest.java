/*
 * Feeds made-up down, move and up events to the touch listener of the shown screen's view and
 * reads which lock screen follows.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest extends AppTest {

    private String swipe(float fromX, float toX) {
        View view = shown().getView();
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        // The events span 20 ms, and y stays at 300, so the motion is purely horizontal.
        long time = 1000;
        listener.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        listener.onTouch(view, MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        listener.onTouch(view, MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        idle();
        return screen();
    }

    @Test
    public void swipesMoveThroughTheLockScreensAndWrapAround() {
        startActivated();
        pick(0);
        // Swiping left steps forward and wraps from the last lock to the first, and swiping right
        // steps back. A 20-pixel swipe is too short to change the screen.
        assertEquals("garage", swipe(400, 100));
        assertEquals("regionOG2", swipe(400, 100));
        assertEquals("frontDoor", swipe(400, 100));
        assertEquals("regionOG2", swipe(100, 400));
        assertEquals("regionOG2", swipe(300, 280));
    }
}
