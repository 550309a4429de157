/*
 * Draws a column of index letters and maps each touch to one of them. onDraw and indexAt split the
 * height into equal slots over the same LETTERS array, so a drawn letter lines up with the touch
 * that picks it. onTouchEvent calls the listener only when the entry under the finger changes.
 */
package com.solnovik.confpal.c.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A narrow bar showing "#" and A to Z from top to bottom. Touching or sliding over it reports the
 * letter under the finger; "#" is reported as "" (back to the top of the list).
 */
public class AlphabetIndexerBar extends View {

	/** Told the letter under the finger whenever it changes. */
	public interface OnIndexerChangedListener {
		void onIndexerChanged(String index);
	}

	static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private OnIndexerChangedListener listener;

	/** The index last reported in this touch, so sliding within one letter reports it once. */
	private String lastIndex;

	public AlphabetIndexerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnIndexerChangedListener(OnIndexerChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The index under y in a bar of the given height, each entry taking an equal slot: "" for "#"
	 * at the top, then "A" to "Z". A y above or below the bar gives the first or last entry.
	 */
	static String indexAt(float y, int height) {
		// Example with a height of 540: each slot is 20 pixels, so y = 45 gives 45 * 27 / 540 =
		// 2.25, truncated to 2, which is "B".
		int i = (int) (y * LETTERS.length / height);
		i = Math.max(0, Math.min(LETTERS.length - 1, i));
		return i == 0 ? "" : LETTERS[i];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float slot = getHeight() / (float) LETTERS.length;
		// Sized from the smaller of slot height and bar width so a letter fits either way; a width
		// of 30 and a slot of 20 give a size of 16.
		paint.setTextSize(Math.min(slot, getWidth()) * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, slot * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			lastIndex = null;
		}
		// Needs a laid-out bar, since a height of 0 would divide by zero in indexAt.
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getHeight() > 0) {
			String index = indexAt(event.getY(), getHeight());
			if (!index.equals(lastIndex)) {
				lastIndex = index;
				if (listener != null) {
					listener.onIndexerChanged(index);
				}
			}
		}
		// Always consumes the event, so the bar keeps receiving the MOVE events of a gesture it
		// saw start.
		return true;
	}
}
