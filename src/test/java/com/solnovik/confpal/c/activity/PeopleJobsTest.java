/*
 * Exercises slides, attendees, an attendee's page, groups, connection requests and keynote
 * speakers under Robolectric, starting from AppFlow.start or from a fresh sign-in through as. The
 * expandable lists are read through their adapter, so every row counts and not only those drawn,
 * and taps go through the same adapter positions. Screens the app starts are taken from the
 * application's shadow; started waits until one exists, because many actions go to the stub server
 * first. Server effects are checked with serverHas and local ones through Configuration.
 */
package com.solnovik.confpal.c.activity;

import static com.solnovik.confpal.c.activity.AppFlow.X;
import static com.solnovik.confpal.c.activity.AppFlow.serverHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.StubServer;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;


/** Presentations, attendees, an attendee's page and the keynote speakers, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	@After
	public void tearDown() {
		// A test may set the stub server offline; it is set back here so the next test can reach
		// it.
		StubServer.ensureStarted().offline = false;
		AppFlow.reset();
	}

	/** Signs in afresh (forgetting the user signed in before) and answers Home. */
	private static HomeActivity as(String email) throws Exception {
		// Resetting and removing the stored kUserId keep startSignedIn from finding the earlier
		// user.
		AppFlow.reset();
		RuntimeEnvironment.getApplication().getSharedPreferences("confpal", 0).edit().remove("kUserId").commit();
		// The password is the part of the address before the first dot, plus "2027", so "x.y@host"
		// signs in with "x2027".
		return AppFlow.startSignedIn(email, email.substring(0, email.indexOf('.')) + "2027");
	}

	/** The list's rows (last names or subjects), tapping the one named tap (if any). */
	private static String rows(Activity a, int listId, String tap) {
		ExpandableListView l = (ExpandableListView) a.findViewById(listId);
		// Groups and children are read from the adapter, so collapsed groups count too. Every
		// child is assumed to be a User or a Presentation; anything else fails the cast.
		ExpandableListAdapter ad = l.getExpandableListAdapter();
		String s = "";
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				Object o = ad.getChild(g, c);
				String name = o instanceof User ? ((User) o).getLastName() : ((Presentation) o).getSubject();
				// A null tap never equals a name, so nothing is tapped. For a match, the child's
				// packed position is turned into its flat list position before the click.
				if (name.equals(tap))
					l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				// Every name ends with ";", so a list without children gives "".
				s += name + ";";
			}
		return s;
	}

	/** Types into the screen's search field and taps its search button. */
	private static void search(Activity a, String text) {
		// The first EditText of the window, in depth-first order, is taken as the search field,
		// and the second child of its parent as its button.
		EditText field = field(a.getWindow().getDecorView());
		field.setText(text);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
	}

	private static EditText field(View v) {
		EditText e = v instanceof EditText ? (EditText) v : null;
		// The loop stops at the first EditText found; null is returned when the tree holds none.
		for (int i = 0; e == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			e = field(((ViewGroup) v).getChildAt(i));
		return e;
	}

	/** Taps the header's right button and then the item at that position of the popup it shows. */
	private static void headerPopup(Activity a, int item) {
		a.findViewById(R.id.headerRightButton).performClick();
		// The list is read from the application's latest popup window, so it must be the one the
		// header button just opened.
		ListView l = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup);
		l.performItemClick(null, item, item);
	}

	private static String header(Activity a) {
		return ((TextView) a.findViewById(R.id.headerRightButton)).getText().toString();
	}

	private static Intent started() throws Exception {
		// peekNextStartedActivity leaves the intent in the queue, so the wait doesn't use it up;
		// the next line then takes it.
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void chatOpened(int groupId) throws Exception {
		Intent chat = started();
		assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
		// The group id travels in the chat_group_id extra; 0 means the extra was absent.
		assertEquals(groupId, chat.getIntExtra(X + "chat_group_id", 0));
	}

	/** Home's entry, then the row of the attendees list with that last name: the person's page, once loaded. */
	private static AttendeeDetailActivity page(HomeActivity home, String lastName) throws Exception {
		// rows taps the row with that last name while it lists the attendees.
		rows(AppFlow.open(home, R.string.txt_Attendees), R.id.areas_list, lastName);
		AttendeeDetailActivity d = (AttendeeDetailActivity) AppFlow.next();
		// The photo URL is set once the page has its data, so a non-null URL marks the page as
		// loaded.
		AppFlow.waitFor(() -> ((NetworkImageView) d.findViewById(R.id.attendeeDetailIV)).getImageURL() != null);
		return d;
	}

	@Test
	public void slidesSortSearchAndDownloadOnTap() throws Exception {
		HomeActivity home = AppFlow.start();
		Activity all = AppFlow.open(home, R.string.txt_AllDownloadableSlides);
		// With no sort chosen, the subjects come in alphabetical order.
		assertEquals("Folding kinetics of small proteins;Microbial fuel cells in fjord sediment;"
				+ "Perovskite stability under heat;Thin films at scale;", rows(all, R.id.presentationList, null));
		// The popup's second item reorders the list so that a different subject comes first.
		headerPopup(all, 1);
		assertTrue(rows(all, R.id.presentationList, null).startsWith("Microbial fuel cells in fjord sediment;Folding"));
		// The search matches regardless of case and leaves one row, which is tapped.
		search(all, "thin");
		assertEquals("Thin films at scale;", rows(all, R.id.presentationList, "Thin films at scale"));
		Intent pdf = started();
		assertEquals("application/pdf", pdf.getType());
		// The tapped slides are handed on as a PDF, and then they are listed under My downloaded
		// slides.
		assertTrue(pdf.getData().getPath().endsWith("2-Thin_films_at_scale"));
		assertEquals("Thin films at scale;", rows(AppFlow.open(home, R.string.txt_MyDownloadedSlides), R.id.presentationList, null));
	}

	@Test
	public void attendeesIndexBarSearchTrackFilterAndBadgeList() throws Exception {
		Activity a = AppFlow.open(AppFlow.start(), R.string.txt_Attendees);
		// Attendees are listed by last name.
		assertEquals("Berg;Lind;Martin;Novak;Okafor;Ruiz;", rows(a, R.id.areas_list, null));
		// Entry 13 is "M", and the list then scrolls so that position 4 is the first visible one.
		touchIndex(a, 13);
		assertEquals(4, ((ListView) a.findViewById(R.id.areas_list)).getFirstVisiblePosition());
		touchIndex(a, 26);
		// Entry 26 is "Z", for which no attendee exists, so a toast says so.
		assertEquals("No attendee name start with Z", ShadowToast.getTextOfLatestToast());
		headerPopup(a, 2);
		// The popup's third item filters the list to one group, whose name the header button then
		// shows. The search below narrows the list within that filter.
		assertEquals("Energy", header(a));
		assertEquals("Lind;Okafor;Ruiz;", rows(a, R.id.areas_list, null));
		search(a, "okafor");
		assertEquals("Okafor;", rows(a, R.id.areas_list, null));
		// Home's badge entry lists only the attendees that carry that badge.
		Activity badge = AppFlow.open(AppFlow.start(), "Attendees: Speaker");
		assertEquals("Lind;Martin;Novak;Okafor;", rows(badge, R.id.areas_list, null));
	}

	/** Touches the index bar at that entry (0 "#", 1 "A" ... 26 "Z"). */
	private static void touchIndex(Activity a, int entry) {
		View bar = a.findViewById(R.id.indexerBar);
		// The bar is split into 27 equal slots, and the touch lands in the middle of the chosen
		// slot. With a bar 270 pixels high, entry 13 gives y = 270 * 13.5 / 27 = 135. The touch is
		// at x = 1.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * (entry + 0.5f) / 27, 0));
		// Idling runs the scroll or toast that the touch posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void groupJoinChatAndLeaveAfterSigningIn() throws Exception {
		// A guest opens the group's Home entry and sees three members.
		Activity guest = AppFlow.open(AppFlow.start(), "Energy researchers");
		assertEquals("Lind;Okafor;Ruiz;", rows(guest, R.id.areas_list, null));
		// As a guest, joining must be confirmed in a dialog, and it leads to the login screen.
		guest.findViewById(R.id.headerRightButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = (LoginActivity) AppFlow.follow(guest, LoginActivity.class);
		((EditText) login.findViewById(R.id.loginEmailET)).setText("chloe.martin@example.fr");
		((EditText) login.findViewById(R.id.loginPasswordET)).setText("chloe2027");
		// After signing in, the app returns to the same group list, whose header offers joining.
		login.findViewById(R.id.loginBtn).performClick();
		BaseActivity g = (BaseActivity) AppFlow.follow(login, AttendeeListActivity.class);
		assertEquals("Energy researchers", g.titleView.getText().toString());
		assertEquals("Join group", header(g));
		// Joining reaches the server and switches the header to Actions; the member list then
		// includes the new member.
		g.findViewById(R.id.headerRightButton).performClick();
		AppFlow.waitFor(() -> header(g).equals("Actions") && serverHas("group_member", "group_id", 1, "user_id", 3));
		assertEquals("Lind;Martin;Okafor;Ruiz;", rows(g, R.id.areas_list, null));
		// In the Actions popup, item 1 opens the group's chat and item 0 leaves the group, which
		// turns back both the header and the membership.
		headerPopup(g, 1);
		chatOpened(1);
		headerPopup(g, 0);
		AppFlow.waitFor(() -> header(g).equals("Join group") && !serverHas("group_member", "group_id", 1, "user_id", 3));
		assertEquals("Lind;Okafor;Ruiz;", rows(g, R.id.areas_list, null));
	}

	@Test
	public void favouriteBothWaysAndANoteReachTheServer() throws Exception {
		HomeActivity home = as("ada.lind@example.org");
		AttendeeDetailActivity d = page(home, "Okafor");
		// The first tap sets the server's interests value to 0, and the person drops out of My
		// favourite people, which then shows only its tip. The second tap sets the value to 1 and
		// brings the person back.
		d.findViewById(R.id.attendeeDetailIconFavorite).performClick();
		AppFlow.waitFor(() -> serverHas("interest", "user_id", 1, "object_id", 102, "interests", 0));
		Activity mine = AppFlow.open(home, R.string.txt_MyFavoritePeople);
		assertEquals("", rows(mine, R.id.areas_list, null));
		assertEquals("People you starred.", ((TextView) mine.findViewById(R.id.tipTV)).getText().toString());
		d.findViewById(R.id.attendeeDetailIconFavorite).performClick();
		AppFlow.waitFor(() -> serverHas("interest", "user_id", 1, "object_id", 102, "interests", 1));
		mine = AppFlow.open(home, R.string.txt_MyFavoritePeople);
		assertEquals("Okafor;", rows(mine, R.id.areas_list, null));
		// A search that matches no one is filtered only after the looper runs, which leaves the
		// list empty.
		search(mine, "zzz");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) mine.findViewById(R.id.areas_list)).getCount());

		// The note screen opens with the note already stored for this person. The edited body
		// reaches the server as type 1 for object 2.
		d.findViewById(R.id.attendeeDetailIconNote).performClick();
		Activity note = AppFlow.next();
		EditText body = (EditText) note.findViewById(R.id.noteBody);
		assertEquals("Ask Ben about the coater roll width.", body.getText().toString());
		body.setText("Roll width: 1.2 m");
		note.findViewById(R.id.headerRightButton).performClick();
		AppFlow.waitFor(() -> serverHas("note", "user_id", 1, "object_id", 2, "type", 1, "body", "Roll width: 1.2 m"));
	}

	/** Once the server answers a request sent, accepted or ignored, the lists and a reopened page show it. */
	@Test
	public void aCardRequestIsAcceptedAndAnotherIgnored() throws Exception {
		HomeActivity finn = sendCard("finn.berg@example.no", "Novak");
		// The request is kept locally for the recipient, user 5, and shows first under Outgoing
		// requests.
		AppFlow.waitFor(() -> Configuration.loadConnectionRequestToUser(5) != null);
		assertTrue(ExhibitorJobsTest.contacts(finn, R.string.txt_OutgoingRequests, null).startsWith("Eva Novak|"));
		// Accepting is awaited on both sides: the server request gets status 1, and a contact row
		// is made in each direction. The local store records the contact and drops the incoming
		// request.
		HomeActivity eva = answer("eva.novak@example.cz", "Berg", R.id.connRequestAcceptBtn);
		AppFlow.waitFor(() -> serverHas("conn_request", "from_user_id", 6, "to_user_id", 5, "personal_msg", "Let's connect", "status", 1)
				&& serverHas("contact", "user_id", 5, "contact_user_id", 6) && serverHas("contact", "user_id", 6, "contact_user_id", 5)
				&& Configuration.attendeeIsAContact(6, 5) && Configuration.loadConnectionRequestFromUser(6) == null);
		// Only the other sender's request is left in the list.
		assertEquals("Dan Ruiz|", ExhibitorJobsTest.contacts(eva, R.string.txt_IncomingRequests, null));
		rows(AppFlow.open(eva, R.string.txt_Attendees), R.id.areas_list, "Berg");
		// The accepted person's page no longer shows the contact actions.
		assertEquals(View.GONE, AppFlow.next().findViewById(R.id.contactActionLL).getVisibility());
		sendCard("ben.okafor@example.com", "Martin");
		// Ignoring sets status 2 and clears the local request, but the sender's page still offers
		// the contact icon.
		HomeActivity chloe = answer("chloe.martin@example.fr", "Okafor", R.id.connRequestIgnoreBtn);
		AppFlow.waitFor(() -> serverHas("conn_request", "from_user_id", 2, "to_user_id", 3, "status", 2)
				&& Configuration.loadConnectionRequestFromUser(2) == null);
		assertEquals(View.VISIBLE, page(chloe, "Okafor").findViewById(R.id.attendeeDetailIconContact).getVisibility());
	}

	/** The user sends a connection request with the card from the person's page; answers the user's Home. */
	private static HomeActivity sendCard(String from, String toLastName) throws Exception {
		HomeActivity home = as(from);
		// page waits for the person's page to load before the contact icon is tapped. The card
		// screen sends the card and finishes after the server answers.
		page(home, toLastName).findViewById(R.id.attendeeDetailIconContact).performClick();
		BizCardActivity card = (BizCardActivity) AppFlow.next();
		card.findViewById(R.id.bizCardSend).performClick();
		AppFlow.waitFor(card::isFinishing);
		return home;
	}

	/** The user opens the incoming request of that person and taps the button; answers the user's Home. */
	private static HomeActivity answer(String user, String fromLastName, int button) throws Exception {
		HomeActivity home = as(user);
		Activity list = AppFlow.open(home, R.string.txt_IncomingRequests);
		ViewGroup table = (ViewGroup) list.findViewById(R.id.contactListTL);
		// The incoming list fills after loading, so the test waits for its first row.
		AppFlow.waitFor(() -> table.getChildCount() > 0);
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView name = (TextView) table.getChildAt(i).findViewById(R.id.contactListTV);
			// Rows without a contactListTV are skipped, and every row whose name ends with the
			// last name is tapped.
			if (name != null && name.getText().toString().endsWith(fromLastName))
				table.getChildAt(i).performClick();
		}
		// The button is tapped on the request screen that the row opened.
		AppFlow.next().findViewById(button).performClick();
		return home;
	}

	/** The export asks for the contacts permission; refused, it writes nothing, granted, the contact. */
	@Test
	public void aContactsPageExportsSharesAndChats() throws Exception {
		AttendeeDetailActivity d = page(as("ada.lind@example.org"), "Okafor");
		ShadowContentResolver resolver = shadowOf(d.getContentResolver());
		for (boolean grant : new boolean[] { false, true }) {
			// The earlier request is kept so the wait below can tell, by identity, when a new
			// permission request has been made.
			PermissionsRequest before = shadowOf(d).getLastRequestedPermission();
			d.findViewById(R.id.attendeeDetailIconExportContact).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppFlow.waitFor(() -> shadowOf(d).getLastRequestedPermission() != before);
			// In neither pass is anything written before the permission is answered.
			assertEquals(0, resolver.getInsertStatements().size());
			assertEquals("[android.permission.WRITE_CONTACTS]", AppFlow.answerPermissions(d, grant));
		}
		// After the grant, the contact is written as six inserts.
		assertEquals(6, resolver.getInsertStatements().size());
		String rows = "";
		for (ShadowContentResolver.InsertStatement s : resolver.getInsertStatements())
			rows += s.getContentValues() + ";";
		// The values include the name, phone, address, organisation and job title, and
		// "data15=[B", which is the photo stored as a byte array in that column.
		for (String v : new String[] { "Ben", "Okafor", "+44 20 7946 0102", "ben.okafor@example.com", "Helio Materials Ltd",
				"Research Engineer", "data15=[B" })
			assertTrue(rows, rows.contains(v));
		d.findViewById(R.id.attendeeDetailIconTwitter).performClick();
		// The share goes through a chooser, and its text names the person and the conference.
		Intent share = started();
		assertEquals("Meeting Ben Okafor at Northern Science Days 2027",
				share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		d.findViewById(R.id.attendeeTwitterLL).performClick();
		// The row under the social icon opens the person's profile address.
		assertEquals("https://twitter.com/benokafor", started().getDataString());
		d.findViewById(R.id.attendeeDetailIconChat).performClick();
		// The chat icon opens chat group 3.
		chatOpened(3);
	}

	/** When the photo can't be fetched, the contact is exported without it. */
	@Test
	public void anExportWhosePhotoCantBeFetchedGoesWithoutIt() throws Exception {
		AttendeeDetailActivity d = page(as("ada.lind@example.org"), "Okafor");
		// The permission is granted up front, so the export goes straight on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
		// Offline, the photo can't be fetched, so five rows are written instead of six.
		StubServer.ensureStarted().offline = true;
		d.findViewById(R.id.attendeeDetailIconExportContact).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.waitFor(() -> shadowOf(d.getContentResolver()).getInsertStatements().size() == 5);
	}

	/** A person or a group the store doesn't hold opens with its title and nothing else. */
	@Test
	public void aPersonOrGroupNotStoredOpensEmpty() throws Exception {
		AppFlow.start();
		Attendee gone = Configuration.findAttendeeByUserId(2);
		// The store holds no attendee with this id, so the page has nothing to show beyond the
		// attendee passed in.
		gone.setUserId(99);
		BaseActivity page = AppFlow.build(AttendeeDetailActivity.class, new Intent().putExtra(X + "attendee", gone));
		// The title still comes from the passed attendee, with its suffix.
		assertEquals("Ben Okafor, MSc", page.titleView.getText().toString());
		// Group 6 without a member_group extra lists nobody.
		assertEquals("", rows(AppFlow.build(AttendeeListActivity.class, new Intent().putExtra(X + "group", 6)), R.id.areas_list, null));
	}

	/** Your own page offers no chat with yourself. */
	@Test
	public void ownPageOffersNoChat() throws Exception {
		AttendeeDetailActivity mine = page(as("ada.lind@example.org"), "Lind");
		// On the signed-in user's own page, the chat icon is hidden and no group action has id 12.
		assertEquals(View.GONE, mine.findViewById(R.id.attendeeDetailIconChat).getVisibility());
		for (Category item : mine.groupsAction)
			assertTrue(item.getId() != 12);
	}

	@Test
	public void keynoteSpeakersAndBadgedAttendees() throws Exception {
		Activity k = AppFlow.open(AppFlow.start(), R.string.title_home_keynote_speakers);
		// Keynote speakers are shown by full name, and tapping the second opens the page of user
		// 5.
		assertEquals("Ada Lind;Eva Novak;", names(k));
		((ViewGroup) k.findViewById(R.id.homeKeynoteSpeakersView)).getChildAt(1).performClick();
		assertEquals(5, ((Attendee) started().getSerializableExtra(X + "attendee")).getUserId());
		// Home's "Speaker" entry opens a screen titled with the badge, listing everyone who
		// carries it.
		Activity b = AppFlow.open(AppFlow.start(), "Speaker");
		assertEquals("Speaker", ((TextView) b.findViewById(R.id.headerTitle)).getText().toString());
		assertEquals("Ada Lind;Chloe Martin;Eva Novak;Ben Okafor;", names(b));
	}

	private static String names(Activity a) {
		// Joins the text of each child's homeKeynoteSpeakersTV, each followed by ";".
		ViewGroup t = (ViewGroup) a.findViewById(R.id.homeKeynoteSpeakersView);
		String s = "";
		for (int i = 0; i < t.getChildCount(); i++)
			s += ((TextView) t.getChildAt(i).findViewById(R.id.homeKeynoteSpeakersTV)).getText() + ";";
		return s;
	}
}
