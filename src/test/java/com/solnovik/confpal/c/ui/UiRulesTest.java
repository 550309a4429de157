/*
 * Checks two custom touch widgets directly, without any layout inflation. SwipeGestureListener is
 * subclassed so its fling rules can be seen in which callback fires. AlphabetIndexerBar is laid
 * out by hand, and its listener records the letter for each touch y.
 */
package com.solnovik.confpal.c.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {

	private static MotionEvent ev(int action, float x, float y) {
		// Down and event times are both 0, so timing plays no part in these events.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void swipeDirection() {
		final List<String> seen = new ArrayList<String>();
		SwipeGestureListener l = new SwipeGestureListener(RuntimeEnvironment.getApplication()) {
			@Override
			public void onSwipeLeft() {
				seen.add("left");
			}

			@Override
			public void onSwipeRight() {
				seen.add("right");
			}
		};
		MotionEvent down = ev(MotionEvent.ACTION_DOWN, 300, 100);
		// A 250 px move at speed 800 counts as a swipe either way, even with a y drift of 20 or 10
		// px.
		l.onFling(down, ev(MotionEvent.ACTION_UP, 50, 120), -800, 0);
		l.onFling(down, ev(MotionEvent.ACTION_UP, 550, 90), 800, 0);
		// too short, mostly vertical, too slow: no swipe
		assertFalse(l.onFling(down, ev(MotionEvent.ACTION_UP, 250, 100), -800, 0));
		assertFalse(l.onFling(down, ev(MotionEvent.ACTION_UP, 100, 500), -800, 800));
		assertFalse(l.onFling(down, ev(MotionEvent.ACTION_UP, 50, 100), -20, 0));
		assertEquals("[left, right]", seen.toString());
	}

	@Test
	public void letterUnderTouch() {
		AlphabetIndexerBar bar = new AlphabetIndexerBar(RuntimeEnvironment.getApplication(), null);
		bar.layout(0, 0, 20, 270); // 27 slots of 10 px: "#", A..Z
		final List<String> seen = new ArrayList<String>();
		bar.setOnIndexerChangedListener(new AlphabetIndexerBar.OnIndexerChangedListener() {
			@Override
			public void onIndexerChanged(String index) {
				seen.add(index);
			}
		});
		// y 5 is in the first slot, and the listener gets "" for it, not "#".
		bar.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, 5));
		// y 12 gives slot 12 / 10 = 1, which is A.
		bar.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 10, 12));
		bar.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 10, 18)); // still A: not repeated
		// y 265 gives slot 26, which is Z.
		bar.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 10, 265));
		bar.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 10, 400)); // below the bar: still Z
		// A new DOWN clears the last reported letter, so slot 2, B, is reported.
		bar.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, 25)); // a new touch reports again
		assertEquals("[, A, Z, B]", seen.toString());
	}
}
