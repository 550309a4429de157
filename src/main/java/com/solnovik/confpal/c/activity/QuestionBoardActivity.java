/*
 * Reuses the chat_msg layout to show the questions asked on a session. The program extra supplies
 * the title and the session id for both loading and asking. Loaded questions and each newly
 * accepted one are shown as their bodies only.
 */
package com.solnovik.confpal.c.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Message;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.ArrayList;

/**
 * The questions asked on a session (extra program), from the server, and asking one.
 */
public class QuestionBoardActivity extends BaseActivity {
	private Session program;
	private EditText body;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState, R.layout.chat_msg, -1);
		// The program extra must be present, since its name and id are read straight away.
		program = (Session) thisIntent.getSerializableExtra(EXTRA + "program");
		titleView.setText(program.getName());

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.messageList)).setAdapter(adapter);
		body = (EditText) findViewById(R.id.messageBody);
		body.setHint(R.string.txt_AskQuestions);
		findViewById(R.id.messageSend).setOnClickListener(v -> ask());

		DataLoader.sloadQuestions(program.getId(), list -> {
			// Only the question text is listed, without author or time.
			for (Object q : list)
				adapter.add(((Message) q).getBody());
		}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}

	/** Asks the typed question; an empty one is refused. */
	private void ask() {
		String text = StringUtil.getTextStringTrim(body);
		if (text.length() == 0) {
			toast(R.string.txt_EmptyMessage);
			return;
		}
		DataLoader.sAskQuestion(program.getId(), user.getId(), text, q -> {
			// The box is cleared and the question added only after the server accepts it; on error
			// the text stays.
			body.setText("");
			adapter.add(q.getBody());
		}, error -> toast(R.string.txt_TIPS_UNSUCCESSFUL));
	}
}
