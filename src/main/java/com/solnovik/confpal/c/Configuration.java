/*
 * Provides one static facade over a single SQLite database. Server JSON rows go in through
 * storeRows. Screens read data back through list, which runs a query, turns each cursor row into a
 * JSON object in rows, and turns each object into a bean in beans. The static context and db
 * handle are shared by every method. context must be set through isDatabaseExist or copyDatabase
 * before the first db() call, because db() uses it to find the file. Per-user flags live as a
 * bitmask in the interest table, read through LEFT JOIN and COALESCE, so an object with no
 * interest row reads as 0.
 */
package com.solnovik.confpal.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solnovik.confpal.c.activity.BaseActivity;
import com.solnovik.confpal.c.activity.ProgramActivity;
import com.solnovik.confpal.c.model.Announcement;
import com.solnovik.confpal.c.model.Attachment;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.CategoryType;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.ConnRequest;
import com.solnovik.confpal.c.model.Contact;
import com.solnovik.confpal.c.model.Exhibitor;
import com.solnovik.confpal.c.model.Group;
import com.solnovik.confpal.c.model.Location;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.Product;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.Survey;
import com.solnovik.confpal.c.model.Talk;
import com.solnovik.confpal.c.model.TimePeriod;
import com.solnovik.confpal.c.model.Track;
import com.solnovik.confpal.c.model.TrackType;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.ConfpalListenerWithMethod;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * The app's local store: all static and synchronous, on the platform's SQLite (file "confpal.db").
 * The application context comes from isDatabaseExist/copyDatabase; the database opens on first use
 * and is created from res/raw/schema.sql when it has no tables yet.
 * Interest object types: 1 person (attendee id), 2 session, 3 exhibitor; bits 1 favourite,
 * 2 schedule, 4 check-in.
 */
public class Configuration {
	/**
	 * The same file name is used by the existence check and by db(), so both always look at one
	 * file.
	 */
	public static final String DB_NAME = "confpal.db";

	/**
	 * Keeps the application context rather than an activity, so this static field never holds a
	 * screen alive; db() reads it without a null check.
	 */
	private static Context context;
	/**
	 * Shared handle guarded by the synchronized db() and closeDb(); it is reopened lazily whenever
	 * it is null or has been closed.
	 */
	private static SQLiteDatabase db;

	/**
	 * The first ? is the viewer whose interests are joined. a.* follows u.*, so for same-named
	 * columns such as id the attendee's value wins in the bean. DISTINCT collapses the duplicate
	 * rows that TRACK_JOINS produces for attendees with several talks.
	 */
	private static final String ATTENDEE_SQL = "SELECT DISTINCT u.*, a.*, COALESCE(i.interests, 0) AS interests"
			+ " FROM attendee a JOIN user u ON u.id = a.user_id"
			+ " LEFT JOIN interest i ON i.user_id = ? AND i.object_type = 1 AND i.object_id = a.id ";
	/**
	 * Lets extraQuery filter on tr columns. An attendee with three talks yields three identical
	 * selected rows, which ATTENDEE_SQL's DISTINCT reduces to one.
	 */
	private static final String TRACK_JOINS = " LEFT JOIN talk t ON t.user_id = a.user_id"
			+ " LEFT JOIN session s ON s.id = t.session_id LEFT JOIN track tr ON tr.id = s.track_id ";
	/**
	 * NOCASE sorts "de Vries" among the D names instead of after all the capitalised ones.
	 */
	private static final String PEOPLE_ORDER = " ORDER BY last_name COLLATE NOCASE, first_name COLLATE NOCASE";
	/**
	 * Ends in WHERE 1=1 so every caller can append " AND ..." without checking whether a condition
	 * came first; the first ? is the viewer's user id.
	 */
	private static final String SESSION_SQL = "SELECT s.*, l.name AS loc_name, COALESCE(i.interests, 0) AS interests"
			+ " FROM session s LEFT JOIN location l ON l.id = s.location_id"
			+ " LEFT JOIN interest i ON i.user_id = ? AND i.object_type = 2 AND i.object_id = s.id WHERE 1=1 ";
	/**
	 * sessionsByTime relies on this order: within one start/end pair, sessions stay sorted by
	 * name.
	 */
	private static final String SESSION_ORDER = " ORDER BY s.date_str, s.start_time, s.end_time, s.name";
	private static final String EXHIBITOR_SQL = "SELECT e.*, COALESCE(i.interests, 0) AS interests FROM exhibitor e"
			+ " LEFT JOIN interest i ON i.user_id = ? AND i.object_type = 3 AND i.object_id = e.id WHERE 1=1 ";
	private static final String PRESENTATION_SQL = "SELECT p.*, s.name AS session_name FROM presentation p"
			+ " LEFT JOIN session s ON s.id = p.session_id WHERE 1=1 ";
	/**
	 * id is aliased to survey_id so toBean fills the bean's survey id; the first ? is the survey
	 * kind.
	 */
	private static final String SURVEY_SQL = "SELECT id AS survey_id, description FROM survey WHERE kind = ? ";

	// ====================== database life ======================

	/** The application context kept from isDatabaseExist/copyDatabase. */
	public static Context getContext() {
		return context;
	}

