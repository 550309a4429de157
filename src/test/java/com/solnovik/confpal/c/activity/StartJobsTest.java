/*
 * Starts the app at SplashActivity under Robolectric and follows it to the screen each start
 * should reach. These are the organisation-code step of a generic app, Home after the edition
 * loads, the no-network dialog, and the screens that notifications open. AppFlow's build, follow,
 * next and waitFor move between screens. StubServer's offline flag and ConfForApp.isGenericApp are
 * static state, so tearDown puts them back along with AppFlow.reset.
 */
package com.solnovik.confpal.c.activity;

import static com.solnovik.confpal.c.activity.AppFlow.build;
import static com.solnovik.confpal.c.activity.AppFlow.follow;
import static com.solnovik.confpal.c.activity.AppFlow.next;
import static com.solnovik.confpal.c.activity.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.solnovik.confpal.c.ConfForApp;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	@After
	public void tearDown() {
		// Static fields outlive a test within one JVM, so they are restored here whether or not
		// the test passed.
		ConfForApp.isGenericApp = false;
		StubServer.ensureStarted().offline = false;
		AppFlow.reset();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.headerTitle)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The splash started from a notification of that type (confId 1, the extras in pairs), followed to the screen until;
	 * with no server, through the no-network dialog's OK.
	 */
	private static Activity notice(String type, Class<? extends Activity> until, String... extras) throws Exception {
		// Every notice targets confId 1 and toUserId 1 by default. putExtra replaces an existing
		// key, so a later pair such as toUserId 6 overrides the default.
		Intent in = new Intent().putExtra("notificationType", type).putExtra("confId", "1").putExtra("toUserId", "1");
		// extras must come in key, value pairs, because the loop reads extras[i + 1] for every
		// even i.
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		Activity splash = build(SplashActivity.class, in);
		// Offline, the splash shows the no-network dialog first. It is waited for until it is
		// showing, and its OK is pressed before following on.
		if (StubServer.ensureStarted().offline) {
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		return follow(splash, until);
	}

	/** A generic app asks the organisation code, then the splash loads the edition into the store and opens Home. */
	@Test
	public void startLoadsTheEditionThenHome() throws Exception {
		ConfForApp.isGenericApp = true;
		// A generic app leads from the splash to the organisation-code screen before anything
		// else.
		Activity org = follow(build(SplashActivity.class, null), OrgCodeActivity.class);
		type(org, R.id.orgCodeET, "nsd27");
		org.findViewById(R.id.orgCodeBtn).performClick();
		// The code's button leads through loading to Home. Home's title is the loaded conference's
		// name, and the stored conference reports edition 1.
		Activity home = follow(org, HomeActivity.class);
		assertEquals("Northern Science Days 2027", title(home));
		assertEquals(1, Configuration.loadConference().getEdition());
	}

	/** With no server the splash shows the no-network dialog; its OK opens Home. */
	@Test
	public void noServerShowsTheNoNetworkDialogThenHome() throws Exception {
		StubServer.ensureStarted().offline = true;
		Activity splash = build(SplashActivity.class, null);
		// The dialog appears only after the request fails, so it is polled for.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getContext().getString(R.string.txt_TIPS_NO_NETWORK),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity home = follow(splash, HomeActivity.class);
		assertEquals(home.getString(R.string.app_name), title(home));
	}

	/** Notifications open the announcements, the sender's page (request, acceptance) or the chat. */
	@Test
	public void notificationsOpenTheirScreens() throws Exception {
		AppFlow.startSignedIn("ada.lind@example.org", "ada2027");
		Activity a = notice("announcement", AnnouncementActivity.class);
		assertEquals(2, ((ListView) a.findViewById(R.id.announcementList)).getCount());
		// A connection request opens the sender's page with the contact actions visible, so the
		// request can be answered there.
		a = notice("connRequest", AttendeeDetailActivity.class, "fromUserId", "3");
		assertEquals("Chloe Martin, PhD", title(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.contactActionLL).getVisibility());
		assertEquals("Dan Ruiz", title(notice("connAccept", AttendeeDetailActivity.class, "fromUserId", "4")));
		// A chat notice opens the chat, titled by its members.
		a = notice("chat", ChatMsgActivity.class, "fromUserId", "2", "chatGroupId", "3", "messageBody", "Hi");
		assertEquals("Ada Lind, Ben Okafor", title(a));
	}

	/** A notice with nothing new, nothing pending or no server to ask loads the edition and opens Home. */
	@Test
	public void aNoticeWithNothingToOpenStartsAsUsual() throws Exception {
		AppFlow.startSignedIn("finn.berg@example.no", "finn2027");
		notice("announcement", AnnouncementActivity.class);
		// The same announcement notice a second time goes Home, since there is nothing new to
		// open.
		notice("announcement", HomeActivity.class);
		notice("connRequest", HomeActivity.class, "toUserId", "6", "fromUserId", "3");
		// With the server offline, every notice type ends at Home once the dialog is accepted
		// inside notice.
		StubServer.ensureStarted().offline = true;
		notice("announcement", HomeActivity.class);
		notice("connRequest", HomeActivity.class, "toUserId", "6", "fromUserId", "3");
		notice("chat", HomeActivity.class, "fromUserId", "5", "chatGroupId", "2", "messageBody", "Hi");
	}

	/**
	 * A guest's favourite tap signs in first, then goes back to that page, where it works.
	 * A chat notice of a public group he is in, with no one-to-one chat, opens that group's chat.
	 */
	@Test
	public void guestSignsInWhereAnActionNeedsIt() throws Exception {
		Activity speakers = AppFlow.open(AppFlow.start(), R.string.title_home_keynote_speakers);
		((TableLayout) speakers.findViewById(R.id.homeKeynoteSpeakersView)).getChildAt(0).performClick();
		// The first keynote speaker row opens an attendee page. For a guest, the favourite tap
		// there opens the login screen.
		Activity page = (AttendeeDetailActivity) next();
		String name = title(page);
		page.findViewById(R.id.attendeeDetailIconFavorite).performClick();
		LoginActivity login = (LoginActivity) next();
		type(login, R.id.loginEmailET, "dan.ruiz@example.es");
		type(login, R.id.loginPasswordET, "dan2027");
		login.findViewById(R.id.loginBtn).performClick();
		// Sign-in finishes asynchronously, so the test waits until login is finishing before
		// taking the page it returns to.
		waitFor(login::isFinishing);
		page = (AttendeeDetailActivity) next();
		assertEquals(name, title(page));
		page.findViewById(R.id.attendeeDetailIconFavorite).performClick();
		// Only the tap made after signing in stores the favourite in the attendee row.
		assertEquals(1, Configuration.loadAttendeeByUserId(1, 4).getInterests());
		// A public group's chat is titled with the group name rather than its members.
		assertEquals("Energy researchers", title(notice("chat", ChatMsgActivity.class, "fromUserId", "2", "chatGroupId", "1", "messageBody", "Hi")));
	}
}
