/*
 * Turns the touch events a view receives into left and right swipe callbacks. onTouch hands each
 * event to a GestureDetector, whose fling handler checks the gesture and calls one of the two
 * abstract methods. A subclass supplies those methods, and the listener is then set on a view.
 */
package de.zendero.office.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a horizontal fling as a swipe to the left or to the right.
 */
public abstract class SwipeListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;

    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public SwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event lets the detector see the rest of the gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float distanceX = end.getX() - start.getX();
                float distanceY = end.getY() - start.getY();
                // A fling counts only if it moved more across than down, at least 100 pixels
                // across, and at least 100 pixels per second across. A fling from x 300 to 280
                // fails the distance check and returns false.
                if (Math.abs(distanceX) <= Math.abs(distanceY) || Math.abs(distanceX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (distanceX < 0) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();
}
