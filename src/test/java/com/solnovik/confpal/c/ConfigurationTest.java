/*
 * Robolectric tests of Configuration's queries on a freshly copied database. setUp closes any open
 * database and copies it again. It then stores four users with attendee rows, four sessions over
 * two days, two tracks and one talk. Each test adds its own rows and checks grouping, filtering,
 * ordering and interest bits as seen by user 5. tearDown closes the database.
 */
package com.solnovik.confpal.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Contact;
import com.solnovik.confpal.c.model.Exhibitor;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.StringUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Configuration on a real database: user 5 is the signed-in user throughout. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * org.json accepts unquoted keys and single-quoted strings, which keeps the fixtures short.
	 */
	private static void rows(String table, String json) throws Exception {
		Configuration.storeRows(table, new JSONArray(json));
	}

	@Before
	public void setUp() throws Exception {
		Configuration.closeDb();
		Configuration.copyDatabase(RuntimeEnvironment.getApplication(), Configuration.isDatabaseExist(RuntimeEnvironment.getApplication()));
		// User 2's last name is lowercase and user 4's starts with a digit, to exercise case-blind
		// letter grouping and the "#" group.
		rows("user", "[{id:1,first_name:'Ann',last_name:'Zeta'},{id:2,first_name:'Cy',last_name:'adams',organization:'Acme'},"
				+ "{id:3,first_name:'Bob',last_name:'Adams'},{id:4,first_name:'Di',last_name:'4th'}]");
		rows("attendee", "[{id:11,user_id:1},{id:12,user_id:2},{id:13,user_id:3},{id:14,user_id:4}]");
		// Sessions 10 and 11 share the 540-600 slot on different tracks, 12 follows at 600-660 and
		// 13 falls on the next day. Only 10 has category 7, and 12 mentions the keynote only in
		// its description.
		rows("session", "[{id:10,name:'Keynote',date_str:'2024-05-01',start_time:540,end_time:600,track_id:1,category_id:7},"
				+ "{id:11,name:'Lab',date_str:'2024-05-01',start_time:540,end_time:600,track_id:2},"
				+ "{id:12,name:'Talk',description:'after the keynote',date_str:'2024-05-01',start_time:600,end_time:660,track_id:1},"
				+ "{id:13,name:'Other day',date_str:'2024-05-02',start_time:540,end_time:600,track_id:1}]");
		rows("track", "[{id:1,name:'Main'},{id:2,name:'Labs'}]");
		// Makes user 2, Cy, a speaker of session 10 on track 1; the track filter below relies on
		// this.
		rows("talk", "[{id:1,user_id:2,session_id:10}]");
	}

	@After
	public void tearDown() {
		Configuration.closeDb();
	}

	private static List<String> names(List<? extends User> people) {
		List<String> out = new ArrayList<String>();
		for (User u : people)
			out.add(u.getFirstName());
		return out;
	}

	@Test
	public void interestBitsAreSetAndClearedAlone() {
		// Interests are bit flags per user and session: adding 2 and then 4 gives 6, and removing
		// 2 leaves 4.
		Configuration.saveFavoriteSession(5, 10, 2);
		Configuration.saveFavoriteSession(5, 10, 4);
		assertEquals(6, Configuration.loadSessionById(10, 5).getInterests());
		Configuration.removeFavoriteSession(5, 10, 2);
		assertEquals(4, Configuration.loadSessionById(10, 5).getInterests());
		assertEquals(0, Configuration.loadScheduledSessionsForUser(5, null).size());
		assertEquals(1, Configuration.loadSessionsForUser(5).size());
		assertEquals(0, Configuration.loadSessionById(10, 6).getInterests());
	}

	@Test
	public void noteIsFoundByObjectTypeAndUserAndListedByTheListsType() {
		Configuration.saveNote("first", 5, 2, 1);
		// The second note for the same object, type and user replaces the first, because only
		// "person" is found and listed.
		Configuration.saveNote("person", 5, 2, 1);
		Configuration.saveNote("session", 5, 10, 2);
		assertEquals("person", Configuration.findNoteByObjectIdTypeAndUserId(2, 1, 5).getBody());
		assertNull(Configuration.findNoteByObjectIdTypeAndUserId(2, 2, 5));
		assertNull(Configuration.findNoteByObjectIdTypeAndUserId(2, 1, 6));
		// loadNotes takes its own list code and not the note type: list 2 returns the type-1 note
		// and list 1 returns the type-2 one.
		List<Note> people = Configuration.loadNotes(2, 5);
		assertEquals(1, people.size());
		assertEquals("person", people.get(0).getBody());
		assertEquals(10, Configuration.loadNotes(1, 5).get(0).getObjectId());
	}

	@Test
	public void attendeesAreGroupedAtoZAndFiltered() {
		// Attendees are keyed by the upper-cased first letter of the last name, so "Adams" and
		// "adams" both go under A, and "4th" goes under "#".
		Map<String, List<Attendee>> all = Configuration.loadAttendeesStartWith(5, 0, "", null);
		assertEquals("[Bob, Cy]", names(all.get("A")).toString());
		assertEquals("[Ann]", names(all.get("Z")).toString());
		assertEquals(12, all.get("A").get(1).getId());
		assertEquals(2, all.get("A").get(1).getUserId());
		assertEquals(1, all.get("#").size());
		// The search text "acm" matches Cy's organization "Acme".
		assertEquals("[Cy]", names(Configuration.loadAttendeesStartWith(5, 0, "", "acm").get("A")).toString());
		// The extra condition is added as raw SQL using the alias tr; only Cy speaks, and only in
		// track 1, so the track 2 query gives an empty map.
		Map<String, List<Attendee>> inTrack = Configuration.loadAttendeesStartWith(5, 1, String.format(" AND tr.id=%d ", 1), null);
		assertEquals(1, inTrack.size());
		assertEquals("[Cy]", names(inTrack.get("A")).toString());
		assertEquals(0, Configuration.loadAttendeesStartWith(5, 1, " AND tr.id=2 ", null).size());
		Configuration.saveFavoritePeople(5, 11, 1);
		Map<String, List<Attendee>> favourites = Configuration.loadAttendeesStartWith(5, 2, "", null);
		assertEquals(1, favourites.size());
		assertEquals(1, favourites.get("Z").get(0).getInterests());
	}

	@Test
	public void contactsAreGroupedAtoZ() throws Exception {
		// The favourite set on attendee 13 appears on the contact for user 3, whose getId is that
		// user id, 3, and not the contact row's id, 2; user 6's contact is left out.
		rows("contact", "[{id:1,user_id:5,contact_user_id:1},{id:2,user_id:5,contact_user_id:3},{id:3,user_id:6,contact_user_id:2}]");
		Configuration.saveFavoritePeople(5, 13, 1);
		Map<String, List<Contact>> contacts = Configuration.loadContactsStartWith(5);
		assertEquals(2, contacts.size());
		Contact bob = contacts.get("A").get(0);
		assertEquals(3, bob.getId());
		assertEquals(1, bob.getInterests());
		assertEquals("[Ann]", names(contacts.get("Z")).toString());
	}

	@Test
	public void sessionsOfADayAreGroupedByTimePeriod() throws Exception {
		rows("time_period", "[{id:1,date_str:'2024-05-01',start_time:540,end_time:600},{id:2,date_str:'2024-05-01',start_time:600,end_time:660}]");
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01");
		int first = StringUtil.getTimeKey(540, 600);
		// Track 1 keeps Lab out of the first slot, and session 13 on the next day never appears;
		// the maps are keyed by getTimeKey of each session's start and end.
		Map<Integer, List<Session>> track = Configuration.loadSessionsByDate(day, 1, null, 5);
		assertEquals(10, track.get(first).get(0).getId());
		assertEquals(1, track.get(first).size());
		assertEquals(12, track.get(StringUtil.getTimeKey(600, 660)).get(0).getId());
		// Track -1 returns every track, so Keynote and Lab share the first slot.
		assertEquals(2, Configuration.loadSessionsByDate(day, -1, null, 5).get(first).size());
		Map<Integer, List<Session>> category = Configuration.loadSessionsByDateCategoryId(day, 7, null, 5);
		assertEquals(1, category.size());
		assertEquals(10, category.get(first).get(0).getId());
		assertEquals(1, Configuration.loadTimePeriodsForDateCategoryId(day, 7).size());
		assertEquals(2, Configuration.loadTimePeriodsForDate(day, 0).size());
	}

	@Test
	public void keywordSearchInTrackAndCategory() {
		// "keynote" finds Keynote by name and Talk by description, whatever the case; mode 2
		// returns neither here, and category 7 keeps only Keynote.
		assertEquals(2, Configuration.searchSessionsByKeyword("keynote", 5, 0).size());
		assertEquals(2, Configuration.searchSessionsByKeyword("KEYNOTE", 5, 1).size());
		assertEquals(0, Configuration.searchSessionsByKeyword("keynote", 5, 2).size());
		assertEquals(1, Configuration.searchSessionsByKeywordInCategory("keynote", 5, 7).size());
	}

	@Test
	public void exhibitorsSortAndFeatured() throws Exception {
		// The expected name order alpha, Beta, Gamma shows that the name sort ignores case; Beta
		// is the only featured exhibitor.
		rows("exhibitor", "[{id:1,name:'Beta',booth_num:'2',featured:1},{id:2,name:'alpha',booth_num:'9'},{id:3,name:'Gamma',booth_num:'1'}]");
		List<String> order = new ArrayList<String>();
		for (Exhibitor e : Configuration.loadExhibitorsForUser(5, 0, 0, "booth_num", ""))
			order.add(e.getName());
		for (Exhibitor e : Configuration.loadExhibitorsForUser(5, 0, 0, "name", ""))
			order.add(e.getName());
		assertEquals("[Gamma, Beta, alpha, alpha, Beta, Gamma]", order.toString());
		assertEquals(1, Configuration.loadFeaturedExhibitorsForUser(5).size());
		assertEquals("Gamma", Configuration.loadExhibitorsForUser(5, 0, 0, "name", "gam").get(0).getName());
		Configuration.saveFavoriteExhibitor(5, 2, 1);
		assertEquals("alpha", Configuration.loadExhibitorsForUser(5, 2, 0, "name", "").get(0).getName());
		assertEquals(1, Configuration.loadExhibitorsForUser(5, 2, 0, "name", "").size());
	}

	@Test
	public void configValuesOfEachKind() throws Exception {
		// "TRUE" and "1" read as true, and a missing key reads as false. " 12" reads as 12, while
		// "true" and a missing key read as 0. A missing string comes back as null.
		rows("config", "[{key:'a',value:'TRUE'},{key:'b',value:'1'},{key:'c',value:'false'},{key:'n',value:' 12'},"
				+ "{key:'t',value:'true'},{key:'s',value:'Hello'}]");
		assertTrue(Configuration.findBoolConfigByKey("a"));
		assertTrue(Configuration.findBoolConfigByKey("b"));
		assertFalse(Configuration.findBoolConfigByKey("c"));
		assertFalse(Configuration.findBoolConfigByKey("none"));
		assertEquals(12, Configuration.findIntConfigByKey("n"));
		assertEquals(0, Configuration.findIntConfigByKey("t"));
		assertEquals(0, Configuration.findIntConfigByKey("none"));
		assertEquals("Hello", Configuration.findStringConfigByKey("s"));
		assertNull(Configuration.findStringConfigByKey("none"));
		// Like StringUtil.convertToAndroidColor, getUIColor replaces the alpha byte, so 0x77
		// becomes 0xFF.
		assertEquals(0xFF123456, Configuration.getUIColor(0x77123456));
	}

	@Test
	public void downloadPermissionFollowsSessionInterests() throws Exception {
		// Attachment list 3 needs permission 2, which mask 4 lacks and mask 6 has. List 4 needs 0,
		// so mask 0 passes. List 5 has no row and is refused.
		rows("attachment", "[{id:1,attachmentlist_id:3,permission:2},{id:2,attachmentlist_id:4,permission:0}]");
		assertFalse(Configuration.hasDownloadPermission(3, 4));
		assertTrue(Configuration.hasDownloadPermission(3, 6));
		assertTrue(Configuration.hasDownloadPermission(4, 0));
		assertFalse(Configuration.hasDownloadPermission(5, 7));
	}
}
