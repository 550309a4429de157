/*
 * Keeps a list scrolled to a chosen group across data reloads. setSelectedGroup records the group,
 * resetIsFirst arms a one-time jump, and layoutChildren makes that jump once the adapter holds
 * enough groups.
 */
package com.solnovik.confpal.c.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that remembers the group it was last scrolled to and shows that group at
 * its top on the first layout after {@link #resetIsFirst()}. The screens reset it after reloading
 * their data (together with {@link #resetGroupIndex()}, so a new list starts at the top) and after
 * jumping to a letter.
 */
public class DExpandableListView extends ExpandableListView {

	/** The group to show at the top on the next first layout. */
	private int groupIndex = 0;

	/** True until the first layout after a reset has placed groupIndex at the top. */
	private boolean isFirst = true;

	public DExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelectedGroup(int groupPosition) {
		// Only this override updates groupIndex; scrolling by hand leaves it where it was.
		groupIndex = groupPosition;
		super.setSelectedGroup(groupPosition);
	}

	/** The next layout places the remembered group at the top again. */
	public void resetIsFirst() {
		isFirst = true;
	}

	/** Forgets the remembered group: the next first layout starts at the top. */
	public void resetGroupIndex() {
		groupIndex = 0;
	}

	@Override
	protected void layoutChildren() {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		// waits for data: a list without the group keeps the flag for a later layout
		if (isFirst && adapter != null && groupIndex < adapter.getGroupCount()) {
			// Cleared before the jump, so later layouts keep the user's scroll position until the
			// next reset.
			isFirst = false;
			// Goes to super because the override would only store the same index again.
			super.setSelectedGroup(groupIndex);
		}
		super.layoutChildren();
	}
}
