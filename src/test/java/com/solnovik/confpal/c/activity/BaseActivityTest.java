/*
 * Exercises BaseActivity's shared helpers through a small subclass: session, person and QR text,
 * the actions popup, the note icon, survey answers and the guest-user fallback. setUp stores a
 * location, a user and a survey indicator before the activity is built, and the tests rely on
 * those ids (location 4, user 7, indicator 11 of survey 3). Tests also assign static BaseActivity
 * fields, so AppFlow.reset runs after each one.
 */
package com.solnovik.confpal.c.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.solnovik.confpal.c.ConfForApp;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.ScorecardAnswer;
import com.solnovik.confpal.c.model.Session;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/** A screen with a small layout that records the tapped action. */
	public static class TestActivity extends BaseActivity {
		/**
		 * Set by actionItemClick to the Category the tapped popup row hands over; stays null until
		 * a row is tapped.
		 */
		Category clicked;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			initialize(savedInstanceState, R.layout.action_item, -1);
		}

		@Override
		protected void actionItemClick(Category item) {
			clicked = item;
		}
	}

	private TestActivity a;

	@Before
	public void setUp() throws Exception {
		// Closing first drops any connection an earlier test left open, so the rows below are
		// written through one opened for this test's application.
		Configuration.closeDb();
		Configuration.isDatabaseExist(RuntimeEnvironment.getApplication());
		// Location 4 is what getSessionLocation falls back to when the session carries no location
		// name of its own.
		Configuration.storeRows("location", new JSONArray("[{\"id\":4,\"name\":\"Hall B\"}]"));
		Configuration.storeRows("user", new JSONArray("[{\"id\":7,\"first_name\":\"Ann\"}]"));
		// Indicator 11 belongs to survey 3, the survey newCard uses, so initSurveyPage builds
		// exactly one question block.
		Configuration.storeRows("survey_indicator", new JSONArray("[{\"id\":11,\"survey_id\":3,\"body\":\"Content\"}]"));
		a = Robolectric.buildActivity(TestActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppFlow.reset();
	}

	@Test
	public void sessionAndPeopleTexts() {
		Session s = new Session();
		s.setDateStr("2024-04-23");
		// Times are minutes after midnight: 570 is 9:30 AM and 630 is 10:30 AM. The second
		// argument of getSessionDateInfo picks the two-line form (1) or the one-line form (2).
		s.setStartTime(570);
		s.setEndTime(630);
		s.setLocationId(4);
		assertEquals("Tuesday, Apr 23\n9:30 AM - 10:30 AM", a.getSessionDateInfo(s, 1));
		assertEquals("Tue, Apr 23, 9:30 AM - 10:30 AM", a.getSessionDateInfo(s, 2));
		assertEquals("Hall B", a.getSessionLocation(s));
		// A location name set on the session wins over the location table lookup.
		s.setLocName("Room 1");
		assertEquals("Room 1", a.getSessionLocation(s));

		Attendee p = new Attendee();
		p.setFirstName("Ann");
		p.setLastName("Lee");
		p.setOrganization("Acme");
		assertEquals("Ann Lee", a.getUserNameCredentials(p));
		assertEquals("Acme", a.getUserTitles(p));
		p.setCredentials("PhD");
		p.setTitle("CTO");
		assertEquals("Ann Lee, PhD", a.getUserNameCredentials(p));
		assertEquals("CTO, Acme", a.getUserTitles(p));

		Conference c = new Conference();
		c.setId(9);
		BaseActivity.conference = c;
		// The code joins a fixed prefix, the static conference's id and both arguments with
		// colons: id 9 with 2 and 5 gives the expected string.
		assertEquals("confpal:9:2:5", a.generateQRCodeString(2, 5));
	}

	@Test
	public void actionsPopupCallsActionItemClick() {
		// Popup rows follow insertion order, so position 1 is the item built from id 2.
		a.groupsAction.add(a.getActionItem(1));
		a.groupsAction.add(a.getActionItem(2));
		a.showWindowAction(a.titleView);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lvGroup);
		TextView label = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.actionItemText);
		assertEquals("Write notes", label.getText().toString());

		list.performItemClick(null, 1, 1);
		assertEquals(2, a.clicked.getId());
		assertFalse(popup.isShowing());
	}

	@Test
	public void noteResultChangesNoteIcon() {
		ImageView icon = new ImageView(a);
		a.onActivityResultForNote(10000, 0, "Session", icon, 5, 2);
		assertEquals(R.drawable.note_blank, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Both calls pass result code 0, so the icon change comes from the stored note and not
		// from the result.
		Configuration.saveNote("Bring slides", 0, 5, 2);
		a.onActivityResultForNote(10000, 0, "Session", icon, 5, 2);
		assertEquals(R.drawable.note, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void surveyPageKeepsScoreAndComment() {
		Scorecard card = newCard();
		TableLayout table = new TableLayout(a);
		((ViewGroup) a.findViewById(R.id.baseContent)).addView(table);
		a.initSurveyPage(table, card);
		LinearLayout block = (LinearLayout) table.getChildAt(0);
		((RatingBar) block.getChildAt(1)).setRating(4);
		EditText comment = (EditText) block.getChildAt(2);
		comment.requestFocus();
		comment.setText("Good");
		// Clearing focus is what writes the typed comment; the answers are read back from the
		// database right after.
		a.clearEditTextFocus();

		List<ScorecardAnswer> answers = DataLoader.loadScorecardAnswers(card.getId());
		assertEquals(1, answers.size());
		assertEquals(11, answers.get(0).getIndicatorId());
		assertEquals(4, answers.get(0).getScoreInt());
		assertEquals("Good", answers.get(0).getComment());

		// a new page of the same scorecard shows the kept answer
		TableLayout again = new TableLayout(a);
		// A fresh Scorecard with the same survey, user and object fields gets the saved answer
		// back, so answers are matched by those fields, not by the object.
		a.initSurveyPage(again, newCard());
		block = (LinearLayout) again.getChildAt(0);
		assertEquals(4, (int) ((RatingBar) block.getChildAt(1)).getRating());
		assertEquals("Good", ((EditText) block.getChildAt(2)).getText().toString());
	}

	private static Scorecard newCard() {
		Scorecard card = new Scorecard();
		card.setSurveyId(3);
		card.setUserId(7);
		card.setObjectId(20);
		card.setObjectType(1);
		return card;
	}

	@Test
	public void guestThenStoredUser() {
		BaseActivity.user = null;
		a.loadLocalUserIfNull();
		assertEquals(0, BaseActivity.user.getId());

		// once the splash has loaded the signed-in user, the guest is replaced
		a.getSharedPreferences(ConfForApp.APP_KEYNAME, Context.MODE_PRIVATE).edit().putInt("kUserId", 7).commit();
		// A guest with id 0 still counts as not loaded, so this call reads kUserId 7 from the
		// app's preferences and replaces the user.
		a.loadLocalUserIfNull();
		assertEquals(7, BaseActivity.user.getId());
	}
}
