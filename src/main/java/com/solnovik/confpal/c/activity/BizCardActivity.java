/*
 * Builds a connection request to one person. It reads the person from the intent, shows the
 * signed-in user's card text and an editable message, and sends both through
 * BaseActivity.sendDirectConnRequest; the inherited completed callback is extended to close the
 * screen.
 */
package com.solnovik.confpal.c.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

/**
 * A connection request to the person given (extra "attendee": an Attendee or a plain User): shows
 * the signed-in user's card and a personal message, and sends them to the server.
 */
public class BizCardActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, whose preferences initialize reads to fill user, which the
		// card below needs.
		super.initialize(savedInstanceState, R.layout.bizcard, R.string.txt_SendConnectionRequest);

		User person = (User) thisIntent.getSerializableExtra(EXTRA + "attendee");
		// ExhibitorDetailActivity passes the exhibitor's contact, which may be unknown.
		if (person == null) {
			toast(R.string.txt_TIPS_UNSUCCESSFUL);
			finish();
			return;
		}
		// An Attendee's own id is its attendee row; the request goes to its user id.
		final int toUserId = person instanceof Attendee ? ((Attendee) person).getUserId() : person.getId();
		titleView.setText(getUserFullName(person));

		// The card is the user's name and credentials, then each non-empty field, trimmed, on its
		// own line in a fixed order.
		StringBuilder card = new StringBuilder(getUserNameCredentials(user));
		for (String line : new String[] { user.getTitle(), user.getOrganization(), user.getEmail(), user.getPhone(),
				user.getCellphone() })
			if (StringUtil.isNotEmpty(line))
				card.append('\n').append(line.trim());
		((TextView) findViewById(R.id.bizCardInfo)).setText(card);

		final EditText message = (EditText) findViewById(R.id.bizCardMessage);
		message.setText(I18nUtil.getStr(this, R.string.txt_LetsConnect));
		findViewById(R.id.bizCardSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed message text goes with the request. On failure the inherited
				// callback only shows a toast, so the screen stays open.
				sendDirectConnRequest("connect", toUserId, StringUtil.getTextStringTrim(message));
			}
		});
	}

	/** Shows the server's answer and closes the screen. */
	@Override
	public void sendConnRequestCompleted(Object result) {
		// super shows the answer and starts the reloads before finish closes the screen.
		super.sendConnRequestCompleted(result);
		finish();
	}
}
