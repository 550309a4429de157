/*
 * Drives the app's Home list, sign-in screen and organisation-code screen under Robolectric,
 * against a stub server that is started once when the class loads. Each test starts from
 * AppFlow.load(0) and ends with AppFlow.reset(), so tests share no signed-in user or screen stack.
 * Started screens are read back from the shadow's queue of started intents. describe turns one
 * intent into a short sorted string, so a whole sequence of screens can be compared in one
 * assertion.
 */
package com.solnovik.confpal.c.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovik.confpal.c.ConfForApp;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.StubServer;
import com.solnovik.confpal.c.model.Scorecard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HomeLoginTest {
	static {
		// Runs once, before the first test, because the sign-in tests wait on answers from the
		// stub server.
		StubServer.ensureStarted();
	}
	/**
	 * Prefix of every extra key the activities use; describe strips it, and the tests build keys
	 * with it.
	 */
	private static final String X = "com.solnovik.confpal.c.activity.";

	@Before
	public void setUp() throws Exception {
		AppFlow.load(0);
	}

	@After
	public void tearDown() {
		AppFlow.reset();
	}

	private SharedPreferences prefs() {
		// The same preferences file the app writes, so tests can read the stored user id and
		// organisation code.
		return RuntimeEnvironment.getApplication().getSharedPreferences(ConfForApp.APP_KEYNAME, 0);
	}

	/** The started screen's name with its int and scorecard extras. */
	private static String describe(Intent intent) {
		// A component in the activity subpackage has a short name like
		// ".activity.ProgramActivity", which becomes "ProgramActivity".
		String d = intent.getComponent().getShortClassName().replace(".activity.", "");
		Bundle extras = intent.getExtras();
		// Keys are sorted so the output order doesn't depend on the bundle's order; a survey
		// intent, for example, reads "no_title_prefix=false scorecard=... survey_id=...".
		for (String key : new TreeSet<String>(extras.keySet())) {
			Object v = extras.get(key);
			// String extras such as titles are left out. A Scorecard shows only its survey id and
			// object type. Any other value shows under its key with the first X.length()
			// characters removed.
			if (v instanceof Scorecard)
				d += " scorecard=" + ((Scorecard) v).getSurveyId() + "/" + ((Scorecard) v).getObjectType();
			else if (!(v instanceof String))
				d += " " + key.substring(X.length()) + "=" + v;
		}
		return d;
	}

	@Test
	public void homeOpensEachEntrysScreen() throws Exception {
		HomeActivity home = AppFlow.start();
		ListView list = (ListView) home.findViewById(R.id.homeLV);
		List<String> opened = new ArrayList<String>();
		// Each entry is tapped in order, and the intent it started is also used to build that
		// screen, so a screen that can't start from the extras Home gives it fails here.
		for (int i = 0; i < list.getCount(); i++) {
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(home).getNextStartedActivity();
			opened.add(describe(intent));
			AppFlow.build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		}
		assertEquals(Arrays.asList("ProgramActivity", "AttendeeListActivity group=1",
				"AttendeeListActivity forMy=1 group=2", "HomeDetailKeynoteSpeakersActivity", "AttendeeListActivity group=6 member_group=1",
				"AttendeeListActivity group=6 member_group=2", "HomeDetailKeynoteSpeakersActivity",
				"AttendeeListActivity group=7", "HomeDetailKeynoteSpeakersActivity", "AttendeeListActivity group=7",
				"HomeDetailKeynoteSpeakersActivity", "AttendeeListActivity group=7", "ExhibitorListActivity",
				"ExhibitorListActivity forMy=1 group=2", "PresentationListActivity forMy=1", "PresentationListActivity",
				"ContactListActivity tabParam=0", "ContactListActivity tabParam=1", "ContactListActivity tabParam=2",
				"MyScheduleActivity", "MySessionActivity", "MyNotesListActivity type=1", "MyNotesListActivity type=2",
				"MyNotesListActivity type=3", "LoginActivity scorecard=6/6 survey_id=6 survey_obj_type=6", "LoginActivity"), opened);
		// PresentationListActivity needs exactly its list's title
		list.performItemClick(null, 14, 14);
		// Position 14 is the "PresentationListActivity forMy=1" entry above; its title is a String
		// extra, which describe skips, so it is checked on its own.
		assertEquals(home.getString(R.string.txt_MyDownloadedSlides),
				shadowOf(home).getNextStartedActivity().getStringExtra(X + "title"));
	}

	/** A signed-in user's Home lists the user's chats, as the conference supports messaging. */
	@Test
	public void signedInHomeOpensMyChats() throws Exception {
		// The Home returned by startSignedIn is used to open the entry titled title_chats.
		Activity chats = AppFlow.open(AppFlow.startSignedIn("ada.lind@example.org", "ada2027"), R.string.title_chats);
		ListView list = (ListView) chats.findViewById(R.id.chatList);
		// The chat list fills only after a server answer, so the test waits for its one row
		// instead of reading it at once.
		AppFlow.waitFor(() -> list.getCount() == 1);
		assertEquals("Ada Lind, Ben Okafor", list.getItemAtPosition(0));
	}

	@Test
	public void signInKeepsTheUserAndGoesOnToTheSurvey() throws Exception {
		// These extras ask the login screen to go on to a survey page after signing in.
		Intent in = new Intent().putExtra(X + "redirect", "redirectSurvey").putExtra(X + "survey_id", 3)
				.putExtra(X + "survey_obj_id", 2).putExtra(X + "survey_obj_type", 3)
				.putExtra(X + "survey_title", "Acme").putExtra(X + "no_title_prefix", false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, in).setup().get();
		((EditText) login.findViewById(R.id.loginEmailET)).setText("ben.okafor@example.com");
		((EditText) login.findViewById(R.id.loginPasswordET)).setText("ben2027");
		login.findViewById(R.id.loginBtn).performClick();
		// Sign-in goes through the stub server, so the test waits for the login screen to finish
		// before it checks anything.
		assertTrue(StubServer.waitFor(login::isFinishing));
		// The signed-in id must show in three places: the shared user, the stored preference and
		// the local store.
		assertEquals(2, BaseActivity.user.getId());
		assertEquals(2, prefs().getInt("kUserId", 0));
		assertNotNull(Configuration.findUserById(2));
		Intent next = shadowOf(login).getNextStartedActivity();
		// The scorecard's survey id and object type come from survey_id and survey_obj_type,
		// giving 3/3.
		assertEquals("SurveyPageActivity no_title_prefix=false scorecard=3/3 survey_id=3 survey_obj_id=2 survey_obj_type=3",
				describe(next));
		Scorecard card = (Scorecard) next.getSerializableExtra(X + "scorecard");
		// The scorecard also carries the new user's id and takes its object id from survey_obj_id;
		// the String title extra is checked apart because describe skips it.
		assertEquals(2, card.getUserId());
		assertEquals(2, card.getObjectId());
		assertEquals("Acme", next.getStringExtra(X + "title"));
	}

	@Test
	public void emptyFieldOrWrongPasswordIsToldAndTheScreenStays() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView tip = (TextView) login.findViewById(R.id.loginTipTV);
		((EditText) login.findViewById(R.id.loginEmailET)).setText("ada.lind@example.org");
		// With only the email filled in, the message is set at once, without a server call.
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals(login.getString(R.string.txt_EnterEmailPassword), tip.getText().toString());
		((EditText) login.findViewById(R.id.loginPasswordET)).setText("ben2027");
		login.findViewById(R.id.loginBtn).performClick();
		// A wrong password does reach the server, so the failure message is awaited. Afterwards
		// the screen stays open, and the user id stays 0 both in memory and in preferences.
		assertTrue(StubServer.waitFor(() -> tip.getText().toString().equals(login.getString(R.string.txt_SignInFailed))));
		assertFalse(login.isFinishing());
		assertEquals(0, BaseActivity.user.getId());
		assertEquals(0, prefs().getInt("kUserId", 0));
	}

	@Test
	public void orgCodeIsKeptAndTheSplashStartsAgain() {
		Activity org = Robolectric.buildActivity(OrgCodeActivity.class).setup().get();
		((EditText) org.findViewById(R.id.orgCodeET)).setText("nsd27");
		org.findViewById(R.id.orgCodeBtn).performClick();
		// The entered code is stored under kAppKeyName. The splash screen is then started with
		// FLAG_ACTIVITY_CLEAR_TOP, and this screen finishes.
		assertEquals("nsd27", prefs().getString("kAppKeyName", ""));
		Intent next = shadowOf(org).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(org.isFinishing());
	}
}
