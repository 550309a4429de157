/*
 * Shows each CategoryType's name in the shared group_item row of GroupAdapter.
 */
package com.solnovik.confpal.c;

import android.content.Context;

import com.solnovik.confpal.c.model.CategoryType;

import java.util.List;

/**
 * Rows of the "list by" popup of the program, each showing a category type's name (tracks first).
 * The screen handles the clicks.
 */
public class TrackTypeGroupAdapter extends GroupAdapter {

	public TrackTypeGroupAdapter(Context context, List<CategoryType> items) {
		super(context, items);
	}

	@Override
	protected String label(Object item) {
		// Every item must be a CategoryType, or the cast throws.
		return ((CategoryType) item).getName();
	}
}
