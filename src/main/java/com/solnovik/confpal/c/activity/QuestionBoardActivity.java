package com.solnovik.confpal.c.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Message;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.ArrayList;

/**
 * The questions asked on a session (extra program), from the server, and asking one.
 */
public class QuestionBoardActivity extends BaseActivity {
	public static final String LOG_PREFIX_CONFPAL = "QuestionBoardActivity";

	private Session program;
	private EditText body;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState, R.layout.question_board, -1);
		program = (Session) thisIntent.getSerializableExtra("com.solnovik.confpal.c.activity.program");
		titleView.setText(program.getName());

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.messageList)).setAdapter(adapter);
		body = (EditText) findViewById(R.id.messageBody);
		findViewById(R.id.messageSend).setOnClickListener(v -> ask());

		DataLoader.sloadQuestions(program.getId(), list -> {
			for (Object q : list)
				adapter.add(((Message) q).getBody());
		}, error -> failed());
	}

	/** Asks the typed question; an empty one is refused. */
	private void ask() {
		String text = StringUtil.getTextStringTrim(body);
		if (text.length() == 0) {
			Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_EmptyMessage), Toast.LENGTH_LONG).show();
			return;
		}
		DataLoader.sAskQuestion(program.getId(), user.getId(), text, q -> {
			body.setText("");
			adapter.add(q.getBody());
		}, error -> failed());
	}

	private void failed() {
		Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_TIPS_UNSUCCESSFUL), Toast.LENGTH_LONG).show();
	}
}
