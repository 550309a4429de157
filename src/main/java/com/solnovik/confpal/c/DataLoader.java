/*
 * Every server exchange goes through call: it sends a StringRequest with an optional JSON body,
 * parses the answer as a JSONObject, turns an "error" key into an error, runs a Store step that
 * usually writes into Configuration, and only then calls the listener. queue() builds the shared
 * Volley queue and the image loader together, so the image methods call it before using
 * imageLoader. The sync and send methods post local rows with no listeners, so their failures are
 * only logged. The survey methods touch only the local database and clear the sent flag, which is
 * what sendScorecards later selects on.
 */
package com.solnovik.confpal.c;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solnovik.confpal.c.activity.BaseActivity;
import com.solnovik.confpal.c.model.Announcement;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.Contact;
import com.solnovik.confpal.c.model.Group;
import com.solnovik.confpal.c.model.Message;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.ScorecardAnswer;
import com.solnovik.confpal.c.model.SurveyIndicator;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.ConfpalListenerWithMethod;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Talks to the conference server (Constants.SERVER) through one Volley queue: loads the edition and
 * the user's own rows into the local store (Configuration), sends back what the user did, and fetches
 * images and files. Listeners are called on the main thread, once the local store holds the answer;
 * a failed request, an {"error": ...} answer or an answer that cannot be stored reach the error listener.
 */
public class DataLoader {
	private static final String LOG_TAG = "DataLoader";

	/**
	 * Set together in queue(): imageLoader is null until queue() first runs, and queueContext
	 * records which Context the current queue was built from.
	 */
	private static RequestQueue queue;
	private static ImageLoader imageLoader;
	private static Context queueContext;

	/** What to do with an answer before the listener gets the result. */
	private interface Store<T> {
		/**
		 * Runs inside call's response callback; any exception it throws becomes a VolleyError for
		 * the error listener, and its return value is what the listener receives.
		 */
		T store(JSONObject answer) throws Exception;
	}

	/** The one request queue, made again when the app's context changes (as between tests). */
	public static synchronized RequestQueue queue() {
		Context context = Configuration.getContext();
		// The Context is compared by identity, so any new Context object from Configuration
		// rebuilds the queue; the old queue is stopped first so its dispatcher threads end.
		if (queue == null || context != queueContext) {
			if (queue != null)
				queue.stop();
			queueContext = context;
			queue = Volley.newRequestQueue(context);
			// An LruCache without sizeOf counts entries, so at most 50 bitmaps are kept; the cache
			// starts empty with each new queue.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
			imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return queue;
	}

	// ====================== loading ======================

	/** Loads the edition (with the signed-in user's rows) into the local store; answers the conference. */
	public static void sload(int edition, Response.Listener<Conference> listener, Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + "/load?edition=" + edition + "&userid=" + Configuration.currentUserId(), null,
				answer -> {
					// downloaded slides stay downloaded
					List<Presentation> downloaded = Configuration.loadDownloadedPresentations(null, null);
					// Each key of the answer names a local table whose rows replace the stored
					// ones; announcements are merged instead, so already stored ones keep their
					// local state.
					for (Iterator<String> it = answer.keys(); it.hasNext();) {
						String table = it.next();
						if (table.equals("announcement")) {
							storeAnnouncements(answer.getJSONArray(table));
						} else {
							Configuration.clearTable(table);
							Configuration.storeRows(table, answer.getJSONArray(table));
						}
					}
					for (Presentation p : downloaded)
						Configuration.setPresentationDownloaded(p.getId(), p.getTimestamp());
					// The shared conference on BaseActivity is reloaded from the new tables, so
					// open screens read the new edition.
					BaseActivity.conference = Configuration.loadConference();
					return BaseActivity.conference;
				}, listener, errorListener);
	}

