/*
 * Walks the exhibitor screens, a product attachment and the contact lists through AppFlow,
 * starting from Home either signed in or as a guest. Helpers turn screens into short strings:
 * groups flattens the exhibitor list into headers, names and stars, and names does the same for
 * the contact table. search, popupTap and action tap the search row and the actions popup as a
 * user would. Screens are taken in order from AppFlow.next. Server rows are checked with
 * AppFlow.serverHas after a wait, because writes reach the server in the background.
 */
package com.solnovik.confpal.c.activity;

import static com.solnovik.confpal.c.activity.AppFlow.serverHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Exhibitor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorJobsTest {
	@After
	public void tearDown() {
		AppFlow.reset();
	}

	/** Each group as "header: name, name*" (* = a favourite's star). */
	private static String groups(Activity screen) {
		// Group and child views are built straight from the adapter, so the string reflects the
		// data whether or not a group is expanded.
		ExpandableListView lv = (ExpandableListView) screen.findViewById(R.id.exhiborList);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		String s = "";
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Example: a header with two children where only the second is a favourite gives
			// "Header: First Second*|".
			s += ((TextView) a.getGroupView(g, true, null, lv).findViewWithTag("index_al")).getText() + ":";
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, lv);
				s += " " + ((TextView) row.findViewById(R.id.exhibitorListTV)).getText()
						+ (row.findViewById(R.id.exhibitorListStarIV).getVisibility() == View.VISIBLE ? "*" : "");
			}
			s += "|";
		}
		return s;
	}

	/** Types the text in the screen's search row and taps its button. */
	private static void search(Activity screen, int table, String text) {
		// The search row is the first child of the table's first child; its EditText sits at index
		// 0 and its button at index 1.
		ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(table)).getChildAt(0)).getChildAt(0);
		((EditText) row.getChildAt(0)).setText(text);
		row.getChildAt(1).performClick();
	}

	/** Taps the latest popup's row. */
	private static void popupTap(int position) {
		// Reads the most recent popup the application has seen, so it must run right after the
		// popup opens.
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup);
		lv.performItemClick(null, position, position);
	}

	/** Taps the detail's action of that id in its actions popup. */
	private static void action(BaseActivity screen, int id) {
		screen.headerRightButton.performClick();
		// The popup row index equals the action's place in groupsAction. If no action has the id,
		// nothing is tapped and the popup stays open.
		for (int i = 0; i < screen.groupsAction.size(); i++)
			if (screen.groupsAction.get(i).getId() == id)
				popupTap(i);
	}

	/** Signs in, opens the exhibitors and taps the exhibitor's row in the last group. */
	private static ExhibitorDetailActivity detail(HomeActivity home, int child) throws Exception {
		ExpandableListView lv = (ExpandableListView) AppFlow.open(home, R.string.txt_Exibitors).findViewById(R.id.exhiborList);
		// performItemClick takes a flat list position, so the packed group/child position is
		// converted first.
		long pos = ExpandableListView.getPackedPositionForChild(lv.getExpandableListAdapter().getGroupCount() - 1, child);
		lv.performItemClick(null, lv.getFlatListPosition(pos), 0);
		return (ExhibitorDetailActivity) AppFlow.next();
	}

	/** The intent inside the chooser started last. */
	private static Intent chosen() {
		// A chooser wraps the real intent in EXTRA_INTENT.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The exhibitors as Home opens them, sorted by booth, searched; meetings; Home's favourites. */
	@Test
	public void exhibitorsFeaturedSortSearchFavouritesAndMeetings() throws Exception {
		HomeActivity home = AppFlow.startSignedIn("ada.lind@example.org", "ada2027");
		BaseActivity list = (BaseActivity) AppFlow.open(home, R.string.txt_Exibitors);
		assertEquals("Featured exhibitors: GridCell Storage Helio Materials Ltd*|"
				+ "Exhibitors: GenoTech Instruments GridCell Storage Helio Materials Ltd*|", groups(list));
		list.headerRightButton.performClick();
		// Row 1 of the sort popup reorders the plain exhibitor group, while the featured group
		// keeps its order.
		popupTap(1);
		assertEquals("Featured exhibitors: GridCell Storage Helio Materials Ltd*|"
				+ "Exhibitors: Helio Materials Ltd* GridCell Storage GenoTech Instruments|", groups(list));
		// A search keeps only groups with a match, so the featured group drops out here.
		search(list, R.id.exhibitorListTL, "geno");
		assertEquals("Exhibitors: GenoTech Instruments|", groups(list));
		// The left header button opens the user's meetings.
		list.headerLeftButton.performClick();
		assertTrue(AppFlow.next() instanceof MyMeetingActivity);
		assertEquals("My favorite exhibitors: Helio Materials Ltd*|", groups(AppFlow.open(home, R.string.txt_MyFavoriteExhibitors)));
	}

	/** A search of my favourites that finds none shows the intro tip; an empty one brings them back. */
	@Test
	public void aFavouritesSearchThatFindsNoneShowsTheTip() throws Exception {
		Activity mine = AppFlow.open(AppFlow.startSignedIn("ada.lind@example.org", "ada2027"), R.string.txt_MyFavoriteExhibitors);
		search(mine, R.id.exhibitorListTL, "zzz");
		// Idling the main looper runs pending work before the tip text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Exhibitors you starred.", ((TextView) mine.findViewById(R.id.tipTV)).getText().toString());
		search(mine, R.id.exhibitorListTL, "");
		assertEquals("My favorite exhibitors: Helio Materials Ltd*|", groups(mine));
	}

	/** The conference's own name for exhibitors names Home's entry, the list and its group. */
	@Test
	public void exhibitorsGoByTheConferencesName() throws Exception {
		AppFlow.start();
		// The config row is stored before Home is built, so Home's entry, the list title and the
		// last group header all use the stored name.
		Configuration.storeRows("config", new JSONArray("[{\"key\": \"exhibitsCalled\", \"value\": \"Vendors\"}]"));
		BaseActivity list = (BaseActivity) AppFlow.open(AppFlow.build(HomeActivity.class, null), "Vendors");
		assertEquals("Vendors", list.titleView.getText().toString());
		// With no user signed in, no row carries a star.
		assertTrue(groups(list).endsWith("|Vendors: GenoTech Instruments GridCell Storage Helio Materials Ltd|"));
	}

	/** Each action of an exhibitor's page, from its actions popup, as Finn. */
	@Test
	public void exhibitorDetailActions() throws Exception {
		ExhibitorDetailActivity d = detail(AppFlow.startSignedIn("finn.berg@example.no", "finn2027"), 2);
		assertEquals("Helio Materials Ltd", d.titleView.getText().toString());
		action(d, 1);
		// Action 1 toggles the exhibitor's interest: the first tap stores 1 at the server, the
		// second stores 0, and the local store follows.
		AppFlow.waitFor(() -> serverHas("interest", "user_id", "6", "object_type", "3", "object_id", "1", "interests", "1"));
		action(d, 1);
		AppFlow.waitFor(() -> serverHas("interest", "user_id", "6", "object_type", "3", "object_id", "1", "interests", "0"));
		assertEquals(0, Configuration.loadExhibitorById(1, 6).getInterests());

		action(d, 2);
		// The intent is peeked before AppFlow.next takes it, so the note result can be delivered
		// to the detail afterwards.
		Intent noteIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		BaseActivity note = (BaseActivity) AppFlow.next();
		((EditText) note.findViewById(R.id.noteBody)).setText("Ask for a demo cell");
		note.headerRightButton.performClick();
		// The result comes back as RESULT_CANCELED, yet the icon still switches, because the
		// detail reads the stored note back.
		shadowOf(d).receiveResult(noteIntent, Activity.RESULT_CANCELED, null);
		assertEquals("Ask for a demo cell", Configuration.findNoteByObjectIdTypeAndUserId(1, 3, 6).getBody());
		assertEquals(R.drawable.note, shadowOf(((ImageView) d.findViewById(R.id.exhibitorDetailIconNote)).getDrawable()).getCreatedFromResId());

		action(d, 3);
		Intent mail = chosen();
		assertEquals("ben.okafor@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello Helio Materials Ltd", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		action(d, 4);
		AppFlow.next().findViewById(R.id.bizCardSend).performClick();
		// A new card request is stored at the server with status 0.
		AppFlow.waitFor(() -> serverHas("conn_request", "from_user_id", "6", "to_user_id", "2", "status", "0"));

		action(d, 15);
		AppFlow.next().findViewById(R.id.mapOpen).performClick();
		assertEquals("geo:0,0?q=Harbour%20Congress%20Centre%2C%201%20Quay%20Road%2C%20Bergen%2C%20Norway",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		action(d, 6);
		BaseActivity survey = (BaseActivity) AppFlow.next();
		((RatingBar) ((ViewGroup) ((ViewGroup) survey.findViewById(R.id.surveyPageTL)).getChildAt(0)).getChildAt(1)).setRating(4);
		survey.headerRightButton.performClick();
		AppFlow.waitFor(() -> serverHas("scorecard", "survey_id", "3", "user_id", "6", "object_id", "1", "object_type", "3")
				&& serverHas("scorecard_answer", "indicator_id", "4", "score_int", "4"));

		action(d, 9);
		Activity meeting = AppFlow.next();
		((EditText) meeting.findViewById(R.id.messageBody)).setText("Can we see the coater?");
		meeting.findViewById(R.id.messageSend).performClick();
		AppFlow.waitFor(() -> serverHas("meeting", "user_id", "6", "object_id", "1", "body", "Can we see the coater?"));

		action(d, 11);
		// The share chooser is started only after background work, so the test waits for it.
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("Visiting Helio Materials Ltd (booth A12) at Northern Science Days 2027",
				chosen().getStringExtra(Intent.EXTRA_TEXT));

	}

	/**
	 * A guest's note on an exhibitor signs in first and is then written about that exhibitor;
	 * an exhibitor the store doesn't hold opens with its title and nothing else.
	 */
	@Test
	public void aGuestsNoteSignsInFirstAndAnUnstoredExhibitorOpensEmpty() throws Exception {
		ExhibitorDetailActivity d = detail(AppFlow.start(), 2);
		// As a guest, tapping the note icon opens the login screen first. After signing in,
		// AppFlow.follow reaches the note screen the detail asked for.
		d.findViewById(R.id.exhibitorDetailIconNote).performClick();
		LoginActivity login = (LoginActivity) AppFlow.next();
		((EditText) login.findViewById(R.id.loginEmailET)).setText("finn.berg@example.no");
		((EditText) login.findViewById(R.id.loginPasswordET)).setText("finn2027");
		login.findViewById(R.id.loginBtn).performClick();
		BaseActivity note = (BaseActivity) AppFlow.follow(login, NoteActivity.class);
		((EditText) note.findViewById(R.id.noteBody)).setText("Booth after lunch");
		note.headerRightButton.performClick();
		AppFlow.waitFor(() -> serverHas("note", "user_id", "6", "object_id", "1", "type", "3", "body", "Booth after lunch"));
		Exhibitor gone = new Exhibitor();
		gone.setId(99);
		gone.setName("Gone Ltd");
		// An exhibitor id the store lacks still shows the name carried in the intent as the title.
		BaseActivity page = AppFlow.build(ExhibitorDetailActivity.class, new Intent().putExtra(AppFlow.X + "exhibitor", gone));
		assertEquals("Gone Ltd", page.titleView.getText().toString());
	}

	/** Jobs 13 and 14: a product of the exhibitor's page, its attachment downloaded into the PDF viewer. */
	@Test
	public void productAttachmentOpensInThePdfViewer() throws Exception {
		ExhibitorDetailActivity d = detail(AppFlow.start(), 2);
		((ViewGroup) d.findViewById(R.id.exhibitorDetailTL)).getChildAt(1).performClick();
		BaseActivity product = (BaseActivity) AppFlow.next();
		assertEquals("Perovskite test cell kit", product.titleView.getText().toString());
		((ViewGroup) product.findViewById(R.id.productDetailTL)).getChildAt(1).performClick();
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		// The file is served through a content URI with read permission granted, so the viewer can
		// open it. A body starting with %PDF shows the download wrote a PDF.
		assertEquals("content://com.solnovik.confpal.c.files/5-cell_kit_datasheet.pdf", pdf.getDataString());
		assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(pdf.getData())) {
			assertTrue(new String(in.readAllBytes()).startsWith("%PDF"));
		}
	}

	/** The contact table's letter headers and names, "|" after each. */
	private static String names(View v) {
		// Recurses through view groups. A leaf counts if it is a contact name or sits in a
		// TableRow, such as a letter header, and then adds its text followed by "|".
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += names(((ViewGroup) v).getChildAt(i));
		else if (v.getId() == R.id.contactListTV || v.getParent() instanceof TableRow)
			s = ((TextView) v).getText() + "|";
		return s;
	}

	static String contacts(HomeActivity home, int label, String search) throws Exception {
		Activity screen = AppFlow.open(home, label);
		// The table fills in the background; a search typed before it has rows would have nothing
		// to filter.
		AppFlow.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.contactListTL)).getChildCount() > 0);
		if (search != null)
			search(screen, R.id.contactListTL, search);
		return names(screen.findViewById(R.id.contactListTL));
	}

	/** Eva's contacts A-Z, searched, and her incoming and outgoing requests. */
	@Test
	public void contactsAndConnectionRequests() throws Exception {
		HomeActivity home = AppFlow.startSignedIn("eva.novak@example.cz", "eva2027");
		// A-Z grouping puts a letter header ahead of the names under it.
		assertTrue(contacts(home, R.string.txt_Contacts, null).contains(" M|Chloe Martin, PhD|"));
		assertEquals("Chloe Martin, PhD|", contacts(home, R.string.txt_Contacts, "mart"));
		assertEquals("Dan Ruiz|", contacts(home, R.string.txt_IncomingRequests, null));
		assertEquals("Ben Okafor|", contacts(home, R.string.txt_OutgoingRequests, null));
		// A search that matches nothing leaves the table empty, so the string is empty.
		assertEquals("", contacts(home, R.string.txt_OutgoingRequests, "dan"));
	}
}
