/*
 * Drives the conference program screens under Robolectric. It goes from the program list through a
 * track's day table to a session's detail and a presentation, and checks what each tap shows,
 * starts and stores. The texts, rows and sessions helpers read views as one "|"-joined string, so
 * each assertion compares a single line. The other helpers tap rows, popup items, search bars and
 * day buttons, and take the screen AppFlow gives next. Each test begins at AppFlow.start or
 * startSignedIn, and tearDown calls AppFlow.reset so that no state carries into the next test.
 */
package com.solnovik.confpal.c.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.FileProvider;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Scorecard;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramJobsTest {
	/**
	 * Every extra read in these tests is looked up as this prefix plus the plain key, both through
	 * extra() and through the direct getIntExtra and getStringExtra calls.
	 */
	private static final String X = AppFlow.X;

	@After
	public void tearDown() {
		// JUnit runs @After methods whether the test passed or failed, so every test can count on
		// starting from what AppFlow.reset leaves.
		AppFlow.reset();
	}

	/** The texts of the shown TextViews under v (with that id, or any when id is 0), joined by "|". */
	private static String texts(View v, int id) {
		// A hidden view adds nothing, and neither does anything under it, because the recursion
		// stops here. A day-button row set to GONE therefore drops out of the joined text.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		String s = "";
		// Groups recurse depth first in child order, so the text follows the layout tree's order.
		// Buttons and EditTexts are TextViews too, so their labels count when id is 0. Empty views
		// are skipped, so no bare "|" pieces appear.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i), id);
		else if (v instanceof TextView && (id == 0 || v.getId() == id) && ((TextView) v).length() > 0)
			s += ((TextView) v).getText() + "|";
		return s;
	}

	/**
	 * Each row is built afresh with getView(i, null, lv), so rows are read even though the
	 * ListView was never laid out. The track list gives one entry per row, seven in all.
	 */
	private static String rows(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getCount(); i++)
			s += texts(lv.getAdapter().getView(i, null, lv), 0);
		return s;
	}

	private static String sessions(Activity a) {
		// Only the content text views of the list table count, which leaves out the day buttons
		// and search bar in the same table. An empty string means the shown day has no session.
		return texts(a.findViewById(R.id.programListTL), R.id.programListContentTV);
	}

	private static Intent started() {
		// getNextStartedActivity removes the intent it returns, so two calls give two different
		// starts. When nothing was started it gives null, which the blank search relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Object extra(Intent i, String key) {
		// Intent.getExtras() is null on an intent that carries no extras, so this throws instead
		// of answering null.
		return i.getExtras().get(X + key);
	}

	/** Taps the list row and answers the screen it opens. */
	private static Activity tap(ListView lv, int row) throws Exception {
		// A null view is passed, so the list's item-click listener can use only the position and
		// id, which both get the row index.
		lv.performItemClick(null, row, row);
		return AppFlow.next();
	}

	/** Types text in the search bar (field and button) and taps the button. */
	private static void search(ViewGroup bar, String text) {
		((EditText) bar.getChildAt(0)).setText(text);
		// The field must be the bar's first child and the button its last, because that is how
		// they are found here.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
	}

	/** The first row of the screen's table whose texts hold text. */
	private static View row(Activity a, int table, String text) {
		// Only the table's direct children are scanned, each as a whole row. The first whose
		// joined text contains text wins, so a part of a title such as "Perovskite" is enough to
		// find it.
		ViewGroup t = (ViewGroup) a.findViewById(table);
		for (int i = 0; i < t.getChildCount(); i++)
			if (texts(t.getChildAt(i), 0).contains(text))
				return t.getChildAt(i);
		// The test fails here, naming the missing text, rather than returning null and breaking
		// later on the click.
		throw new AssertionError("no row " + text);
	}

	/** Opens the screen's header popup; picks the action item of that id (if any). */
	private static ListView popup(BaseActivity a, int id) {
		// The click opens a popup window, and the lookup takes the latest popup the application
		// shadow recorded, so it has to come straight after the click.
		a.headerRightButton.performClick();
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup);
		// Items are matched by Category id, not by position, and the loop does not stop after a
		// match. The list comes back either way, so callers can also tap it by position, as they
		// do after popup(p, 0).
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof Category && ((Category) lv.getItemAtPosition(i)).getId() == id)
				lv.performItemClick(null, i, i);
		return lv;
	}

	/** Taps the list's day button i and answers the sessions shown. */
	private static String day(Activity l, int i) {
		((ViewGroup) ((ViewGroup) table(l).getChildAt(0)).getChildAt(0)).getChildAt(i).performClick();
		// This reads the table straight after the click, so it sees only what the click changed at
		// once. Day button i is child i of the first child of the table's first row.
		return sessions(l);
	}

	private static ViewGroup table(Activity l) {
		// The tests index this table's row 0 as the day buttons and row 1 as the search bar, whose
		// first child is the bar itself.
		return (ViewGroup) l.findViewById(R.id.programListTL);
	}

	/** Home -> Program -> the track row -> the session's detail. */
	private static ProgramDetailActivity session(HomeActivity home, int trackRow, String name) throws Exception {
		// trackRow is a row position in the program list, so 3 reaches the fourth row, Energy, of
		// the default Tracks list.
		ProgramListActivity list = (ProgramListActivity) tap(
				(ListView) AppFlow.open(home, R.string.txt_Program).findViewById(R.id.programView), trackRow);
		// The session is found on the day the list opens with, so it must be shown there without a
		// day being picked.
		row(list, R.id.programListTL, name).performClick();
		return (ProgramDetailActivity) AppFlow.next();
	}

	/** Survey, object type and object of the scorecard sent to the survey page. */
	private static String card() {
		// This takes the next started intent, which must be the survey page with a Scorecard
		// extra. It gives for example "1 1 2" for survey 1, object type 1 and object 2.
		Scorecard c = (Scorecard) extra(started(), "scorecard");
		return c.getSurveyId() + " " + c.getObjectType() + " " + c.getObjectId();
	}

	/** The stored interests of user 1 for session 2 are local and, once synced, at the server. */
	private static void interests(int expected) throws Exception {
		// The local row is checked at once. The server row is polled with waitFor, because the
		// sync reaches the server only after the click returns.
		assertEquals(expected, Configuration.loadSessionById(2, 1).getInterests());
		AppFlow.waitFor(() -> AppFlow.serverHas("interest", "user_id", 1, "object_type", 2, "object_id", 2, "interests", expected));
	}

	@Test
	public void programListsTracksOrCategoriesAndSearches() throws Exception {
		ProgramActivity p = (ProgramActivity) AppFlow.open(AppFlow.start(), R.string.txt_Program);
		ListView lv = (ListView) p.findViewById(R.id.programView);
		// The order is the adapter's order: the all-tracks row comes first and the poster board is
		// last, at position 6.
		assertEquals("All Tracks|Scientific tracks|Plenary|Energy|Life Sciences|Posters|Poster Board|", rows(lv));
		lv.performItemClick(null, 6, 6);
		// The intent carries track id, display type and name. They are joined into one string such
		// as "4 5 Poster Board".
		Intent i = started();
		assertEquals("4 5 Poster Board", extra(i, "trackId") + " " + extra(i, "displayType") + " " + extra(i, "name"));

		// This opens the list-type popup without picking anything; the third type is then tapped
		// by position.
		ListView types = popup(p, 0);
		assertEquals("Tracks|Formats|Topics|", rows(types));
		types.performItemClick(null, 2, 2);
		// Switching to Topics retitles the header and refills the same ListView. Row 2 of lv is
		// then a category, which is sent under categoryId instead of trackId.
		assertEquals("Topics", p.titleView.getText().toString());
		assertEquals("All Tracks|Renewables|Health|", rows(lv));
		lv.performItemClick(null, 2, 2);
		i = started();
		assertEquals("5 2 Health", extra(i, "categoryId") + " " + extra(i, "displayType") + " " + extra(i, "name"));

		ViewGroup bar = (ViewGroup) p.findViewById(R.id.programSearchBar);
		// Blank input only raises a toast and starts nothing, so started() gives null.
		search(bar, "  ");
		assertEquals(p.getString(R.string.txt_TIPS_SEARCH_NO_INPUT), ShadowToast.getTextOfLatestToast());
		assertNull(started());
		search(bar, "keynote");
		// The found screen gets the typed text back under the prefixed lastSearchString key.
		Activity found = AppFlow.next();
		assertEquals("keynote", found.getIntent().getStringExtra(X + "lastSearchString"));
		assertEquals("Opening keynote: Science for a warming world|Closing keynote: Open data|", sessions(found));
	}

	/** The search on a poster board finds its sessions, as in a track. */
	@Test
	public void aPosterBoardSearchFindsItsSessions() throws Exception {
		// Row 6 opens the poster board. Its search bar is the first child of the table's second
		// row.
		Activity posters = tap((ListView) AppFlow.open(AppFlow.start(), R.string.txt_Program).findViewById(R.id.programView), 6);
		search((ViewGroup) ((ViewGroup) table(posters).getChildAt(1)).getChildAt(0), "life science");
		assertEquals("Poster session B|", sessions(AppFlow.next()));
	}

	@Test
	public void programListShowsADayOfATrackCategoryOrPosterBoard() throws Exception {
		HomeActivity home = AppFlow.start();
		ProgramActivity p = (ProgramActivity) AppFlow.open(home, R.string.txt_Program);
		ListView lv = (ListView) p.findViewById(R.id.programView);
		// Row 3 opens a track's day list, and day(l, 1) picks its second day.
		ProgramListActivity l = (ProgramListActivity) tap(lv, 3);
		assertEquals("Panel: storing the grid|", day(l, 1));
		// The events are named by position, not by action: right is at x 400 and left at x 100. So
		// onFling(left, right, 1000, 0) moves from 100 to 400, a rightward swipe, and goes back to
		// the first day. Leftward swipes step forward.
		MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0);
		MotionEvent left = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);
		l.tableGestureListener.onFling(left, right, 1000, 0);
		assertEquals("Solar materials|", sessions(l));
		l.tableGestureListener.onFling(right, left, -1000, 0);
		l.tableGestureListener.onFling(right, left, -1000, 0);
		// Two steps forward from the first day reach the third day, which has no session in this
		// track.
		assertEquals("", sessions(l));
		l.tableGestureListener.onFling(left, right, 1000, 0);
		assertEquals("Panel: storing the grid|", sessions(l));
		// "PANEL" finds "Panel: storing the grid", so the list search ignores case.
		search((ViewGroup) ((ViewGroup) table(l).getChildAt(1)).getChildAt(0), "PANEL");
		assertEquals("Panel: storing the grid|", sessions(AppFlow.next()));

		// Row 0, all tracks, shows the first day's sessions from every track.
		assertEquals("Opening keynote: Science for a warming world|Genome editing workshop|Solar materials|Poster session A|",
				day(tap(lv, 0), 0));
		Activity posters = tap(lv, 6);
		assertEquals("Poster session A|Poster session B|", sessions(posters));
		// The poster board hides its day-button row with GONE and shows all its sessions without a
		// day being picked.
		assertEquals(View.GONE, table(posters).getChildAt(0).getVisibility());

		// This taps the second type by position. Row 1 of the refilled list then opens a list
		// holding only keynote sessions.
		popup(p, 0).performItemClick(null, 1, 1);
		Activity keynotes = tap(lv, 1);
		assertEquals("Opening keynote: Science for a warming world|", day(keynotes, 0));
		search((ViewGroup) ((ViewGroup) table(keynotes).getChildAt(1)).getChildAt(0), "open data");
		assertEquals("Closing keynote: Open data|", sessions(AppFlow.next()));

		// The defaultAllTracks setting is stored as a config row before Program is opened again
		// from Home's first row.
		Configuration.storeRows("config", new JSONArray("[{\"key\": \"defaultAllTracks\", \"value\": \"1\"}]"));
		((ListView) home.findViewById(R.id.homeLV)).performItemClick(null, 0, 0);
		// The activity is built from the intent the Home tap queued; create alone must already
		// forward it to the all-tracks list.
		Robolectric.buildActivity(ProgramActivity.class, started()).create(); // a phone skips onResume after finish()
		BaseActivity all = (BaseActivity) AppFlow.next();
		// The title must be the all-tracks one. Splitting the first day's text on "|" and taking
		// entry 1 gives its second session.
		assertEquals("All Tracks|Genome editing workshop", all.titleView.getText() + "|" + day(all, 0).split("\\|")[1]);
		// The left header button returns to the program list, which still has all seven rows.
		all.headerLeftButton.performClick();
		assertEquals(7, ((ListView) AppFlow.next().findViewById(R.id.programView)).getCount());
	}

	@Test
	public void sessionDetailShowsItsPartsAndHandsOnItsActions() throws Exception {
		ProgramDetailActivity d = session(AppFlow.startSignedIn("dan.ruiz@example.es", "dan2027"), 3, "Solar materials");
		// Each part is checked with contains on the whole detail table, so the order of the parts
		// is not asserted.
		String shown = texts(d.findViewById(R.id.programDetailTL), 0);
		for (String part : new String[] { "Speakers|Ben Okafor (Presenter)", "Ada Lind (Presenter)", "Presentations|",
				"Perovskite stability under heat|Ben Okafor|", "Thin films at scale|Ada Lind|", "Session feedback|" })
			assertTrue(shown, shown.contains(part));
		// The feedback row and a presentation's survey icon each send a Scorecard. They give "1 1
		// 2" and "5 5 1", so the survey, object type and object id follow the row that was tapped.
		row(d, R.id.programDetailTL, "Session feedback").performClick();
		assertEquals("1 1 2", card());
		row(d, R.id.programDetailTL, "Perovskite").findViewById(R.id.programDetailPresentationSurveyIV).performClick();
		assertEquals("5 5 1", card());

		popup(d, 2);
		// After the note is saved, its result is handed back to the detail by hand with
		// receiveResult. The note icon then shows the note drawable.
		NoteActivity note = (NoteActivity) AppFlow.next();
		((EditText) note.findViewById(R.id.noteBody)).setText("Ask about heat tests");
		note.headerRightButton.performClick();
		shadowOf(d).receiveResult(note.getIntent(), Activity.RESULT_OK, null);
		assertEquals(R.drawable.note, shadowOf(((android.widget.ImageView) d.findViewById(R.id.programDetailIconNote))
				.getDrawable()).getCreatedFromResId());

		// The map screen's open button starts a geo: intent. Its query is the venue address
		// URL-encoded, with spaces as %20 and commas as %2C.
		popup(d, 15);
		AppFlow.next().findViewById(R.id.mapOpen).performClick();
		assertEquals("geo:0,0?q=Harbour%20Congress%20Centre%2C%201%20Quay%20Road%2C%20Bergen%2C%20Norway",
				started().getDataString());
		popup(d, 7);
		assertEquals("Solar materials", ((BaseActivity) AppFlow.next()).titleView.getText().toString());
		popup(d, 11);
		// Sharing starts its activity only later, so the queue is polled with peek, which leaves
		// the intent for started() to take. The ACTION_SEND intent is carried inside it as
		// EXTRA_INTENT.
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent send = (Intent) started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Attending \"Solar materials\" at Northern Science Days 2027", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The schedule and check-in toggles, each both ways. */
	@Test
	public void sessionScheduleAndCheckInToggleAlsoByQrCode() throws Exception {
		ProgramDetailActivity d = session(AppFlow.startSignedIn("ada.lind@example.org", "ada2027"), 3, "Solar materials");
		// Each click on the schedule icon changes the stored interests: first to 4, then to 6.
		d.findViewById(R.id.programDetailIconSchedule).performClick();
		interests(4);
		d.findViewById(R.id.programDetailIconSchedule).performClick();
		interests(6);
		// Popup item 14 switches the other toggle, moving 6 to 2 and then back to 6.
		popup(d, 14);
		interests(2);
		popup(d, 14);
		interests(6);

		// With checkinUsingQRCode on, switching off by the popup still works at once. Switching on
		// opens the capture screen instead.
		Configuration.storeRows("config", new JSONArray("[{\"key\": \"checkinUsingQRCode\", \"value\": \"true\"}]"));
		popup(d, 14);
		interests(2);
		popup(d, 14);
		Activity capture = AppFlow.next();
		// The user and session ids arrive as prefixed int extras, and 0 would be read if either
		// were missing.
		assertEquals("1 2", capture.getIntent().getIntExtra(X + "user_id", 0) + " "
				+ capture.getIntent().getIntExtra(X + "session_id", 0));
		Intent scan = started();
		// The scanner is started by its action string. Only after the SCAN_RESULT is handed back
		// does the stored value return to 6.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(capture).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "confpal:1:3:2"));
		interests(6);
	}

	@Test
	public void presentationShowsAbstractPresentersAndDownloadsItsSlides() throws Exception {
		ProgramDetailActivity d = session(AppFlow.start(), 3, "Solar materials");
		row(d, R.id.programDetailTL, "Perovskite stability under heat").performClick();
		ProgramDetailPresentationWebActivity w = (ProgramDetailPresentationWebActivity) AppFlow.next();
		assertEquals("Perovskite stability under heat|",
				texts(w.findViewById(R.id.PresentationTitleTV), 0));
		// The abstract is loaded into the WebView as data with a base URL, so it is checked
		// through the shadow's last loadDataWithBaseURL call.
		assertTrue(shadowOf((WebView) w.findViewById(R.id.presentationAbstractWV)).getLastLoadDataWithBaseURL().data
				.contains("Ageing tests of 40 cell designs."));
		assertTrue(texts(w.findViewById(R.id.PresentationDetailTL), 0).contains("Ben Okafor (Presenter)|"));
		// The right header button downloads the slides. The viewer intent is started only after
		// the download, hence the polling wait.
		w.headerRightButton.performClick();
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent pdf = started();
		// The PDF opens as ACTION_VIEW of application/pdf through a content URI of the app's
		// FileProvider authority. Presentation 1 is then listed as downloaded.
		assertEquals(Intent.ACTION_VIEW + " application/pdf", pdf.getAction() + " " + pdf.getType());
		assertEquals(FileProvider.AUTHORITY, pdf.getData().getAuthority());
		assertEquals(1, Configuration.loadDownloadedPresentations(null, null).get(0).getId());
	}
}
