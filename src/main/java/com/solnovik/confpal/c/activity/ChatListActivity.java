/*
 * Asks the server for the user's chat groups and lists their names; a tap starts ChatMsgActivity
 * with the group's name, id and sync time. The groups field and the adapter rows share indexes,
 * because the names are built from groups in the same order. That lets the click handler look up
 * the tapped group by its position.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's chat groups, loaded from the server; a tap opens the group's chat.
 */
public class ChatListActivity extends BaseActivity {
	/**
	 * Starts empty, so a null answer from the server leaves an empty list rather than a null one.
	 */
	private List<Group> groups = new ArrayList<Group>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState, R.layout.chat_list, R.string.title_chats);

		final ListView list = (ListView) findViewById(R.id.chatList);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position indexes groups directly because the adapter's names were built from
				// this list in the same order.
				Group group = groups.get(position);
				// the extras every caller of the chat screen gives
				Intent intent = new Intent();
				intent.putExtra(EXTRA + "name", group.getName());
				intent.putExtra(EXTRA + "chat_group_id", group.getId());
				intent.putExtra(EXTRA + "sync_time", group.getSince());
				intent.setClass(ChatListActivity.this, ChatMsgActivity.class);
				startActivity(intent);
			}
		});
		DataLoader.sloadChatGroups(user.getId(), response -> {
			// A null response keeps the previous list, which is empty at first, and an adapter is
			// still set over it.
			if (response != null)
				groups = response;
			List<String> names = new ArrayList<String>();
			for (Group g : groups)
				names.add(g.getName());
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}
}
