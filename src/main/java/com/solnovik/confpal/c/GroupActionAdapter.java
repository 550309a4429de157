/*
 * Shows each GroupActions item's name in the shared group_item row of GroupAdapter.
 */
package com.solnovik.confpal.c;

import android.content.Context;

import com.solnovik.confpal.c.model.GroupActions;

import java.util.List;

/**
 * Rows of the group-actions popup (leave, chat), each showing the action's name.
 * The screen handles the clicks.
 */
public class GroupActionAdapter extends GroupAdapter {

	public GroupActionAdapter(Context context, List<GroupActions> items) {
		super(context, items);
	}

	@Override
	protected String label(Object item) {
		// Every item must be a GroupActions, or the cast throws.
		return ((GroupActions) item).getName();
	}
}
