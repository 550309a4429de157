package com.solnovik.confpal.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnovik.confpal.c.model.GroupActions;

import java.util.List;

/**
 * Rows of the group-actions popup (leave, chat), each showing the action's name.
 * The screen handles the clicks.
 */
public class GroupActionAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private final List<GroupActions> items;

	public GroupActionAdapter(Context context, List<GroupActions> items) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView : inflater.inflate(R.layout.group_item, parent, false);
		((TextView) view.findViewById(R.id.groupItemText)).setText(items.get(position).getName());
		return view;
	}
}
