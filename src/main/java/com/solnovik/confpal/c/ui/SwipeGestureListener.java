/*
 * Turns a fling into one of two swipe callbacks. The GestureDetector created here calls back into
 * this object's onFling, which classifies the movement and calls onSwipeLeft or onSwipeRight; both
 * do nothing unless a subclass overrides them.
 */
package com.solnovik.confpal.c.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into {@link #onSwipeLeft()} and {@link #onSwipeRight()}, which a screen
 * overrides. It can be set as a view's touch listener (it feeds its own GestureDetector) or given
 * to a GestureDetector the screen owns.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	/** Shortest horizontal move, in pixels, that counts as a swipe. */
	static final int SWIPE_MIN_DISTANCE = 100;

	/** Slowest horizontal speed, in pixels per second, that counts as a swipe. */
	static final int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector detector;

	public SwipeGestureListener(Context context) {
		detector = new GestureDetector(context, this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	/**
	 * A fling that moves further sideways than up or down, at least SWIPE_MIN_DISTANCE and at
	 * SWIPE_MIN_VELOCITY or faster, is a swipe: to the left when the finger moved left.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The start event can be null when the detector did not see the down event, and without it
		// there is no distance to measure.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// Example: moving 150 left and 40 down at 800 pixels per second passes all three tests and
		// becomes onSwipeLeft; moving 80 sideways fails the distance test.
		if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
			return false;
		}
		if (dx < 0) {
			onSwipeLeft();
		} else {
			onSwipeRight();
		}
		return true;
	}

	/** The finger moved from right to left. */
	public void onSwipeLeft() {
	}

	/** The finger moved from left to right. */
	public void onSwipeRight() {
	}
}
