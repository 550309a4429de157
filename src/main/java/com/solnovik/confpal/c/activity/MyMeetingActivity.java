/*
 * Reuses the chat_msg layout to list the user's meeting messages, each formatted by show. The send
 * form is hidden when the screen is opened without an exhibitor. With one, request sends the typed
 * text to the server and adds the answered message through the same show path.
 */
package com.solnovik.confpal.c.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Exhibitor;
import com.solnovik.confpal.c.model.Message;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.ArrayList;

/**
 * The signed-in user's meeting requests to exhibitors, from the server. With the extra exhibitor it
 * also offers a request to meet that exhibitor, with a message.
 */
public class MyMeetingActivity extends BaseActivity {
	private Exhibitor exhibitor;
	private EditText body;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState, R.layout.chat_msg, R.string.title_my_meetings);
		// This is null when no exhibitor was passed, and then the form below is hidden.
		exhibitor = (Exhibitor) thisIntent.getSerializableExtra(EXTRA + "exhibitor");

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.messageList)).setAdapter(adapter);
		body = (EditText) findViewById(R.id.messageBody);
		findViewById(R.id.messageSend).setOnClickListener(v -> request());
		if (exhibitor == null)
			findViewById(R.id.messageForm).setVisibility(View.GONE);
		else
			body.setHint(I18nUtil.getStr(this, R.string.txt_MeetingRequest) + ": " + exhibitor.getName());

		DataLoader.sloadMeetings(user.getId(), list -> {
			for (Object m : list)
				show((Message) m);
		}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}

	/** "Exhibitor (Mar 9, 2027)" and the message. */
	private void show(Message m) {
		// The message's object id is looked up as an exhibitor id; if no exhibitor is found
		// locally, the line starts with an empty name before the date.
		Exhibitor e = Configuration.findExhibitorById(m.getObjectId());
		adapter.add((e == null ? "" : e.getName()) + " (" + TimeUtil.getReadableDate(m.getCreated()) + ")\n" + m.getBody());
	}

	/** Sends the request with the typed message; an empty one is refused. */
	private void request() {
		String text = StringUtil.getTextStringTrim(body);
		// The text is trimmed first, so input made only of spaces counts as empty.
		if (text.length() == 0) {
			toast(R.string.txt_EmptyMessage);
			return;
		}
		DataLoader.sRequestMeeting(user.getId(), exhibitor.getId(), text, m -> {
			// The box is cleared only after the server accepts the request; on error the text
			// stays.
			body.setText("");
			show(m);
		}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}
}