	/** Stores the announcements not seen before as new; answers all of them. */
	public static void sloadAnnouncements(int confId, Response.Listener<List> listener, Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + "/announcements?confid=" + confId, null, answer -> {
			JSONArray rows = answer.getJSONArray("announcement");
			storeAnnouncements(rows);
			// The beans come from the answer's rows, which storeAnnouncements has already marked
			// in place with is_new 1 when they were not stored before.
			return Configuration.beans(rows, Announcement.class);
		}, listener, errorListener);
	}

	/** Stores the user's connection requests; answers the pending ones sent to the user. */
	public static void sloadConnRequest(final int userId, Response.Listener<List> listener,
			Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + "/connrequests?userid=" + userId, null, answer -> {
			// The whole table is replaced, so a request the server no longer lists disappears
			// locally; the result is then read back from the local store, not from the answer.
			Configuration.clearTable("conn_request");
			Configuration.storeRows("conn_request", answer.getJSONArray("conn_request"));
			return Configuration.loadConnectionRequestsForUser(userId);
		}, listener, errorListener);
	}

	/** Stores the user's chat groups with their members; answers the groups (none: an empty list). */
	public static void sloadChatGroups(int userId, Response.Listener<List> listener, Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + "/chatgroups?userid=" + userId, null, DataLoader::storeGroups,
				listener, errorListener);
	}

	/** Stores the user's contacts; answers them (id and user id = the contact's user id). */
	public static void sloadContact(int userId, Response.Listener<List> listener, Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + "/contacts?userid=" + userId, null, answer -> {
			JSONArray rows = answer.getJSONArray("contact");
			Configuration.clearTable("contact");
			Configuration.storeRows("contact", rows);
			List<Contact> contacts = new ArrayList<Contact>();
			for (int i = 0; i < rows.length(); i++) {
				Contact contact = new Contact();
				// Only the id fields are filled; every other Contact field stays at its default.
				contact.setId(rows.getJSONObject(i).getInt("contact_user_id"));
				contact.setUserId(contact.getId());
				contacts.add(contact);
			}
			return contacts;
		}, listener, errorListener);
	}

	/** Refreshes the attendee's user row; answers the user. */
	public static void sloadOneUser(Attendee attendee, Response.Listener<User> listener, Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + "/user?userid=" + attendee.getUserId(), null, DataLoader::storeUser, listener, errorListener);
	}

	/** Saves the user's card fields ({column: value}) on the server and its answered user row locally; answers the user. */
	public static void sSaveUserCard(int userId, JSONObject fields, Response.Listener<User> listener,
			Response.ErrorListener errorListener) {
		call(Request.Method.POST, Constants.SERVER + "/usercard?userid=" + userId, fields.toString(), DataLoader::storeUser, listener, errorListener);
	}

	/** Stores the answer's user row locally and answers it as a User. */
	private static User storeUser(JSONObject answer) throws Exception {
		JSONArray rows = answer.getJSONArray("user");
		Configuration.storeRows("user", rows);
		// All rows are stored but only the first is answered; an empty array throws here and
		// reaches the error listener.
		return ConfpalListenerWithMethod.toBean(rows.getJSONObject(0), User.class);
	}

	/** Signs in; answers the user (nothing is stored). */
	public static void sLogin(String email, String password, Response.Listener<User> listener,
			Response.ErrorListener errorListener) {
		// JSONObject.quote escapes quotes and control characters, so the body stays valid JSON
		// whatever the email or password contains.
		call(Request.Method.POST, Constants.SERVER + "/login",
				"{\"email\": " + JSONObject.quote(email) + ", \"password\": " + JSONObject.quote(password) + "}",
				answer -> ConfpalListenerWithMethod.toBean(answer.getJSONArray("user").getJSONObject(0), User.class),
				listener, errorListener);
	}

	// ====================== groups and chats ======================

	/** action "join" or "leave": answers true when the membership changed (the local members follow). */
	public static void groupMemeberAction(String action, int userId, int groupId, Response.Listener<Boolean> listener,
			Response.ErrorListener errorListener) {
		call(Request.Method.POST, Constants.SERVER + "/group?action=" + action + "&userid=" + userId + "&groupid=" + groupId,
				null, answer -> {
					// Groups and members are stored whatever the result; optInt answers 0 for a
					// missing result, so a missing result reads as false.
					storeGroups(answer);
					return answer.optInt("result") == 1;
				}, listener, errorListener);
	}

	/** Opens (or reuses) the chat group of the two users; answers it. */
	public static void sCreateOneOnOneChat(int userId, int toUserId, Response.Listener<Group> listener,
			Response.ErrorListener errorListener) {
		call(Request.Method.POST, Constants.SERVER + "/chat?userid=" + userId + "&touserid=" + toUserId, null,
				answer -> storeGroups(answer).get(0), listener, errorListener);
	}

	// ====================== chat messages, questions, meeting requests (kept on the server) ======================

	/** The chat group's messages from since (epoch ms) on, oldest first. */
	public static void sloadChatMsgs(int groupId, int userId, long since, Response.Listener<List> listener,
			Response.ErrorListener errorListener) {
		messages("/chatmsgs?groupid=" + groupId + "&userid=" + userId + "&since=" + since, "chat_msg", listener, errorListener);
	}

	/** Sends the user's message to the chat group; answers it as kept. */
	public static void sSendChatMsg(int groupId, int userId, String text, Response.Listener<Message> listener,
			Response.ErrorListener errorListener) {
		post("/chatmsg?groupid=" + groupId + "&userid=" + userId, "chat_msg", text, listener, errorListener);
	}

	/** The session's questions, oldest first. */
	public static void sloadQuestions(int sessionId, Response.Listener<List> listener, Response.ErrorListener errorListener) {
		messages("/questions?sessionid=" + sessionId, "question", listener, errorListener);
	}

	/** Asks the question on the session (user id 0: a guest); answers it as kept. */
	public static void sAskQuestion(int sessionId, int userId, String text, Response.Listener<Message> listener,
			Response.ErrorListener errorListener) {
		post("/question?sessionid=" + sessionId + "&userid=" + userId, "question", text, listener, errorListener);
	}

	/** The user's meeting requests (object id = exhibitor id), oldest first. */
	public static void sloadMeetings(int userId, Response.Listener<List> listener, Response.ErrorListener errorListener) {
		messages("/meetings?userid=" + userId, "meeting", listener, errorListener);
	}

	/** Asks the exhibitor for a meeting with the message; answers the request as kept. */
	public static void sRequestMeeting(int userId, int exhibitorId, String text, Response.Listener<Message> listener,
			Response.ErrorListener errorListener) {
		post("/meeting?exhibitorid=" + exhibitorId + "&userid=" + userId, "meeting", text, listener, errorListener);
	}

	/**
	 * Shared by the three loaders: the answer's array under table becomes Message beans, and
	 * nothing is written to the local store.
	 */
	private static void messages(String path, final String table, Response.Listener<List> listener,
			Response.ErrorListener errorListener) {
		call(Request.Method.GET, Constants.SERVER + path, null,
				answer -> Configuration.beans(answer.getJSONArray(table), Message.class), listener, errorListener);
	}

	/**
	 * Shared by the three senders: the text goes as {"body": ...}, and the first row under table
	 * in the answer is the kept message; an empty array reaches the error listener.
	 */
	private static void post(String path, final String table, String text, Response.Listener<Message> listener,
			Response.ErrorListener errorListener) {
		call(Request.Method.POST, Constants.SERVER + path, "{\"body\": " + JSONObject.quote(text) + "}",
				answer -> Configuration.beans(answer.getJSONArray(table), Message.class).get(0), listener, errorListener);
	}

	// ====================== sending what the user did ======================

	public static void syncNotes(int userId) {
		// Sends all of the user's local notes; the server replaces its copy with them.
		sync(userId, "note", "SELECT * FROM note WHERE user_id = ?", String.valueOf(userId));
	}

	public static void syncFavoritePeople(int userId) {
		syncInterests(userId, 1);
	}

	public static void syncFavoriteSessions(int userId) {
		syncInterests(userId, 2);
	}

	public static void syncFavoriteExhibitor(int userId) {
		syncInterests(userId, 3);
	}

	/**
	 * objectType goes into both the URL's table parameter and the query, so only interests of that
	 * type are replaced on the server; the callers above pass 1 for people, 2 for sessions and 3
	 * for exhibitors.
	 */
	private static void syncInterests(int userId, int objectType) {
		sync(userId, "interest&objecttype=" + objectType, "SELECT * FROM interest WHERE user_id = ? AND object_type = ?",
				String.valueOf(userId), String.valueOf(objectType));
	}

	/** Replaces the user's rows of the table on the server with the local ones (signed-in users only). */
	private static void sync(int userId, String table, String sql, String... args) {
		// Guests (user id 0) and unset ids send nothing.
		if (userId <= 0)
			return;
		// No listeners: the answer is ignored, and a failure is only logged through errors().
		call(Request.Method.POST, Constants.SERVER + "/sync?userid=" + userId + "&table=" + table,
				Configuration.rows(sql, args).toString(), answer -> null, null, null);
	}

	/** Sends the unsent scorecards with their answers, and the action log; marks them sent. */
	public static void sendScorecards(String deviceId) {
		// The rows are read once, before the request, and the answer handler works from this same
		// snapshot.
		final JSONArray cards = Configuration.rows("SELECT * FROM scorecard WHERE sent = 0");
		final JSONArray log = Configuration.rows("SELECT * FROM action_log");
		// With no unsent card and no log row, no request is made at all.
		if (cards.length() == 0 && log.length() == 0)
			return;
		JSONObject body = new JSONObject();
		String url;
		try {
			// Answers are picked by joining on their card, so only answers of cards still unsent
			// are included.
			body.put("scorecard", cards).put("action_log", log).put("scorecard_answer",
					Configuration.rows("SELECT a.* FROM scorecard_answer a JOIN scorecard s ON s.id = a.scorecard_id WHERE s.sent = 0"));
			// The device id is URL-encoded; a null id is sent as an empty value.
			url = Constants.SERVER + "/send?deviceid=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8");
		} catch (Exception e) {
			return; // UTF-8 is always there
		}
		call(Request.Method.POST, url, body.toString(), answer -> {
			// Only the cards in the snapshot are marked sent, by their ids.
			for (int i = 0; i < cards.length(); i++)
				Configuration.db().execSQL("UPDATE scorecard SET sent = 1 WHERE id = ?",
						new Object[] { cards.getJSONObject(i).getInt("id") });
			// Log rows are deleted up to the id of the last row sent; for example, if the last row
			// sent has id 42, every row with id 42 or lower goes.
			if (log.length() > 0)
				Configuration.db().execSQL("DELETE FROM action_log WHERE id <= ?",
						new Object[] { log.getJSONObject(log.length() - 1).getInt("id") });
			return null;
		}, null, null);
	}

	// ====================== surveys (local) ======================

	public static List<SurveyIndicator> loadSurveyIndicators(int surveyId) {
		// The indicator's id comes back under the column indicator_id; rows follow sort_order,
		// with id breaking ties.
		return Configuration.list(SurveyIndicator.class,
				"SELECT id AS indicator_id, body FROM survey_indicator WHERE survey_id = ? ORDER BY sort_order, id", surveyId);
	}

	/** The stored scorecard of the same survey, user, object and object type, or null. */
	public static Scorecard findScorecard(Scorecard template) {
		// With several matching cards, ORDER BY id DESC makes the newest one the result.
		return Configuration.first(Configuration.list(Scorecard.class,
				"SELECT * FROM scorecard WHERE survey_id = ? AND user_id = ? AND object_id = ? AND object_type = ? ORDER BY id DESC",
				template.getSurveyId(), template.getUserId(), template.getObjectId(), template.getObjectType()));
	}

	public static List<ScorecardAnswer> loadScorecardAnswers(int scorecardId) {
		return Configuration.list(ScorecardAnswer.class, "SELECT * FROM scorecard_answer WHERE scorecard_id = ? ORDER BY id",
				scorecardId);
	}

	/** Stores the card when it has no id yet (setting it) and replaces its answer to the indicator; the card is unsent again. */
	public static void saveScorecardAnswer(Scorecard card, int indicatorId, int score, String comment) {
		// An id of 0 or less means the card is not yet known to be stored: an existing card with
		// the same survey, user, object and object type is reused, else a new row is inserted and
		// its row id becomes the card's id.
		if (card.getId() <= 0) {
			Scorecard stored = findScorecard(card);
			if (stored != null) {
				card.setId(stored.getId());
			} else {
				ContentValues cv = new ContentValues();
				cv.put("survey_id", card.getSurveyId());
				cv.put("user_id", card.getUserId());
				cv.put("object_id", card.getObjectId());
				cv.put("object_type", card.getObjectType());
				card.setId((int) Configuration.db().insert("scorecard", null, cv));
			}
		}
		// Delete then insert keeps at most one answer per card and indicator.
		Configuration.db().execSQL("DELETE FROM scorecard_answer WHERE scorecard_id = ? AND indicator_id = ?",
				new Object[] { card.getId(), indicatorId });
		Configuration.db().execSQL("INSERT INTO scorecard_answer (scorecard_id, indicator_id, score_int, comment) VALUES (?, ?, ?, ?)",
				new Object[] { card.getId(), indicatorId, score, comment });
		// Clearing sent makes sendScorecards send the card again, with all of its answers.
		Configuration.db().execSQL("UPDATE scorecard SET sent = 0 WHERE id = ?", new Object[] { card.getId() });
	}

	// ====================== images and files ======================

	public static void sGetNetworkImage(String url, CustomNetworkImageView view, int defaultResId, String photoName, int w, int h) {
		// No scale type change and no listeners.
		sGetNetworkImage(url, view, defaultResId, null, photoName, w, h, null, null);
	}

	/**
	 * Shows the image at url in the view (defaultResId, 0 for none, while loading and on failure). The
	 * listener gets the url once the image is there, or null when there is no photoName; a failed
	 * load reaches the error listener. Both may be null.
	 */
	public static void sGetNetworkImage(final String url, CustomNetworkImageView view, int defaultResId,
			ImageView.ScaleType scaleType, String photoName, int w, int h, final Response.Listener<String> listener,
			final Response.ErrorListener errorListener) {
		if (view == null)
			return;
		// Called for its side effect: it makes sure imageLoader exists before the view uses it.
		queue();
		view.setDefaultImageResId(defaultResId);
		view.setErrorImageResId(defaultResId);
		if (scaleType != null)
			view.setScaleType(scaleType);
		// With no photoName the view is given no url and no download starts; the listener still
		// gets a callback, with null.
		if (StringUtil.isEmpty(photoName)) {
			view.setImageUrl(null, imageLoader);
			if (listener != null)
				listener.onResponse(null);
			return;
		}
		// A second request through the same loader, made only to tell the listeners; the view's
		// own request follows below.
		if (listener != null || errorListener != null) {
			imageLoader.get(url, new ImageLoader.ImageListener() {
				public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
					// ImageLoader first calls back at once with a null bitmap when the image is
					// not cached, so the listener waits for the call that carries the bitmap.
					if (container.getBitmap() != null && listener != null)
						listener.onResponse(url);
				}

				public void onErrorResponse(VolleyError error) {
					if (errorListener != null)
						errorListener.onErrorResponse(error);
				}
			}, w, h);
		}
		view.setImageUrl(url, imageLoader);
	}

	/** Downloads the image into a file (and shows it in imageView when given); answers its path, or null without photoName. */
	public static void sGetImage(String url, final ImageView imageView, String photoName, int w, int h,
			final Response.Listener<String> listener, Response.ErrorListener errorListener) {
		if (StringUtil.isEmpty(photoName)) {
			listener.onResponse(null);
			return;
		}
		// The file name mixes the url's hash with photoName, so equal photo names from different
		// urls do not overwrite each other; for example, a hash of 255 with photo.jpg gives
		// "ff_photo.jpg".
		sGetFile(url, Integer.toHexString(url.hashCode()) + "_" + photoName, new Response.Listener<String>() {
			public void onResponse(String path) {
				if (imageView != null)
					imageView.setImageBitmap(BitmapFactory.decodeFile(path));
				listener.onResponse(path);
			}
		}, errorListener);
	}

	/** Downloads url into the app's files dir under fileName; answers the file's absolute path. */
	public static void sGetFile(String url, String fileName, final Response.Listener<String> pathListener,
			Response.ErrorListener errorListener) {
		// Slashes become underscores, so the file always sits directly in the files dir; for
		// example, "a/b.pdf" is saved as "a_b.pdf", which matches how FileProvider finds files by
		// name alone.
		final File file = new File(Configuration.getContext().getFilesDir(), fileName.replace('/', '_'));
		Request<String> request = new Request<String>(Request.Method.GET, url, errors(errorListener)) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// parseNetworkResponse runs on a Volley worker thread, so the file is written off
				// the main thread; deliverResponse then hands the path over on the main thread.
				try {
					FileOutputStream out = new FileOutputStream(file);
					out.write(response.data);
					out.close();
					// A null cache entry and setShouldCache(false) below mean every call downloads
					// the file again.
					return Response.success(file.getAbsolutePath(), null);
				} catch (IOException e) {
					return Response.error(new VolleyError(e));
				}
			}

			@Override
			protected void deliverResponse(String path) {
				if (pathListener != null)
					pathListener.onResponse(path);
			}
		};
		request.setShouldCache(false);
		queue().add(request);
	}

	// ====================== helpers ======================

	/** Sends the request (body, if any, as JSON) and hands the stored answer to the listener. */
	private static <T> void call(int method, String url, final String body, final Store<T> store,
			final Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// Resolved once, so a network failure and a bad or error answer both reach the same
		// listener.
		final Response.ErrorListener errors = errors(errorListener);
		StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
			public void onResponse(String text) {
				T result;
				try {
					// An answer that is not a JSON object throws here and goes to the error
					// listener, like a failed store.
					JSONObject answer = new JSONObject(text);
					// Checked before store runs, so an error answer never changes the local store.
					if (answer.has("error")) {
						errors.onErrorResponse(new VolleyError(answer.getString("error")));
						return;
					}
					result = store.store(answer);
				} catch (Exception e) {
					errors.onErrorResponse(new VolleyError(e));
					return;
				}
				// The listener is called outside the try, so an exception it throws is not turned
				// into an error callback.
				if (listener != null)
					listener.onResponse(result);
			}
		}, errors) {
			@Override
			public String getBodyContentType() {
				// JSON is declared even for requests without a body.
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				// A null body makes Volley send the request with no body.
				return body == null ? null : body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			}
		};
		// Responses are not cached, so every call reaches the server.
		request.setShouldCache(false);
		queue().add(request);
	}

	/** The given error listener, or one that logs. */
	private static Response.ErrorListener errors(final Response.ErrorListener errorListener) {
		// The fallback logs the failure under LOG_TAG and does nothing else.
		return errorListener != null ? errorListener : new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.e(LOG_TAG, "request failed: " + error);
			}
		};
	}

	/** Announcements not stored yet are stored as new (is_new 1). */
	private static void storeAnnouncements(JSONArray rows) throws Exception {
		JSONArray fresh = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// A null result from Configuration.string means no stored row has this id.
			if (Configuration.string("SELECT id FROM announcement WHERE id = ?", row.getString("id")) == null)
				fresh.put(row.put("is_new", 1));
		}
		// Only the fresh rows are passed to storeRows, so rows already stored keep their local
		// is_new.
		Configuration.storeRows("announcement", fresh);
	}

	/** Stores the answer's groups, their members replacing the local ones; answers the groups. */
	private static List<Group> storeGroups(JSONObject answer) throws Exception {
		JSONArray groups = answer.getJSONArray("groups");
		// Members are cleared only for the groups in the answer; members of groups not listed stay
		// as they were.
		for (int i = 0; i < groups.length(); i++)
			Configuration.db().execSQL("DELETE FROM group_member WHERE group_id = ?",
					new Object[] { groups.getJSONObject(i).getInt("id") });
		Configuration.storeRows("groups", groups);
		// The answer's member rows then take the place of the cleared ones.
		Configuration.storeRows("group_member", answer.getJSONArray("group_member"));
		return Configuration.beans(groups, Group.class);
	}
}