	/** True when the database file is on disk. Keeps the application context. */
	public static boolean isDatabaseExist(Context ctx) {
		// The context is stored before the check, so callers that only want the context set can
		// ignore the result.
		context = ctx.getApplicationContext();
		// Only the file's presence is tested, not whether its tables exist.
		return context.getDatabasePath(DB_NAME).exists();
	}

	/** Creates the database from the shipped schema when there was none. */
	public static void copyDatabase(Context ctx, boolean dbExisted) {
		context = ctx.getApplicationContext();
		// Opening once here creates the file and runs the schema; an existing database stays
		// closed until its first use.
		if (!dbExisted)
			db();
	}

	public static synchronized void closeDb() {
		if (db != null)
			db.close();
		// Cleared even when already null, so the next db() call reopens, and the version check
		// then skips the schema.
		db = null;
	}

	/** The open database; opened (and created from R.raw.schema when new) on first use. */
	public static synchronized SQLiteDatabase db() {
		// Also reopens a handle that was closed without closeDb, for example one closed by SQLite
		// itself.
		if (db == null || !db.isOpen()) {
			File file = context.getDatabasePath(DB_NAME);
			// openOrCreateDatabase cannot create a missing databases directory, so it is made
			// first.
			file.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			// SQLite's user_version is 0 on a newly created file, so the schema runs exactly once
			// per file.
			if (db.getVersion() == 0) {
				InputStream in = context.getResources().openRawResource(R.raw.schema);
				// Each chunk between semicolons is run as one statement; the blank chunk after the
				// last semicolon is skipped below.
				Scanner sc = new Scanner(in, "UTF-8").useDelimiter(";");
				db.beginTransaction();
				try {
					while (sc.hasNext()) {
						String stmt = sc.next().trim();
						if (stmt.length() > 0)
							db.execSQL(stmt);
					}
					// The version is set inside the same transaction, so a script that fails rolls
					// back both the tables and the version, and the next open runs it again.
					db.setVersion(1);
					db.setTransactionSuccessful();
				} finally {
					// Without setTransactionSuccessful this rolls everything back.
					db.endTransaction();
					sc.close();
				}
			}
		}
		return db;
	}

	// ====================== rows from the server ======================

