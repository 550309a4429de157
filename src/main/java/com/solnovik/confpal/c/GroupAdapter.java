/*
 * Adapts any list to rows of the group_item layout, showing the text that label returns for each
 * item. Subclasses override only label to show other item types, while the row layout and
 * recycling stay here. The item's position doubles as its id.
 */
package com.solnovik.confpal.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnovik.confpal.c.model.Category;

import java.util.List;

/**
 * Rows of a popup list of options (such as sort orders), each showing the option's display name.
 * The screen handles the clicks.
 */
public class GroupAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private final List<?> items;

	/** The items are Categories here; the subclasses show other kinds of items through label. */
	public GroupAdapter(Context context, List<?> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is reset.
		View view = (convertView != null) ? convertView : inflater.inflate(R.layout.group_item, parent, false);
		((TextView) view.findViewById(R.id.groupItemText)).setText(label(items.get(position)));
		return view;
	}

	/** The text of one row. */
	protected String label(Object item) {
		// Without an override in a subclass, every item must be a Category, or the cast throws.
		return ((Category) item).getDname();
	}
}
