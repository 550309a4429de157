/*
 * Checks the announcement, chat list, chat, question board and meeting screens against the server
 * from StubServer, with user 1's data loaded before each test. open builds a screen with one
 * optional extra. send types a message, taps send and waits until both the server row and the
 * screen's list row appear. has scans a server table by body.
 */
package com.solnovik.confpal.c.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.StubServer;
import com.solnovik.confpal.c.util.TimeUtil;
import com.solnovik.confpal.stub.ConfServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Announcements, chats, questions and meetings against the stub server; user 1 (Ada Lind) is signed in. */
@RunWith(RobolectricTestRunner.class)
public class ChatQuestionMeetingTest {
	/**
	 * Prefix of every intent extra key these screens read.
	 */
	private static final String X = "com.solnovik.confpal.c.activity.";
	private static final ConfServer server = StubServer.ensureStarted();

	@Before
	public void setUp() throws Exception {
		AppFlow.load(1);
	}

	@After
	public void tearDown() {
		AppFlow.reset();
	}

	/**
	 * An Integer is put as an int extra and any other non-null value as a Serializable. A null
	 * value adds no extra, so the key may be null then.
	 */
	private static <A extends Activity> A open(Class<A> screen, String key, Object value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (value instanceof Integer)
			intent.putExtra(X + key, (Integer) value);
		else if (value != null)
			intent.putExtra(X + key, (java.io.Serializable) value);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ListAdapter list(Activity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter();
	}

	/** Types the text, sends it, and waits until the server's table has it and the screen's last row ends with row. */
	private static void send(Activity a, String table, String text, String row) throws Exception {
		((EditText) a.findViewById(R.id.messageBody)).setText(text);
		a.findViewById(R.id.messageSend).performClick();
		ListAdapter rows = list(a, R.id.messageList);
		// Both halves are needed: the server row shows the send arrived, and the list's last row
		// shows the screen redrew with it.
		assertTrue(StubServer.waitFor(() -> has(table, text) && rows.getCount() > 0
				&& rows.getItem(rows.getCount() - 1).toString().endsWith(row)));
	}

	private static boolean has(String table, String body) {
		for (Map<String, Object> r : server.table(table))
			if (body.equals(r.get("body")))
				return true;
		return false;
	}

	@Test
	public void announcementsNewestFirst() {
		Activity a = open(AnnouncementActivity.class, "noticeId", 101);
		// Rows are expected newest first, each starting with its title and a line break.
		assertTrue(list(a, R.id.announcementList).getItem(0).toString().startsWith("Room change\n"));
		assertTrue(list(a, R.id.announcementList).getItem(1).toString().startsWith("Welcome\n"));
		// After the screen has opened, no announcement is counted as new any more.
		assertEquals(0, Configuration.loadNewAnnouncements().size());
	}

	@Test
	public void chatListShowsTheGroupAndOpensItsChat() throws Exception {
		Activity a = open(ChatListActivity.class, null, null);
		ListView list = (ListView) a.findViewById(R.id.chatList);
		// The adapter is set only after the groups load, so the rows are read only once it exists.
		assertTrue(StubServer.waitFor(() -> list.getAdapter() != null));
		assertEquals("Ada Lind, Ben Okafor", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen gets the group id and its sync time as extras;
		// aChatMessageIsSentAndShown passes the same two by hand.
		assertEquals(3, chat.getIntExtra(X + "chat_group_id", 0));
		assertEquals(1796284800000L, chat.getLongExtra(X + "sync_time", 0));
	}

	@Test
	public void aChatMessageIsSentAndShown() throws Exception {
		Intent intent = new Intent().putExtra(X + "chat_group_id", 3).putExtra(X + "sync_time", 1796284800000L);
		Activity a = Robolectric.buildActivity(ChatMsgActivity.class, intent).setup().get();
		// Chat rows prefix the body with the sender's name and a colon.
		send(a, "chat_msg", "Lunch at noon?", "Ada Lind: Lunch at noon?");
	}

	@Test
	public void aQuestionIsAskedAndShown() throws Exception {
		Activity a = open(QuestionBoardActivity.class, "program", Configuration.findSessionById(2));
		send(a, "question", "Will the slides be shared?", "Will the slides be shared?");
	}

	@Test
	public void anEmptyQuestionIsRefused() throws Exception {
		Activity a = open(QuestionBoardActivity.class, "program", Configuration.findSessionById(2));
		int asked = server.table("question").size();
		((EditText) a.findViewById(R.id.messageBody)).setText("  ");
		a.findViewById(R.id.messageSend).performClick();
		assertEquals("Please write a message first.", ShadowToast.getTextOfLatestToast());
		// A short pause lets any background send reach the server before the row count is
		// compared.
		Thread.sleep(200);
		assertEquals(asked, server.table("question").size());
	}

	@Test
	public void aMeetingRequestIsSentAndListed() throws Exception {
		Activity a = open(MyMeetingActivity.class, "exhibitor", Configuration.findExhibitorById(1));
		// The meeting row reads exhibitor name, the readable date in brackets, a line break and
		// the body. today() applies TimeUtil.getReadableDate to the current time to match it.
		send(a, "meeting", "Demo on Tuesday?", "Helio Materials Ltd (" + today() + ")\nDemo on Tuesday?");
		// Opened with no exhibitor, the screen lists the user's own meetings, which must now
		// include the new one.
		ListAdapter mine = list(open(MyMeetingActivity.class, null, null), R.id.messageList);
		assertTrue(StubServer.waitFor(() -> mine.getCount() > 0
				&& mine.getItem(mine.getCount() - 1).toString().endsWith("\nDemo on Tuesday?")));
	}

	private static String today() {
		return TimeUtil.getReadableDate(System.currentTimeMillis());
	}
}
