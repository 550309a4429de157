/*
 * Gives list screens a fixed row count and a three-step row build: buildView makes a row when no
 * recycled one can be used, fillDataToView puts the position's data into it, and customView
 * adjusts the result. The count is fixed at construction, so a change in the data needs a new
 * adapter. getItem answers the position itself.
 */
package com.solnovik.confpal.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter with a row count fixed when it is built. Each row is made by
 * {@link #buildView(int)} (or, with view caching on, the recycled row is reused), then filled by
 * {@link #fillDataToView(View, int)} and finished by {@link #customView(View, int)}. Subclasses
 * read their data themselves; the adapter only hands them positions.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

	protected LayoutInflater inflater;

	private final int count;

	/**
	 * On by default: recycled rows are reused unless a subclass turns this off.
	 */
	private boolean useCachedView = true;

	/**
	 * @param count the number of rows
	 * @param name  the list's name as the caller calls it (not used for the rows)
	 */
	public MyBaseAdapter(Context context, int count, String name) {
		// name is not kept.
		this.inflater = LayoutInflater.from(context);
		this.count = count;
	}

	/** With false every row is built afresh, for lists whose rows lay out differently. */
	protected void setUseCachedView(boolean useCachedView) {
		this.useCachedView = useCachedView;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds an earlier position's data, so fillDataToView must set every
		// field it uses.
		View view = (useCachedView && convertView != null) ? convertView : buildView(position);
		fillDataToView(view, position);
		customView(view, position);
		return view;
	}

	/** A new, empty row for this position. */
	protected abstract View buildView(int position);

	/** Puts the data of this position into the row. */
	protected abstract void fillDataToView(View view, int position);

	/** Last changes to the filled row. */
	protected abstract void customView(View view, int position);
}
