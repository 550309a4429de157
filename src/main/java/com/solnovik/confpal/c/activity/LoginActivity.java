/*
 * signIn checks that both fields are filled, shows the loading dialog and calls DataLoader.sLogin.
 * On success it stores the user, saves the id in mSP and reloads the edition; goOn runs whether
 * that reload succeeds or fails. goOn copies every extra of the incoming intent onto the next one,
 * picks the target class from the redirect value and adds what that screen needs with the new user
 * id, then finishes. The loadingDialog field is shown in signIn and dismissed by whichever
 * callback ends the flow.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.I18nUtil;

/**
 * Sign-in: checks the e-mail and password with the server, keeps the user (also as the "kUserId"
 * preference for the next start), loads the edition again with the user's own rows, and goes on to
 * what the "redirect" extra names, with the extras the screen that sent here gave; without a
 * redirect it just closes.
 */
public class LoginActivity extends BaseActivity {
	private EditText emailET;
	private EditText passwordET;
	private TextView tipTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.login, R.string.txt_SignIn);
		emailET = (EditText) findViewById(R.id.loginEmailET);
		passwordET = (EditText) findViewById(R.id.loginPasswordET);
		tipTV = (TextView) findViewById(R.id.loginTipTV);
		findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		// The e-mail is trimmed, but the password is kept exactly as typed, spaces included.
		String email = emailET.getText().toString().trim();
		String password = passwordET.getText().toString();
		// If either field is empty, signIn stops here with a tip and sends no request.
		if (email.length() == 0 || password.length() == 0) {
			tipTV.setText(I18nUtil.getStr(this, R.string.txt_EnterEmailPassword));
			return;
		}
		// Clears an earlier failure tip before the new attempt.
		tipTV.setText("");
		loadingDialog = getNewLoadingDialog();
		loadingDialog.show();
		DataLoader.sLogin(email, password, new Response.Listener<User>() {
			@Override
			public void onResponse(User signedIn) {
				// The user is replaced before the reload, so the reload and goOn both see the
				// signed-in id.
				user = signedIn;
				// apply() writes the preference in the background and returns at once.
				mSP.edit().putInt("kUserId", signedIn.getId()).apply();
				// the edition again, now with the user's favourites, notes, contacts and requests
				DataLoader.sload(getEdition(), c -> goOn(), error -> goOn());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the dialog is closed and the tip shown; the screen stays open for
				// another try.
				loadingDialog.dismiss();
				tipTV.setText(I18nUtil.getStr(LoginActivity.this, R.string.txt_SignInFailed));
			}
		});
	}

	/**
	 * Opens what the redirect names, with the sender's extras and the signed-in user's id where
	 * they carry the old one (CLEAR_TOP replaces a guest's copy of that screen), and closes.
	 */
	private void goOn() {
		// Reached after the reload either way, so a failed reload still continues with the data
		// loaded before.
		loadingDialog.dismiss();
		String redirect = thisIntent.getStringExtra(EXTRA + "redirect");
		// putExtras copies all of the sender's extras, so the target screen gets what the sender
		// meant for it; the branches below only add to them or override them.
		Intent next = new Intent().putExtras(thisIntent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if ("attendeeDetail".equals(redirect)) {
			next.setClass(this, AttendeeDetailActivity.class);
		} else if ("noteView".equals(redirect)) {
			// noteAuthorId is overwritten with the new user's id, replacing the guest's.
			next.setClass(this, NoteActivity.class).putExtra(EXTRA + "noteAuthorId", user.getId());
		} else if ("contactAction".equals(redirect)) {
			next.setClass(this, BizCardActivity.class);
		} else if ("redirectJoinGroup".equals(redirect)) {
			// Group 6 is the member-group list, as in HomeActivity; its title comes from the
			// group_name extra the sender gave.
			next.setClass(this, AttendeeListActivity.class).putExtra(EXTRA + "group", 6)
					.putExtra(EXTRA + "userid", user.getId()).putExtra(EXTRA + "title", thisIntent.getStringExtra(EXTRA + "group_name"));
		} else if ("exhibitorDetail".equals(redirect)) {
			next.setClass(this, ExhibitorDetailActivity.class);
		} else if ("redirectExhibitorMeeting".equals(redirect)) {
			next.setClass(this, MyMeetingActivity.class);
		} else if ("redirectSurvey".equals(redirect)) {
			// The scorecard is rebuilt from the survey_ extras, and a missing one becomes 0.
			// HomeActivity, for example, gives no survey_obj_id, so the object id is 0.
			Scorecard card = new Scorecard();
			card.setSurveyId(thisIntent.getIntExtra(EXTRA + "survey_id", 0));
			card.setUserId(user.getId());
			card.setObjectId(thisIntent.getIntExtra(EXTRA + "survey_obj_id", 0));
			card.setObjectType(thisIntent.getIntExtra(EXTRA + "survey_obj_type", 0));
			next.setClass(this, SurveyPageActivity.class).putExtra(EXTRA + "scorecard", card)
					.putExtra(EXTRA + "title", thisIntent.getStringExtra(EXTRA + "survey_title"));
		} else if ("redirectDownloadSlidesFromSession".equals(redirect) || "programDetail".equals(redirect)) {
			next.setClass(this, ProgramDetailActivity.class);
		} else if ("questionBoard".equals(redirect)) {
			next.setClass(this, QuestionBoardActivity.class);
		} else if ("redirectDownLoadSlidesFromPresentation".equals(redirect)) {
			next.setClass(this, ProgramDetailPresentationWebActivity.class);
		}
		// An unknown or missing redirect sets no component, so nothing starts and the screen just
		// closes.
		if (next.getComponent() != null)
			startActivity(next);
		finish();
	}
}
