/*
 * Reads the group from the intent extras and cancels the notification that may have opened the
 * screen. It then asks the server for the group's messages since the sync time and adds each one
 * to a list adapter through show. Sent messages go through show too, once the server answers.
 * Loaded and sent messages therefore look alike and appear in the order they arrive.
 */
package com.solnovik.confpal.c.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Message;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.ArrayList;

/**
 * A chat group's messages since its sync time, fetched from the server, and sending one. Extras:
 * name, chat_group_id, sync_time (long, epoch ms) and, from a notification, noticeId (cancelled).
 */
public class ChatMsgActivity extends BaseActivity {
	private int groupId;
	private EditText body;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title comes from the name extra on the next line, not from a resource.
		initialize(savedInstanceState, R.layout.chat_msg, -1);
		titleView.setText(thisIntent.getStringExtra(EXTRA + "name"));
		// A missing id gives 0. Without a noticeId extra, the cancel below is called with id 0.
		groupId = thisIntent.getIntExtra(EXTRA + "chat_group_id", 0);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(thisIntent.getIntExtra(EXTRA + "noticeId", 0));

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.messageList)).setAdapter(adapter);
		body = (EditText) findViewById(R.id.messageBody);
		findViewById(R.id.messageSend).setOnClickListener(v -> send());

		DataLoader.sloadChatMsgs(groupId, user.getId(), thisIntent.getLongExtra(EXTRA + "sync_time", 0),
				list -> {
					for (Object m : list)
						show((Message) m);
				}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}

	/** "9:30 AM Ada Lind: text" */
	private void show(Message m) {
		// A sender not found locally still gets a line, with an empty name before the colon.
		User sender = Configuration.findUserById(m.getUserId());
		adapter.add(TimeUtil.getReadableTime(m.getCreated()) + " " + (sender == null ? "" : getUserFullName(sender)) + ": "
				+ m.getBody());
	}

	/** Sends the typed message; an empty one is refused. */
	private void send() {
		String text = StringUtil.getTextStringTrim(body);
		// The text is trimmed first, so input made only of spaces counts as empty.
		if (text.length() == 0) {
			toast(R.string.txt_EmptyMessage);
			return;
		}
		DataLoader.sSendChatMsg(groupId, user.getId(), text, m -> {
			// The box is cleared only after the server accepts the message; on error the text
			// stays so it can be sent again.
			body.setText("");
			show(m);
		}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}
}
