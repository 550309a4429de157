/*
 * Robolectric tests of DataLoader and AsyncRunner's request path against the stub server's sample
 * conference. Each test starts from a freshly copied database. It fires a request whose success or
 * error callback stores its argument in answer, and await runs the main looper until that field is
 * set. Sync results are checked in the server's own tables with serverHas. tearDown cancels
 * pending requests and clears the static user, conference and database through AppFlow.reset.
 */
package com.solnovik.confpal.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.solnovik.confpal.c.activity.AppFlow;
import com.solnovik.confpal.c.activity.BaseActivity;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.SimpleMessage;
import com.solnovik.confpal.c.model.SimpleResult;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.AsyncRunner;
import com.solnovik.confpal.c.util.ConfpalException;
import com.solnovik.confpal.c.util.ConfpalListenerWithMethod;
import com.solnovik.confpal.c.util.ConfpalParameters;
import com.solnovik.confpal.stub.ConfServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;

/** DataLoader and the screens' request helpers against the stub server's sample conference. */
@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
	/**
	 * A field initialiser runs before any test method, so the server is up and confpal.server is
	 * set before Constants is read, as StubServer requires.
	 */
	private final ConfServer server = StubServer.ensureStarted();
	private Object answer;

	@Before
	public void setUp() {
		Configuration.closeDb();
		Configuration.copyDatabase(RuntimeEnvironment.getApplication(),
				Configuration.isDatabaseExist(RuntimeEnvironment.getApplication()));
	}

	@After
	public void tearDown() {
		AppFlow.reset();
	}

	private Object await(Runnable request) throws InterruptedException {
		// answer is cleared first so a value left by an earlier request cannot end the wait early;
		// a request that never calls back fails the test after 10 s.
		answer = null;
		request.run();
		assertTrue(StubServer.waitFor(() -> answer != null));
		return answer;
	}

	private Conference load(int userId) throws InterruptedException {
		BaseActivity.user = new User();
		BaseActivity.user.setId(userId);
		// Both callbacks store their argument, so a failed load also ends the wait and then fails
		// on the Conference cast.
		return (Conference) await(() -> DataLoader.sload(1, c -> answer = c, e -> answer = e));
	}

	/**
	 * Uses equals, so the value's type must match what the server stores; the user id is checked
	 * as 6L, not 6.
	 */
	private boolean serverHas(String table, String column, Object value) {
		for (Map<String, Object> row : server.table(table))
			if (value.equals(row.get(column)))
				return true;
		return false;
	}

	@Test
	public void loadFillsTheStoreWithTheUsersRows() throws Exception {
		Conference conference = load(1);
		assertEquals("Northern Science Days 2027", conference.getName());
		assertSame(conference, BaseActivity.conference);
		assertEquals("Solar materials", Configuration.findSessionById(2).getName());
		assertTrue(Configuration.findBoolConfigByKey("supportCheckIn"));
		assertNotNull(Configuration.findNoteByObjectIdTypeAndUserId(2, 1, 1));
	}

	@Test
	public void syncedFavouritesAndNotesComeBackWithALoad() throws Exception {
		load(6);
		// The note and the interest bit 2 are saved only locally, pushed to the server by the
		// syncs and then wiped from the local tables. The second load must bring them back from
		// the server.
		Configuration.saveFavoriteSession(6, 3, 2);
		Configuration.saveNote("Bring a laptop", 6, 3, 2);
		DataLoader.syncFavoriteSessions(6);
		DataLoader.syncNotes(6);
		assertTrue(StubServer.waitFor(() -> serverHas("note", "body", "Bring a laptop") && serverHas("interest", "user_id", 6L)));
		Configuration.clearTable("note");
		Configuration.clearTable("interest");
		load(6);
		assertEquals("Bring a laptop", Configuration.findNoteByObjectIdTypeAndUserId(3, 2, 6).getBody());
		assertEquals(2, Configuration.loadSessionById(3, 6).getInterests());
	}

	@Test
	public void joinAndLeaveChangeTheGroupsMembers() throws Exception {
		load(3);
		// A successful join or leave hands Boolean.TRUE to the callback, and the local membership
		// row follows each action.
		assertEquals(Boolean.TRUE, await(() -> DataLoader.groupMemeberAction("join", 3, 1, r -> answer = r, e -> answer = e)));
		assertNotNull(Configuration.findUserGroupMember(3, 1));
		assertEquals(Boolean.TRUE, await(() -> DataLoader.groupMemeberAction("leave", 3, 1, r -> answer = r, e -> answer = e)));
		assertNull(Configuration.findUserGroupMember(3, 1));
	}

	@Test
	public void aSentScorecardIsKept() throws Exception {
		Scorecard card = new Scorecard();
		card.setSurveyId(1);
		card.setUserId(6);
		card.setObjectId(2);
		card.setObjectType(1);
		DataLoader.saveScorecardAnswer(card, 1, 4, "Very useful");
		DataLoader.sendScorecards("test-device");
		// The wait needs both the comment in the server's answer table and the local scorecard row
		// marked sent = 1.
		assertTrue(StubServer.waitFor(() -> serverHas("scorecard_answer", "comment", "Very useful") && sent(card.getId())));
	}

	private static boolean sent(int scorecardId) {
		// Queries the local store directly; moveToFirst is true only when such a row exists.
		Cursor c = Configuration.db().rawQuery("SELECT id FROM scorecard WHERE sent = 1 AND id = ?", new String[] { "" + scorecardId });
		boolean sent = c.moveToFirst();
		c.close();
		return sent;
	}

	// the screens' callbacks
	public void completed(Object result) {
		answer = result;
	}

	public void failed(ConfpalException e) {
		answer = e;
	}

	private Object request(String url, Class<?> bean, String... params) throws Exception {
		ConfpalParameters p = new ConfpalParameters();
		// params come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			p.add(params[i], params[i + 1]);
		// The listener calls completed and failed by reflection, so both must stay public with
		// exactly these parameter types.
		ConfpalListenerWithMethod<?> listener = new ConfpalListenerWithMethod<Object>(this, 2, "message", bean, -1,
				getClass().getMethod("completed", Object.class), getClass().getMethod("failed", ConfpalException.class));
		return await(() -> AsyncRunner.request(2, url, p, "GET", listener));
	}

	@Test
	public void theListenerHandsOverTheNodeOrTheError() throws Exception {
		String url = Constants.URL_PREFIX_WSPOSTINFO + 1;
		// A SimpleMessage answer arrives as its text and a SimpleResult as the bean. A request
		// with no parameters reaches failed with the server's message.
		assertEquals("Attending \"Solar materials\" at Northern Science Days 2027",
				request(url, SimpleMessage.class, "media", Constants.MEDIA_TWITTER, "sessionid", "2"));
		SimpleResult result = (SimpleResult) request(Constants.URL_PREFIX_SEND_CONN_REQUEST_IGNORE + "1&fmuserid=6&touserid=1",
				SimpleResult.class);
		assertEquals("No pending request", result.getMessage());
		assertEquals("Nothing to share", ((ConfpalException) request(url, SimpleMessage.class)).getMessage());
	}

	@Test
	public void anUnreachableServerReachesTheFailedMethod() throws Exception {
		// Binding port 0 and closing the socket at once yields a port nothing listens on, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertTrue(request("http://127.0.0.1:" + socket.getLocalPort() + "/load?edition=1", SimpleMessage.class)
				instanceof ConfpalException);
	}
}