	/** Replace-inserts each object of rows into table; keys that are not columns are ignored. */
	public static void storeRows(String table, JSONArray rows) {
		Set<String> columns = new HashSet<String>();
		Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			columns.add(c.getString(c.getColumnIndex("name")));
		c.close();
		// All rows share one transaction: a single commit, and nothing is stored if an exception
		// escapes part-way.
		db().beginTransaction();
		try {
			for (int r = 0; r < rows.length(); r++) {
				// Entries that are not objects, such as nulls or numbers in the array, give null
				// and are skipped.
				JSONObject row = rows.optJSONObject(r);
				if (row == null)
					continue;
				ContentValues cv = new ContentValues();
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					if (!columns.contains(key))
						continue;
					Object v = row.opt(key);
					// A JSON null becomes SQL NULL instead of the text "null".
					if (v == null || v == JSONObject.NULL)
						cv.putNull(key);
					else if (v instanceof Integer || v instanceof Long)
						cv.put(key, ((Number) v).longValue());
					else if (v instanceof Number)
						cv.put(key, ((Number) v).doubleValue());
					else
						cv.put(key, v.toString());
				}
				// A row with no known column is skipped. REPLACE deletes a conflicting row and
				// inserts the new one, so columns absent from the JSON take their defaults rather
				// than keeping old values.
				if (cv.size() > 0)
					db().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	public static void clearTable(String table) {
		// Removes every row but keeps the table and its schema.
		db().delete(table, null, null);
	}


	// ====================== config ======================

	/** True for "true" or "1" (any case); false when absent. */
	public static boolean findBoolConfigByKey(String key) {
		String v = findStringConfigByKey(key);
		// Trimmed before comparing, so " TRUE " and "1" give true; "yes" and "2" give false.
		return v != null && (v.trim().equalsIgnoreCase("true") || v.trim().equals("1"));
	}

	/** The number stored under key; 0 when absent or not a number. */
	public static int findIntConfigByKey(String key) {
		try {
			// An absent key gives null, and the NullPointerException is caught like a parse error.
			// For example, " 42" gives 42, while "4.5" and absent keys give 0.
			return Integer.parseInt(findStringConfigByKey(key).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The text stored under key, or null. */
	public static String findStringConfigByKey(String key) {
		return string("SELECT value FROM config WHERE key = ?", key);
	}

	/** 0xRRGGBB from the server as an opaque Android colour. */
	public static int getUIColor(int configColor) {
		return StringUtil.convertToAndroidColor(configColor);
	}

	// ====================== logging ======================

	public static void logAction(String action, String objectId, String objectName, String deviceInfo) {
		// time is milliseconds since the epoch.
		db().execSQL("INSERT INTO action_log (action, object_id, object_name, device_info, time) VALUES (?, ?, ?, ?, ?)",
				new Object[] { action, objectId, objectName, deviceInfo, System.currentTimeMillis() });
	}

	public static void logAction(String action, String objectId, String deviceInfo) {
		logAction(action, objectId, null, deviceInfo);
	}

	// ====================== conference ======================

	/** The stored conference, or null. */
	public static Conference loadConference() {
		// LIMIT 1 takes one row and no ordering is applied, so only a single stored conference is
		// expected.
		return first(list(Conference.class, "SELECT * FROM conference LIMIT 1"));
	}

	// ====================== people ======================

	public static User findUserById(int userId) {
		return first(list(User.class, "SELECT * FROM user WHERE id = ?", userId));
	}

	/** Attendees of the query, interests of userId filled in; args follow userId in the query's order. */
	private static List<Attendee> attendees(int userId, String joinsAndWhere, String search, Object... args) {
		// Argument order must follow placeholder order: the viewer id for ATTENDEE_SQL, then
		// joinsAndWhere's arguments, then the three search patterns. For example,
		// loadAttendeesInGroup(7, 3, "an") binds 7, 3, "%an%", "%an%", "%an%".
		List<Object> all = new ArrayList<Object>();
		all.add(userId);
		all.addAll(Arrays.asList(args));
		String sql = ATTENDEE_SQL + joinsAndWhere;
		// The search is appended with AND, so joinsAndWhere must already contain a WHERE clause.
		if (StringUtil.isNotEmpty(search)) {
			sql += " AND (u.first_name LIKE ? OR u.last_name LIKE ? OR u.organization LIKE ?)";
			String like = "%" + search.trim() + "%";
			all.addAll(Arrays.asList(like, like, like));
		}
		return list(Attendee.class, sql + PEOPLE_ORDER, all.toArray());
	}

	/** Groups people by the upper-cased first letter of the last name ("#" when not A-Z), keeping their order. */
	private static <T extends User> Map<String, List<T>> byLetter(List<T> people) {
		// A HashMap gives the letters no set order; only the people inside each letter keep the
		// query's name order.
		Map<String, List<T>> map = new HashMap<String, List<T>>();
		for (T p : people) {
			String name = p.getLastName() == null ? "" : p.getLastName().trim().toUpperCase(Locale.US);
			// For example, " van Dijk" becomes "VAN DIJK" and goes under "V", while a null, empty,
			// or "Ølsen" last name goes under "#".
			String key = name.length() > 0 && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z' ? name.substring(0, 1) : "#";
			if (!map.containsKey(key))
				map.put(key, new ArrayList<T>());
			map.get(key).add(p);
		}
		return map;
	}

	public static Attendee loadAttendeeByUserId(int userId, int viewerUserId) {
		// userId fills the WHERE placeholder and viewerUserId fills the interest join; with no
		// search, nothing else is bound.
		return first(attendees(viewerUserId, " WHERE a.user_id = ?", null, userId));
	}

	public static Attendee findAttendeeByUserId(int userId) {
		// With viewer 0, interests are read from rows stored for user id 0.
		return loadAttendeeByUserId(userId, 0);
	}

	/**
	 * All attendees A-Z (groupCategory 2: the user's favourites). extraQuery is appended as given;
	 * the track of each attendee's talks is joined as "tr".
	 */
	public static Map<String, List<Attendee>> loadAttendeesStartWith(int userId, int groupCategory, String extraQuery,
			String search) {
		// When i.interests is NULL because there is no interest row, "& 1" yields NULL and the
		// attendee is dropped, so only real favourites remain. extraQuery must start with AND.
		String where = TRACK_JOINS + " WHERE 1=1 " + (groupCategory == 2 ? " AND (i.interests & 1) != 0 " : "");
		return byLetter(attendees(userId, where + (extraQuery == null ? "" : extraQuery), search));
	}

	public static Map<String, List<Attendee>> loadAttendeesInGroup(int userId, int groupId, String search) {
		// groupId binds right after the viewer id, before any search patterns.
		return byLetter(attendees(userId, " JOIN group_member gm ON gm.user_id = a.user_id WHERE gm.group_id = ?",
				search, groupId));
	}

	public static Map<String, List<Attendee>> loadAttendeesWithBadge(int userId, String badge, String search) {
		return byLetter(attendees(userId, " WHERE a.badge = ?", search, badge));
	}

	public static List<Attendee> loadBadgedAttendees(String badge, int userId) {
		return attendees(userId, " WHERE a.badge = ?", null, badge);
	}

	/** Attendees whose functions carry bit 2 (keynote speaker). */
	public static List<Attendee> loadKeynoteSpeakers() {
		// For example, functions 3 (bits 1 and 2) is included, while functions 1 is not. The
		// viewer is 0, so interests come from user 0's rows.
		return attendees(0, " WHERE (a.functions & 2) != 0", null);
	}

	/** The speakers of the session's talks (and further conditions), in talk order. */
	private static List<Attendee> speakers(String and, Object... args) {
		// args must start with the session id. GROUP BY a.id lists a speaker with several talks in
		// the session once, placed by the lowest sort_order among those talks.
		return list(Attendee.class, "SELECT u.*, a.* FROM talk t JOIN attendee a ON a.user_id = t.user_id"
				+ " JOIN user u ON u.id = a.user_id WHERE t.session_id = ?" + and + " GROUP BY a.id ORDER BY MIN(t.sort_order)", args);
	}

	/** The session's speakers (its talks), in talk order. */
	public static List<Attendee> loadSpeakersForProgram(int sessionId, int unused) {
		return speakers("", sessionId);
	}

	/** The presenters (talks) of one presentation of the session. */
	public static List<Attendee> findPresenters(int sessionId, int presentationId) {
		// Binds the session id first, then the presentation id for the added condition.
		return speakers(" AND t.presentation_id = ?", sessionId, presentationId);
	}

	/** Tracks that have a session with a talk, as popup items (id = track id). */
	public static List<Category> loadTracksWithSpeakersAsCategories() {
		// DISTINCT keeps a track once however many sessions and talks it has. The name is aliased
		// to dname, as in loadCategoriesByType, so both lists fill the same Category field.
		return list(Category.class, "SELECT DISTINCT tr.id, tr.name AS dname, tr.icon, tr.color, tr.sort_order FROM track tr"
				+ " JOIN session s ON s.track_id = tr.id JOIN talk t ON t.session_id = s.id ORDER BY tr.sort_order, tr.name");
	}

	public static void saveFavoritePeople(int userId, int attendeeId, int interestsMask) {
		// Object type 1 with the attendee id, which is the key that ATTENDEE_SQL's interest join
		// matches on.
		saveInterest(userId, 1, attendeeId, interestsMask);
	}

	public static void removeFavoritePeople(int userId, int attendeeId, int bit) {
		removeInterest(userId, 1, attendeeId, bit);
	}

	public static boolean attendeeIsAContact(int attendeeUserId, int currentUserId) {
		// A contact row in either direction counts.
		return string("SELECT 1 FROM contact WHERE (user_id = ? AND contact_user_id = ?) OR (user_id = ? AND contact_user_id = ?)",
				currentUserId, attendeeUserId, attendeeUserId, currentUserId) != null;
	}

	/** The user's contacts A-Z (Contact id and userId = the contact's user id). */
	public static Map<String, List<Contact>> loadContactsStartWith(int userId) {
		// u.id is repeated as user_id so the bean's userId equals its id. Interests are read for
		// the list's owner, c.user_id, against the contact's attendee id.
		return byLetter(list(Contact.class, "SELECT u.*, u.id AS user_id, COALESCE(i.interests, 0) AS interests"
				+ " FROM contact c JOIN user u ON u.id = c.contact_user_id LEFT JOIN attendee at ON at.user_id = u.id"
				+ " LEFT JOIN interest i ON i.user_id = c.user_id AND i.object_type = 1 AND i.object_id = at.id"
				+ " WHERE c.user_id = ?" + PEOPLE_ORDER, userId));
	}

	/** Pending requests to (incoming) or from the user, the other person's fields filled in; other null = anyone. */
	private static List<ConnRequest> connRequests(boolean incoming, int userId, Integer other) {
		// Swapping me and them reverses the direction. For example, incoming with user 5 and other
		// 9 gives "c.to_user_id = 5 AND c.from_user_id = 9", bound as 5, 5, 9; the first 5 is the
		// viewer for the interest join.
		String me = incoming ? "c.to_user_id" : "c.from_user_id";
		String them = incoming ? "c.from_user_id" : "c.to_user_id";
		String sql = "SELECT u.*, c.from_user_id, c.to_user_id, c.request_time, c.personal_msg,"
				+ " COALESCE(i.interests, 0) AS interests FROM conn_request c JOIN user u ON u.id = " + them
				+ " LEFT JOIN attendee at ON at.user_id = u.id"
				+ " LEFT JOIN interest i ON i.user_id = ? AND i.object_type = 1 AND i.object_id = at.id"
				+ " WHERE c.status = 0 AND " + me + " = ?";
		String order = " ORDER BY c.request_time DESC";
		if (other == null)
			return list(ConnRequest.class, sql + order, userId, userId);
		return list(ConnRequest.class, sql + " AND " + them + " = ?" + order, userId, userId, other);
	}

	/** The signed-in user's id (0 for none). */
	static int currentUserId() {
		// Reads the signed-in user held statically by BaseActivity.
		return BaseActivity.user == null ? 0 : BaseActivity.user.getId();
	}

	/** The pending request from otherUserId to the signed-in user, or null. */
	public static ConnRequest loadConnectionRequestFromUser(int otherUserId) {
		return first(connRequests(true, currentUserId(), otherUserId));
	}

	/** The pending request from the signed-in user to otherUserId, or null. */
	public static ConnRequest loadConnectionRequestToUser(int otherUserId) {
		return first(connRequests(false, currentUserId(), otherUserId));
	}

	/** Incoming pending requests. */
	public static List<ConnRequest> loadConnectionRequestsForUser(int userId) {
		return connRequests(true, userId, null);
	}

	/** Outgoing pending requests. */
	public static List<ConnRequest> loadConnectionRequestsFromUser(int userId) {
		return connRequests(false, userId, null);
	}

	// ====================== groups ======================

	public static Group loadGroupById(int groupId) {
		return first(list(Group.class, "SELECT * FROM groups WHERE id = ?", groupId));
	}

	/** The groups that are not chat groups, by name (Home lists their members). */
	public static List<Group> loadGroups() {
		return list(Group.class, "SELECT * FROM groups WHERE chat = 0 ORDER BY name");
	}

	/** The attendees' badges, by name (Home lists who wears each). */
	public static List<String> loadBadges() {
		List<String> badges = new ArrayList<String>();
		// NULL badges are excluded too, because NULL != '' is not true in SQL.
		Cursor c = db().rawQuery("SELECT DISTINCT badge FROM attendee WHERE badge != '' ORDER BY badge", null);
		while (c.moveToNext())
			badges.add(c.getString(0));
		c.close();
		return badges;
	}

	public static Group loadChatGroup(int groupId) {
		return loadGroupById(groupId);
	}

	/** The group when the user is a member of it, otherwise null. */
	public static Group userIsMemberOfGroup(int userId, int groupId) {
		// Returns the group only through a matching group_member row; a group the user is not in
		// yields no rows.
		return first(list(Group.class, "SELECT g.* FROM groups g JOIN group_member gm ON gm.group_id = g.id"
				+ " WHERE gm.user_id = ? AND g.id = ?", userId, groupId));
	}

	public static Group findUserGroupMember(int userId, int groupId) {
		return userIsMemberOfGroup(userId, groupId);
	}

	public static List<Announcement> loadNewAnnouncements() {
		// Lists only rows still flagged new, which means loadAnnouncements has not cleared them
		// yet.
		return list(Announcement.class, "SELECT * FROM announcement WHERE is_new = 1 ORDER BY created DESC");
	}

	/** Every stored announcement, newest first; none counts as new afterwards (they have been shown). */
	public static List<Announcement> loadAnnouncements() {
		// The read comes before the update, so this result still carries each row's is_new value.
		List<Announcement> all = list(Announcement.class, "SELECT * FROM announcement ORDER BY created DESC");
		// After this, loadNewAnnouncements returns an empty list until new rows are stored.
		db().execSQL("UPDATE announcement SET is_new = 0");
		return all;
	}

	// ====================== notes ======================

	public static Note findNoteByObjectIdTypeAndUserId(int objectId, int type, int userId) {
		return first(list(Note.class, "SELECT * FROM note WHERE object_id = ? AND type = ? AND user_id = ?", objectId, type,
				userId));
	}

	/** Saves (replaces) the user's note on the object; type 1 person (user id), 2 session, 3 exhibitor. */
	public static void saveNote(String body, int userId, int objectId, int type) {
		// Looks up by object, type and user; only the first match is updated and keeps its id.
		Note old = findNoteByObjectIdTypeAndUserId(objectId, type, userId);
		if (old != null)
			db().execSQL("UPDATE note SET body = ?, updated = ? WHERE id = ?",
					new Object[] { body, System.currentTimeMillis(), old.getId() });
		else
			db().execSQL("INSERT INTO note (user_id, object_id, type, body, updated) VALUES (?, ?, ?, ?, ?)",
					new Object[] { userId, objectId, type, body, System.currentTimeMillis() });
	}

	/** The user's non-empty notes of MyNotesListActivity's type (1 session, 2 people, 3 exhibitor), newest first. */
	public static List<Note> loadNotes(int type, int userId) {
		// The screen's type is mapped to the stored type: screen 1 reads stored 2 (sessions),
		// screen 2 reads stored 1 (people), and 3 stays 3.
		int stored = type == 1 ? 2 : type == 2 ? 1 : type;
		return list(Note.class, "SELECT * FROM note WHERE type = ? AND user_id = ? AND body IS NOT NULL AND body != ''"
				+ " ORDER BY updated DESC", stored, userId);
	}


	// ====================== exhibitors ======================

	public static Exhibitor loadExhibitorById(int exhibitorId, int userId) {
		// Binds the viewer id for the interest join first, then the exhibitor id.
		return first(list(Exhibitor.class, EXHIBITOR_SQL + " AND e.id = ?", userId, exhibitorId));
	}

	public static Exhibitor findExhibitorById(int exhibitorId) {
		// With viewer 0, interests are read from rows stored for user id 0.
		return loadExhibitorById(exhibitorId, 0);
	}

	/** group 2 = the user's favourites; categoryId > 0 filters; sortBy "name" or "booth_num". */
	public static List<Exhibitor> loadExhibitorsForUser(int userId, int group, int categoryId, String sortBy, String search) {
		List<Object> args = new ArrayList<Object>();
		args.add(userId);
		// Exhibitors with no interest row fail "& 1" through NULL, so group 2 keeps only marked
		// favourites.
		String sql = EXHIBITOR_SQL + (group == 2 ? " AND (i.interests & 1) != 0" : "");
		if (categoryId > 0) {
			sql += " AND e.category_id = ?";
			// Arguments are added in the same order their placeholders are appended. For example,
			// user 4, category 2 and search "x" bind 4, 2, "%x%", "%x%".
			args.add(categoryId);
		}
		if (StringUtil.isNotEmpty(search)) {
			sql += " AND (e.name LIKE ? OR e.description LIKE ?)";
			String like = "%" + search.trim() + "%";
			args.addAll(Arrays.asList(like, like));
		}
		// An empty or null sortBy falls back to name.
		String order = StringUtil.isEmpty(sortBy) ? "name" : sortBy;
		return list(Exhibitor.class, sql + " ORDER BY " + order + " COLLATE NOCASE", args.toArray());
	}

	/** The featured exhibitors, or null when there are none. */
	public static List<Exhibitor> loadFeaturedExhibitorsForUser(int userId) {
		List<Exhibitor> list = list(Exhibitor.class, EXHIBITOR_SQL + " AND e.featured = 1 ORDER BY name COLLATE NOCASE", userId);
		// Callers get null rather than an empty list, so they must check for it.
		return list.isEmpty() ? null : list;
	}

	public static List<Product> loadProductsForExhibitor(int exhibitorId) {
		return list(Product.class, "SELECT * FROM product WHERE exhibitor_id = ? ORDER BY name", exhibitorId);
	}

	/** The attachments of any attachment list. */
	public static List<Attachment> loadAttachmentsForProduct(int attachmentlistId) {
		return list(Attachment.class, "SELECT * FROM attachment WHERE attachmentlist_id = ? ORDER BY id", attachmentlistId);
	}

	public static void saveFavoriteExhibitor(int userId, int exhibitorId, int interestsMask) {
		// Object type 3 with the exhibitor id, matching EXHIBITOR_SQL's interest join.
		saveInterest(userId, 3, exhibitorId, interestsMask);
	}

	public static void removeFavoriteExhibitor(int userId, int exhibitorId, int bit) {
		removeInterest(userId, 3, exhibitorId, bit);
	}

	// ====================== locations ======================

	public static Location findLocationById(int locationId) {
		return first(list(Location.class, "SELECT * FROM location WHERE id = ?", locationId));
	}

	public static String findMapAddressByLocationId(int locationId) {
		return string("SELECT map_address FROM location WHERE id = ?", locationId);
	}

	// ====================== surveys ======================

	/** A survey of that kind for the object; when orAll, one for every object (object 0) also counts. */
	private static Survey survey(int kind, int objectId, boolean orAll) {
		// With orAll, both the object's own survey and the one for object 0 match. ORDER BY
		// object_id DESC puts the specific one first. For example, surveys for object 12 and for 0
		// give object 12; with only the 0 survey, that one is used. Ties go to the lowest id.
		return first(list(Survey.class, SURVEY_SQL + (orAll ? " AND object_id IN (?, 0)" : " AND object_id = ?")
				+ " ORDER BY object_id DESC, id", kind, objectId));
	}

	/** objectType 3: the exhibitor's survey (or the one for every exhibitor). */
	public static Survey findSurveyOfType(int objectType, int objectId) {
		return survey(objectType, objectId, true);
	}

	public static Survey findSurveyForPresentation(int presentationId, int sessionId) {
		// Kind 5 is keyed by presentation id, falling back to a survey for every presentation.
		return survey(5, presentationId, true);
	}

	public static Survey findSurveyForSession(int sessionId) {
		// Kind 1 has no fallback: only a survey stored for exactly this session is found.
		return survey(1, sessionId, false);
	}

	public static Survey findSurveyForSpeakerInSession(int sessionId) {
		return survey(2, sessionId, false);
	}

	public static List<Survey> findAdHocSurveyForSession(int sessionId) {
		// Kind 4 returns every survey for the session, not just the first.
		return list(Survey.class, SURVEY_SQL + " AND object_id = ? ORDER BY id", 4, sessionId);
	}

	/** The survey's id; 0 for null. */
	public static int getSurveyId(Survey s) {
		return s == null ? 0 : s.getSurveyId();
	}

	// ====================== program ======================

	/** Position 0 is the tracks entry (value 0), then the stored category types. */
	public static List<CategoryType> loadCategoryTypes(Context ctx, int withTracks) {
		CategoryType tracks = new CategoryType();
		// The tracks entry gets only a name; it is not stored in the database.
		tracks.setName(ctx.getString(R.string.title_tracks));
		List<CategoryType> list = new ArrayList<CategoryType>();
		list.add(tracks);
		// Ordered by id, so after position 0 the list follows the stored types' ids.
		list.addAll(list(CategoryType.class, "SELECT * FROM category_type ORDER BY id"));
		return list;
	}

	public static List<TrackType> loadTrackTypes() {
		return list(TrackType.class, "SELECT * FROM track_type ORDER BY id");
	}

	private static List<Track> tracks(String where, Object... args) {
		// The track type's name is joined in as track_type; a track with no type gets NULL there.
		List<Track> list = list(Track.class, "SELECT tr.*, tt.name AS track_type FROM track tr"
				+ " LEFT JOIN track_type tt ON tt.id = tr.track_type_id" + where + " ORDER BY tr.sort_order, tr.name", args);
		for (Track t : list)
			t.setBmSection(ProgramActivity.BMSECTION_TRACK);
		return list;
	}

	public static List<Track> loadTracksForType(int trackTypeId) {
		return tracks(" WHERE tr.track_type_id = ?", trackTypeId);
	}

	public static List<Track> loadTracks() {
		return tracks("");
	}

	public static List<Category> loadCategoriesByType(int type) {
		List<Category> list = list(Category.class, "SELECT id, name AS dname, icon, color FROM category WHERE type = ?"
				+ " ORDER BY sort_order, name", type);
		for (Category c : list)
			c.setBmSection(ProgramActivity.BMSECTION_CATEGORY);
		return list;
	}

	private static List<Session> sessions(int userId, String where, Object... args) {
		List<Object> all = new ArrayList<Object>();
		// SESSION_SQL's first placeholder is the viewer id, so it always comes before the caller's
		// arguments.
		all.add(userId);
		all.addAll(Arrays.asList(args));
		return list(Session.class, SESSION_SQL + where + SESSION_ORDER, all.toArray());
	}

	public static Session loadSessionById(int sessionId, int userId) {
		return first(sessions(userId, " AND s.id = ?", sessionId));
	}

	public static Session findSessionById(int sessionId) {
		return loadSessionById(sessionId, 0);
	}

	public static List<Session> loadSpeakerSessions(int currentUserId, int speakerUserId) {
		// Sessions in which the speaker has at least one talk, with the current user's interests
		// joined.
		return sessions(currentUserId, " AND s.id IN (SELECT session_id FROM talk WHERE user_id = ?)", speakerUserId);
	}

	/** Checked-in sessions. */
	public static List<Session> loadSessionsForUser(int userId) {
		// Bit 4 is check-in; sessions with no interest row fail the test through NULL.
		return sessions(userId, " AND (i.interests & 4) != 0");
	}

	public static List<Session> loadScheduledSessionsForUser(int userId, Object unused) {
		// Bit 2 marks sessions the user put on their schedule.
		return sessions(userId, " AND (i.interests & 2) != 0");
	}

	public static List<Session> loadPosterBoardSessions(int trackId, int userId) {
		return sessions(userId, " AND s.track_id = ?", trackId);
	}

	/** Sessions whose name or description holds kw, in the track or category column given (id <= 0 = all). */
	private static List<Session> search(String kw, int userId, String column, int id) {
		// A null or blank keyword gives "%%", which matches every session whose name or
		// description is not NULL.
		String like = "%" + (kw == null ? "" : kw.trim()) + "%";
		if (id <= 0)
			return sessions(userId, " AND (s.name LIKE ? OR s.description LIKE ?)", like, like);
		// column is appended as text, so only the two fixed names the wrappers pass are expected
		// here.
		return sessions(userId, " AND (s.name LIKE ? OR s.description LIKE ?) AND s." + column + " = ?", like, like, id);
	}

	public static List<Session> searchSessionsByKeyword(String kw, int userId, int trackId) {
		return search(kw, userId, "track_id", trackId);
	}

	public static List<Session> searchSessionsByKeywordInCategory(String kw, int userId, int categoryId) {
		return search(kw, userId, "category_id", categoryId);
	}

	/** The day's time periods; with id > 0 only those holding a session of that track or category column. */
	private static List<TimePeriod> timePeriods(Date day, String column, int id) {
		// The day is matched by the text form that TimeUtil.getDateStr gives, the same form stored
		// in date_str.
		String sql = "SELECT * FROM time_period tp WHERE date_str = ?";
		if (id <= 0)
			return list(TimePeriod.class, sql + " ORDER BY start_time, end_time", TimeUtil.getDateStr(day));
		// A period is kept only when a session of the track or category has exactly the same date,
		// start time and end time.
		return list(TimePeriod.class, sql + " AND EXISTS (SELECT 1 FROM session s WHERE s.date_str = tp.date_str"
				+ " AND s.start_time = tp.start_time AND s.end_time = tp.end_time AND s." + column + " = ?)"
				+ " ORDER BY start_time, end_time", TimeUtil.getDateStr(day), id);
	}

	public static List<TimePeriod> loadTimePeriodsForDate(Date day, int trackId) {
		return timePeriods(day, "track_id", trackId);
	}

	public static List<TimePeriod> loadTimePeriodsForDateCategoryId(Date day, int categoryId) {
		return timePeriods(day, "category_id", categoryId);
	}

	/** The day's sessions (of the track or category column, id <= 0 = all) keyed by StringUtil.getTimeKey(start, end). */
	private static Map<Integer, List<Session>> sessionsByTime(Date day, String column, int id, int userId) {
		// The day's date text is bound after the viewer id, followed by the track or category id
		// when one is given.
		List<Session> list = id <= 0 ? sessions(userId, " AND s.date_str = ?", TimeUtil.getDateStr(day))
				: sessions(userId, " AND s.date_str = ? AND s." + column + " = ?", TimeUtil.getDateStr(day), id);
		// A LinkedHashMap keeps keys in first-seen order, which follows SESSION_ORDER, so slots
		// come out by date and start time.
		Map<Integer, List<Session>> map = new LinkedHashMap<Integer, List<Session>>();
		for (Session s : list) {
			// Sessions with equal start and end share one key and list, in name order.
			Integer key = StringUtil.getTimeKey(s.getStartTime(), s.getEndTime());
			if (!map.containsKey(key))
				map.put(key, new ArrayList<Session>());
			map.get(key).add(s);
		}
		return map;
	}

	public static Map<Integer, List<Session>> loadSessionsByDate(Date day, int trackId, Object unused, int userId) {
		return sessionsByTime(day, "track_id", trackId, userId);
	}

	public static Map<Integer, List<Session>> loadSessionsByDateCategoryId(Date day, int categoryId, Object unused,
			int userId) {
		return sessionsByTime(day, "category_id", categoryId, userId);
	}

	public static void saveFavoriteSession(int userId, int sessionId, int interestsMask) {
		// Object type 2 with the session id, matching SESSION_SQL's interest join.
		saveInterest(userId, 2, sessionId, interestsMask);
	}

	public static void removeFavoriteSession(int userId, int sessionId, int bit) {
		removeInterest(userId, 2, sessionId, bit);
	}

	public static Talk findTalkWithFunction(int userId, int sessionId) {
		// Only a talk with a non-empty function_name counts; NULL and '' are both excluded.
		return first(list(Talk.class, "SELECT * FROM talk WHERE user_id = ? AND session_id = ?"
				+ " AND function_name IS NOT NULL AND function_name != '' LIMIT 1", userId, sessionId));
	}

	// ====================== presentations ======================

	public static List<Presentation> loadPresentationsBySessionId(int sessionId) {
		// LEFT JOIN keeps presentations whose session is missing, with session_name NULL.
		return list(Presentation.class, PRESENTATION_SQL + " AND p.session_id = ? ORDER BY p.id", sessionId);
	}

	private static List<Presentation> presentations(String where, String sortBy, String search) {
		// An empty or null sortBy falls back to p.subject.
		String order = StringUtil.isEmpty(sortBy) ? "p.subject" : sortBy;
		if (StringUtil.isEmpty(search))
			return list(Presentation.class, PRESENTATION_SQL + where + " ORDER BY " + order);
		String like = "%" + search.trim() + "%";
		// The two patterns match the subject or the joined session name, so a presentation whose
		// session name contains the search term is found.
		return list(Presentation.class, PRESENTATION_SQL + where + " AND (p.subject LIKE ? OR s.name LIKE ?) ORDER BY "
				+ order, like, like);
	}

	public static List<Presentation> loadDownloadedPresentations(String sortBy, String search) {
		// Only presentations stamped by setPresentationDownloaded with a positive time are listed.
		return presentations(" AND p.timestamp > 0", sortBy, search);
	}

	public static List<Presentation> loadAllDownloadablePresentations(String sortBy, String search) {
		// Lists presentations that have an attachment list and are not hidden.
		return presentations(" AND p.attachmentlist_id > 0 AND p.show != 0", sortBy, search);
	}

	public static void setPresentationDownloaded(int presentationId, long timestamp) {
		// The stamp is what loadDownloadedPresentations tests; passing 0 removes the presentation
		// from that list.
		db().execSQL("UPDATE presentation SET timestamp = ? WHERE id = ?", new Object[] { timestamp, presentationId });
	}

	/** True when an attachment of the list needs no interest (permission 0) or one the session has. */
	public static boolean hasDownloadPermission(int attachmentlistId, int sessionInterests) {
		// One qualifying attachment is enough. For example, permission 2 with session interests 6
		// (2 & 6 = 2) allows the download; with interests 4 it is allowed only if another
		// attachment in the list has permission 0 or NULL.
		return string("SELECT 1 FROM attachment WHERE attachmentlist_id = ?"
				+ " AND (COALESCE(permission, 0) = 0 OR (permission & ?) != 0) LIMIT 1", attachmentlistId, sessionInterests) != null;
	}

	// ====================== helpers ======================

	private static void saveInterest(int userId, int type, int objectId, int mask) {
		Object[] key = { userId, type, objectId };
		// Gives the update a row to work on when none exists yet.
		db().execSQL("INSERT OR IGNORE INTO interest (user_id, object_type, object_id, interests) VALUES (?, ?, ?, 0)", key);
		// The OR adds the mask and keeps bits already set. For example, interests 1 with mask 2
		// becomes 3.
		db().execSQL("UPDATE interest SET interests = interests | ? WHERE user_id = ? AND object_type = ? AND object_id = ?",
				new Object[] { mask, userId, type, objectId });
	}

	private static void removeInterest(int userId, int type, int objectId, int bit) {
		// Clears only the given bits and leaves the row in place. For example, 3 & ~1 = 2; a row
		// at 0 reads the same as no row because of COALESCE.
		db().execSQL("UPDATE interest SET interests = interests & ~? WHERE user_id = ? AND object_type = ? AND object_id = ?",
				new Object[] { bit, userId, type, objectId });
	}

	private static String[] args(Object... args) {
		// rawQuery binds only strings, so every argument becomes text. String.valueOf turns null
		// into "null".
		String[] out = new String[args.length];
		for (int i = 0; i < args.length; i++)
			out[i] = String.valueOf(args[i]);
		return out;
	}

	static <T> T first(List<T> list) {
		// null on an empty list, which gives every single-row finder its null result.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first column of the first row, or null. */
	static String string(String sql, Object... args) {
		// The cursor is closed in finally even if reading the value throws.
		Cursor c = db().rawQuery(sql, args(args));
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** One bean per row, filled by ConfpalListenerWithMethod.toBean from its columns; later columns of the same name win. */
	static <T> List<T> list(Class<T> type, String sql, Object... args) {
		try {
			// Checked exceptions from beans are wrapped, so callers need no try block.
			return beans(rows(sql, args(args)), type);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static <B> List<B> beans(JSONArray rows, Class<B> type) throws Exception {
		List<B> list = new ArrayList<B>();
		for (int i = 0; i < rows.length(); i++)
			list.add(ConfpalListenerWithMethod.toBean(rows.getJSONObject(i), type));
		return list;
	}

	/** The query's rows as JSON objects, column name to value. */
	static JSONArray rows(String sql, String... args) {
		JSONArray rows = new JSONArray();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// INTEGER columns become Long and NULL becomes JSONObject.NULL; REAL and TEXT
					// arrive as strings, and their conversion is left to toBean.
					int type = c.getType(i);
					// put replaces an earlier value, so with repeated column names the last column
					// wins.
					row.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
							: type == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL : c.getString(i));
				}
				rows.put(row);
			}
		} catch (Exception e) {
			// An exception stops reading; it is logged and the rows read so far are returned.
			Log.e("Configuration", "rows: " + e); // JSONObject.put fails only on non-finite numbers
		} finally {
			c.close();
		}
		return rows;
	}
}
