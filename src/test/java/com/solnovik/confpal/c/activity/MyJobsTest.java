/*
 * Runs the signed-in user's own screens under Robolectric: the schedule export to the calendar,
 * checked-in sessions, notes, the profile card with its QR code, and surveys. Tests sign in
 * through AppFlow.startSignedIn, mostly by way of ada(), and open Home entries by title. They step
 * to the next started screen with AppFlow.next and wait on serverHas until a change reaches the
 * stub server. An in-memory content provider registered under the calendar authority receives the
 * export so the test can read it back. AppFlow.reset after each test clears the shared state.
 */
package com.solnovik.confpal.c.activity;

import static com.solnovik.confpal.c.activity.AppFlow.serverHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Jobs 16-22: my schedule, checked-in sessions, notes, profile and surveys. */
@RunWith(RobolectricTestRunner.class)
public class MyJobsTest {
	/** The phone's calendar provider: one calendar, the events inserted. */
	public static class Calendar extends ContentProvider {
		/**
		 * Every ContentValues passed to insert, in order; the test reads it directly to check what
		 * was exported.
		 */
		final List<ContentValues> events = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Only the URI path is looked at. A path ending in "calendars" gets one calendar with id
		 * 7, which is why exported events carry calendar_id 7; any other query lists the inserted
		 * events with _id 0. Selection, arguments and sort are ignored.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "title", "dtstart", "dtend" });
			if (uri.getPath().endsWith("calendars"))
				c.addRow(new Object[] { 7, "Mine", 0, 0 });
			else
				for (ContentValues v : events)
					c.addRow(new Object[] { 0, v.get("title"), v.get("dtstart"), v.get("dtend") });
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			events.add(v);
			// Returned ids count from 1, so the first insert answers with ".../1".
			return ContentUris.withAppendedId(uri, events.size());
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			// Nothing is ever removed or changed, so events only grows during a test.
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		AppFlow.reset();
	}

	/**
	 * My schedule exported twice to the calendar gives each session once; a tap opens it.
	 * The export asks for the calendar permissions; refused, it writes nothing, granted, it goes on.
	 */
	@Test
	public void myScheduleGoesToTheCalendarOnceAndOpensTheSession() throws Exception {
		// Registering under CalendarContract.AUTHORITY makes the app's calendar queries and
		// inserts reach this provider.
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		MyScheduleActivity schedule = (MyScheduleActivity) AppFlow.open(ada(), R.string.txt_MySchedule);
		assertEquals("Opening keynote: Science for a warming world\nSolar materials\n",
				rows(schedule, R.id.myScheduleTL, R.id.myScheduleTitleTV));
		// The first pass refuses the permissions and the second grants them. Each time, the export
		// is confirmed and nothing is written before the answer, and answerPermissions returns the
		// requested permissions as a list string.
		for (boolean grant : new boolean[] { false, true }) {
			schedule.headerRightButton.performClick();
			confirm();
			assertEquals(0, calendar.events.size());
			assertEquals("[android.permission.READ_CALENDAR, android.permission.WRITE_CALENDAR]",
					AppFlow.answerPermissions(schedule, grant));
		}
		// After the granted pass, the export ends with the done message.
		assertEquals(schedule.getString(R.string.btn_done), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		schedule.headerRightButton.performClick();
		confirm();
		assertEquals(schedule.getString(R.string.btn_done), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A second full export still leaves two events, one per session, so sessions already in
		// the calendar are not added again.
		assertEquals(2, calendar.events.size());
		ContentValues e = calendar.events.get(0);
		assertEquals("7 Opening keynote: Science for a warming world Northern Science Days 2027 Main Hall",
				e.get("calendar_id") + " " + e.get("title") + " " + e.get("description") + " " + e.get("eventLocation"));
		// The time is parsed in the default time zone. The event must start at that instant and
		// end 3600000 ms, which is one hour, later.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-03-09 09:00").getTime();
		assertEquals(start + " " + (start + 3600000), e.get("dtstart") + " " + e.get("dtend"));
		((ViewGroup) schedule.findViewById(R.id.myScheduleTL)).getChildAt(1).performClick();
		// Row 1 of the schedule table is the second session; tapping it opens that session's
		// detail page.
		assertEquals("Solar materials", text(AppFlow.next(), R.id.programDetailTitleTV));
	}

	/** A check-in from a session of my schedule is listed, and at the server until checked out. */
	@Test
	public void aCheckInShowsInMyCheckedInSessions() throws Exception {
		HomeActivity home = ada();
		// session opens My schedule and taps row 0, the first session.
		Activity detail = session(home, 0);
		detail.findViewById(R.id.programDetailIconCheckin).performClick();
		// The toast confirms the check-in before the server has it.
		assertEquals(detail.getString(R.string.txt_CheckinRecorded), ShadowToast.getTextOfLatestToast());
		Activity mine = AppFlow.open(home, R.string.txt_MyCheckedInSessions);
		assertEquals("Opening keynote: Science for a warming world\nSolar materials\n",
				rows(mine, R.id.mySessionTL, R.id.mySessionTitleTV));
		// The check-in reaches the server as an interest row for user 1 and object 1 of type 2,
		// first with interests 6. A second tap on the same icon changes that value to 2.
		AppFlow.waitFor(() -> serverHas("interest", "user_id", 1, "object_type", 2, "object_id", 1, "interests", 6));
		detail.findViewById(R.id.programDetailIconCheckin).performClick();
		AppFlow.waitFor(() -> serverHas("interest", "user_id", 1, "object_type", 2, "object_id", 1, "interests", 2));
	}

	/** Home's three My notes entries list Ada's notes and mail them to her. */
	@Test
	public void myNotesOfEachTypeAreListedAndMailed() throws Exception {
		HomeActivity home = ada();
		// Each row holds three things: the label used in the Home entry title, the noted item's
		// line and the note body. The attendee note's body is read from the local store instead of
		// being written out.
		String[][] notes = { { "Sessions", "Panel: storing the grid", "Compare the round-trip losses." },
				{ "Attendees", "Ben Okafor", Configuration.findNoteByObjectIdTypeAndUserId(2, 1, 1).getBody() },
				{ "Exhibitors", "GridCell Storage", "Ask for the flow battery datasheet." } };
		for (String[] n : notes) {
			// The Home entry titles are built from txt_MyNotesFrom with the type's label, so the
			// test formats them the same way.
			MyNotesListActivity list = (MyNotesListActivity) AppFlow.open(home, home.getString(R.string.txt_MyNotesFrom, n[0]));
			String rows = rows(list, R.id.myNotesListLV, R.id.homeNameTV);
			assertTrue(rows, rows.contains(n[1] + "\n") && rows.contains(n[2]));
			list.headerRightButton.performClick();
			// The header button starts a chooser; the mail intent itself is carried in its
			// EXTRA_INTENT.
			Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			assertTrue(text, text.contains(n[1] + "\n") && text.contains(n[2]));
			// The mail goes to the signed-in user's own address.
			assertEquals("ada.lind@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		}
	}

	/** A note's row opens the page of the noted session, person or exhibitor. */
	@Test
	public void aNoteOpensThePageOfWhatItIsAbout() throws Exception {
		HomeActivity home = ada();
		// Each row gives the id of the view that holds the opened page's title, and the title
		// expected there. Sessions use their own title view, while people and exhibitors use the
		// header.
		Object[][] notes = { { "Sessions", R.id.programDetailTitleTV, "Panel: storing the grid" },
				{ "Attendees", R.id.headerTitle, "Ben Okafor, MSc" }, { "Exhibitors", R.id.headerTitle, "GridCell Storage" } };
		for (Object[] n : notes) {
			Activity list = AppFlow.open(home, home.getString(R.string.txt_MyNotesFrom, n[0]));
			((ListView) list.findViewById(R.id.myNotesListLV)).performItemClick(null, 0, 0);
			// The first row of each list is tapped, and the page it opens must show the noted
			// item.
			assertEquals(n[2], text(AppFlow.next(), (Integer) n[1]));
		}
	}

	/** A session's note is saved, synced, in My notes, shown again, and emptied again. */
	@Test
	public void aNoteWrittenOnASessionIsSavedSyncedAndInMyNotes() throws Exception {
		HomeActivity home = ada();
		Activity detail = session(home, 0);
		detail.findViewById(R.id.programDetailIconNote).performClick();
		NoteActivity note = (NoteActivity) AppFlow.next();
		((EditText) note.findViewById(R.id.noteBody)).setText(" Ask about the 2030 targets\n");
		// The body was typed with a leading space and a trailing newline. Saving stores it
		// trimmed, as both the server check and the reopened note show.
		note.headerRightButton.performClick();
		// Saving finishes the note screen.
		assertTrue(note.isFinishing());
		AppFlow.waitFor(() -> serverHas("note", "user_id", 1, "object_id", 1, "type", 2, "body", "Ask about the 2030 targets"));
		// The new note shows in My notes under the session's title.
		String rows = rows(AppFlow.open(home, home.getString(R.string.txt_MyNotesFrom, "Sessions")), R.id.myNotesListLV, R.id.homeNameTV);
		assertTrue(rows, rows.contains("Opening keynote: Science for a warming world\n") && rows.contains("Ask about the 2030 targets"));
		detail.findViewById(R.id.programDetailIconNote).performClick();
		note = (NoteActivity) AppFlow.next();
		// Opening the note again shows the saved, trimmed body.
		assertEquals("Ask about the 2030 targets", text(note, R.id.noteBody));
		((EditText) note.findViewById(R.id.noteBody)).setText("");
		// An emptied note is still saved, with an empty body, and is not removed from the server.
		note.headerRightButton.performClick();
		AppFlow.waitFor(() -> serverHas("note", "user_id", 1, "object_id", 1, "type", 2, "body", ""));
	}

	/** My card, edited at the server and redrawn, and my QR code. */
	@Test
	public void profileShowsMyCardEditedAndMyQrCode() throws Exception {
		ProfileActivity profile = (ProfileActivity) AppFlow.open(AppFlow.startSignedIn("finn.berg@example.no", "finn2027"),
				R.string.txt_MyProfile);
		// The card text starts with name, position and organisation, one per line.
		assertTrue(text(profile, R.id.bizCardInfo).startsWith("Finn Berg\nPhD Student\nNTNU"));
		profile.headerRightButton.performClick();
		// The edit intent is peeked without being taken, so it can be handed back to receiveResult
		// below after AppFlow.next has opened the edit screen.
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		BizCardEditActivity card = (BizCardEditActivity) AppFlow.next();
		((EditText) card.findViewById(R.id.bizCardFields).findViewWithTag("url")).setText("https://ntnu.example/finn");
		// The field was found by its tag. Saving sends the card to the server, and the screen
		// finishes once the server answers.
		card.headerRightButton.performClick();
		AppFlow.waitFor(card::isFinishing);
		// The edit screen's result code is delivered to the profile as the result of that intent,
		// and the profile redraws the card with the new URL line.
		shadowOf(profile).receiveResult(edit, shadowOf(card).getResultCode(), null);
		assertTrue(text(profile, R.id.bizCardInfo).contains("\nURL: https://ntnu.example/finn\n"));
		assertTrue(serverHas("user", "id", 6, "url", "https://ntnu.example/finn"));
		profile.findViewById(R.id.bizCardMyQrcode).performClick();
		QrCodeActivity qr = (QrCodeActivity) AppFlow.next();
		assertEquals("Finn Berg", text(qr, R.id.qrCodeName));
		// The QR code's content arrives as the code extra.
		assertEquals("confpal:1:2:6", qr.getIntent().getStringExtra(AppFlow.X + "code"));
		assertNotNull(((ImageView) qr.findViewById(R.id.qrCodeImage)).getDrawable());
	}

	/** The score bar and comment field of the page's question at that position. */
	private static View answer(Activity page, int question, int view) {
		// Each child of surveyPageTL is one question. Within it, child 1 is the score bar and
		// child 2 the comment field, as the tests use them.
		return ((ViewGroup) ((ViewGroup) page.findViewById(R.id.surveyPageTL)).getChildAt(question)).getChildAt(view);
	}

	/** The conference survey's list, a question answered, the answer shown and submitted. */
	@Test
	public void theConferenceSurveyIsAnsweredFromItsListAndSubmitted() throws Exception {
		SurveyListActivity list = (SurveyListActivity) AppFlow.open(
				AppFlow.startSignedIn("dan.ruiz@example.es", "dan2027"), R.string.txt_Survey);
		assertEquals("Survey - Conference survey", list.titleView.getText().toString());
		ListView questions = (ListView) list.findViewById(R.id.infoQnaListView);
		// The conference survey has two questions; the second one is answered.
		assertEquals(2, questions.getCount());
		questions.performItemClick(null, 1, 1);
		SurveyPageActivity page = (SurveyPageActivity) AppFlow.next();
		((RatingBar) answer(page, 1, 1)).setRating(5);
		// Leaving with back doesn't submit. onResume is then called by hand so the list rereads
		// the answers.
		page.onBackPressed();
		list.onResume();
		// One line per question's tip text: empty for the unanswered first question and "5" for
		// the second.
		assertEquals("\n5\n", rows(list, R.id.infoQnaListView, R.id.homeNameTipTV));
		list.headerRightButton.performClick();
		assertEquals(list.getString(R.string.txt_SurveySubmitted), ShadowToast.getTextOfLatestToast());
		// Submitting from the list sends the scorecard for user 4 and the answer with score 5 for
		// indicator 8.
		AppFlow.waitFor(() -> serverHas("scorecard", "survey_id", 6, "user_id", 4, "object_type", 6)
				&& serverHas("scorecard_answer", "indicator_id", 8, "score_int", 5));
	}

	/** A score and a comment on the survey page, submitted from it. */
	@Test
	public void aSurveyPageScoreAndCommentAreSubmitted() throws Exception {
		SurveyListActivity list = (SurveyListActivity) AppFlow.open(ada(), R.string.txt_Survey);
		((ListView) list.findViewById(R.id.infoQnaListView)).performItemClick(null, 0, 0);
		SurveyPageActivity page = (SurveyPageActivity) AppFlow.next();
		((RatingBar) answer(page, 0, 1)).setRating(4);
		EditText comment = (EditText) answer(page, 0, 2);
		// Focus goes to the comment before its text is set, the way a user would type into it.
		comment.requestFocus();
		comment.setText("More coffee breaks");
		// The page's header button submits and finishes the page. The server then holds score 4
		// and the comment for indicator 7.
		page.headerRightButton.performClick();
		assertTrue(page.isFinishing());
		AppFlow.waitFor(() -> serverHas("scorecard", "survey_id", 6, "user_id", 1, "object_type", 6)
				&& serverHas("scorecard_answer", "indicator_id", 7, "score_int", 4, "comment", "More coffee breaks"));
	}

	private static HomeActivity ada() throws Exception {
		// Signs in as the fixture user whose id is 1 in the server checks, and answers that user's
		// Home.
		return AppFlow.startSignedIn("ada.lind@example.org", "ada2027");
	}

	/** Opens My schedule and taps its session in that row. */
	private static Activity session(HomeActivity home, int row) throws Exception {
		((ViewGroup) AppFlow.open(home, R.string.txt_MySchedule).findViewById(R.id.myScheduleTL)).getChildAt(row).performClick();
		// The screen that the tapped row started, built by AppFlow.next.
		return AppFlow.next();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the views with that id in a table's rows or a list's items, one line each. */
	private static String rows(Activity a, int table, int id) {
		ViewGroup t = (ViewGroup) a.findViewById(table);
		String all = "";
		// A ListView holds child views only for visible rows, so its count comes from the adapter
		// and each row is built with getView. Other groups are read child by child.
		int n = t instanceof ListView ? ((ListView) t).getCount() : t.getChildCount();
		for (int i = 0; i < n; i++) {
			View row = t instanceof ListView ? ((ListView) t).getAdapter().getView(i, null, t) : t.getChildAt(i);
			// Each text ends with a newline, so an empty table gives "" and a blank text gives a
			// lone "\n".
			all += ((TextView) row.findViewById(id)).getText() + "\n";
		}
		return all;
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the positive button posted before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
