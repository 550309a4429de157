/*
 * Gives every screen its shared frame and helpers. initialize puts the screen's layout inside the
 * common header and fills the static user and conference, which all screens then read. Screens
 * fill groupsAction and show it with showWindowAction, which passes the tapped item back through
 * the overridable actionItemClick. Server work goes through DataLoader and AsyncRunner, and
 * results come back to callbacks on this activity, such as the connection-request pair found by
 * reflection. onCreate must run before initialize, because the user lookup reads the preferences
 * that onCreate opens.
 */
package com.solnovik.confpal.c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.ConfForApp;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.FileProvider;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attachment;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.Location;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.ScorecardAnswer;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.SimpleResult;
import com.solnovik.confpal.c.model.SurveyIndicator;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.AsyncRunner;
import com.solnovik.confpal.c.util.ConfpalException;
import com.solnovik.confpal.c.util.ConfpalListenerWithMethod;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The base of every screen: the common header around the screen's layout, the signed-in user and
 * the conference, the actions popup, and the helpers the screens share.
 */
public class BaseActivity extends Activity {

	/**
	 * Tag of the log lines written by this class.
	 */
	public static final String LOG_PREFIX_CONFPAL = "BaseActivity";
	/** Prefix of the extras the screens pass each other. */
	protected static final String EXTRA = "com.solnovik.confpal.c.activity.";

	/** The current user; a guest is a User with id 0. */
	public static User user;
	/** The current conference, null while none is stored. */
	public static Conference conference;

	/**
	 * The app's private preferences, opened in onCreate. loadLocalUserIfNull reads kUserId from
	 * them and getUniqueDeviceId reads kDeviceId, so neither may run before onCreate.
	 */
	protected SharedPreferences mSP;
	/**
	 * The starting intent, set in initialize; it stays null until then.
	 */
	protected Intent thisIntent;
	/**
	 * Header views, found only when initialize got a layout. With -1 they stay null, and the
	 * header helpers must not be called.
	 */
	protected TextView titleView;
	protected Button headerLeftButton;
	protected Button headerRightButton;
	/** Extra "...activity.title": a title passed in by the caller. */
	protected String paramTitle;
	/** Extra "...activity.forMy": 1 when the screen is opened as a "My ..." list. */
	protected int paramForMy;
	/**
	 * Optional progress dialog that a screen shows before a download; slideDownload dismisses it
	 * on every outcome when it is set.
	 */
	protected ProgressDialog loadingDialog;
	/** A message dialog built in advance; screens set its title and message and show it. */
	protected AlertDialog baseTips;
	/** The items of the actions popup (showWindowAction). */
	protected List<Category> groupsAction = new ArrayList<Category>();
	/**
	 * Items kept so a screen can change them after adding them to groupsAction;
	 * onActivityResultForNote updates noteActionItem's icon, and the next showWindowAction builds
	 * its rows from the changed items.
	 */
	protected Category favoriteActionItem;
	protected Category noteActionItem;
	protected Category checkinActionItem;
	protected Category shareOnTwitterActionItem;

	/**
	 * Label and icon of each action id (index = id): 1 favourite, 2 note, 3 e-mail, 4 connection
	 * request, 5 map, 6 survey, 7 questions, 8 schedule, 9 meeting, 10 QR code (no screen adds it),
	 * 11 Twitter, 12 chat, 13 export contact, 14 check-in, 15 navigation.
	 */
	private static final int[] ACTION_LABELS = { 0, R.string.txt_ACTION_FAVORITE_TEXT_NO, R.string.txt_WriteNotes,
			R.string.txt_SendEmail, R.string.txt_SendConnectionRequest, R.string.txt_Map, R.string.txt_Survey,
			R.string.txt_AskQuestions, R.string.txt_ACTION_SCHEDULE_TEXT_NO, R.string.txt_MeetingRequest,
			0, R.string.txt_ShareonTwitter, R.string.txt_Chat, R.string.btn_export,
			R.string.txt_ACTION_CHECKIN_TEXT_NO, R.string.txt_Navigation };
	/**
	 * Same index as ACTION_LABELS; getActionItem reads both arrays only when the label is not 0,
	 * so index 0 and 10 never reach an item.
	 */
	private static final int[] ACTION_ICONS = { 0, R.drawable.star_plus, R.drawable.note_blank, R.drawable.mail,
			R.drawable.contact, R.drawable.map, R.drawable.survey, R.drawable.question, R.drawable.schedule_plus,
			R.drawable.meeting, 0, R.drawable.twitter, R.drawable.chat, R.drawable.export,
			R.drawable.checkin, R.drawable.map };

	/** Query parts of getDeviceInfo, in order. */
	private static final Map<String, String> deviceInfoMap = new LinkedHashMap<String, String>();
	static {
		// Built once when the class loads, in the order getDeviceInfo writes them; the app entry
		// is added later by getDeviceInfoMap.
		deviceInfoMap.put("device", Build.MANUFACTURER + " " + Build.MODEL);
		deviceInfoMap.put("os", "Android " + Build.VERSION.RELEASE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened before anything else, since initialize, through loadLocalUserIfNull, reads
		// kUserId from it.
		mSP = getApplicationContext().getSharedPreferences(ConfForApp.APP_KEYNAME, Context.MODE_PRIVATE);
		// Made once per screen with only an OK button, so screens can fill and show it again and
		// again without rebuilding it.
		baseTips = new AlertDialog.Builder(this).setPositiveButton(R.string.btn_ok, null).create();
	}

	/**
	 * Sets the screen up: the layout (unless -1) inside the common header, the title (unless -1),
	 * the intent and its title and forMy extras, and the user and conference when not set yet.
	 * 
	 * @return true (AttendeeListActivity checks it)
	 */
	protected boolean initialize(Bundle savedInstanceState, int layoutResId, int titleResId) {
		thisIntent = getIntent();
		if (layoutResId != -1) {
			// The header becomes the content view, and the screen's layout is inflated into its
			// baseContent container with attach true. Both share one view tree, so findViewById
			// finds the screen's own views.
			setContentView(R.layout.header);
			getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.baseContent), true);
			titleView = (TextView) findViewById(R.id.headerTitle);
			headerLeftButton = (Button) findViewById(R.id.headerLeftButton);
			headerRightButton = (Button) findViewById(R.id.headerRightButton);
			if (titleResId != -1)
				titleView.setText(I18nUtil.getStr(this, titleResId));
		}
		// Both extras are read even when layoutResId is -1; a missing forMy gives 0.
		paramTitle = thisIntent.getStringExtra(EXTRA + "title");
		paramForMy = thisIntent.getIntExtra(EXTRA + "forMy", 0);
		// Runs last, so every screen has a user (possibly a guest) once initialize returns, and a
		// conference whenever one is stored.
		checkStatusResource();
		return true;
	}

	/**
	 * Makes sure the user and the conference are loaded (from the phone's store when not set).
	 */
	protected void checkStatusResource() {
		// A conference already held in the static field is kept. Only a null one is loaded from
		// the store, and it stays null when nothing is stored.
		loadLocalUserIfNull();
		if (conference == null)
			conference = Configuration.loadConference();
	}

	/**
	 * Fills the static user when it is null or a guest: the user stored under "kUserId" (an int
	 * preference, the signed-in user's id) when the local store knows it, else a guest (id 0).
	 */
	protected void loadLocalUserIfNull() {
		// A signed-in user (id above 0) is kept as is; only null or a guest leads to a lookup.
		if (user != null && user.getId() > 0)
			return;
		int userId = mSP.getInt("kUserId", 0);
		// With kUserId 42 stored and found, user becomes that record. With 0 or no record, a
		// current guest object is kept, and a new guest is made only when user is null.
		User stored = userId > 0 ? Configuration.findUserById(userId) : null;
		if (stored != null)
			user = stored;
		else if (user == null)
			user = new User();
	}

	// ================ header ================ //

	/** Shows the right header button with a label (textRes, -1 for none) and a description (descRes, 0 for none). */
	protected void enableHeaderRightButton(int bgDrawable, int textRes, int descRes, View.OnClickListener l) {
		// -1 gives an empty label. A descRes of 0 leaves the button's earlier content description
		// in place.
		enableHeaderButton(headerRightButton, bgDrawable, textRes == -1 ? "" : I18nUtil.getStr(this, textRes), l);
		if (descRes > 0)
			headerRightButton.setContentDescription(I18nUtil.getStr(this, descRes));
	}

	protected void enableHeaderRightButton(int bgDrawable, String text, View.OnClickListener l) {
		enableHeaderButton(headerRightButton, bgDrawable, text, l);
	}

	protected void enableHeaderLeftButton(int bgDrawable, int textRes, View.OnClickListener l) {
		enableHeaderButton(headerLeftButton, bgDrawable, textRes == -1 ? "" : I18nUtil.getStr(this, textRes), l);
	}

	/**
	 * Makes the button visible on every call, so a screen can reuse it with a new background, text
	 * and listener.
	 */
	private void enableHeaderButton(Button button, int bgDrawable, String text, View.OnClickListener l) {
		button.setBackgroundResource(bgDrawable);
		button.setText(text);
		button.setOnClickListener(l);
		button.setVisibility(View.VISIBLE);
	}

	// ================ dialogs ================ //

	protected ProgressDialog getNewLoadingDialog() {
		return getNewLoadingDialog(I18nUtil.getStr(this, R.string.txt_TIP_Loading));
	}

	/** A new progress dialog with the message, not shown yet. */
	protected ProgressDialog getNewLoadingDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		return dialog;
	}

	/** A long toast of the text resource. */
	protected void toast(int resId) {
		Toast.makeText(this, I18nUtil.getStr(this, resId), Toast.LENGTH_LONG).show();
	}

	protected void showSimpleDialog(String message) {
		// Builds a new dialog on each call, unlike baseTips, so several can be open at once.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.btn_ok, null)
				.show();
	}

	// ================ actions popup ================ //

	/** The action item of that id (see ACTION_LABELS) with its default label and icon. */
	protected Category getActionItem(int actionId) {
		// The id is set even when it has no label, so id 10 or an id outside 1 to 15 gives an item
		// with no text or icon.
		Category item = new Category();
		item.setId(actionId);
		if (actionId > 0 && actionId < ACTION_LABELS.length && ACTION_LABELS[actionId] != 0) {
			item.setDname(I18nUtil.getStr(this, ACTION_LABELS[actionId]));
			// The icon is stored as the decimal resource id, which getIconId turns back into a
			// number with Integer.parseInt.
			item.setIcon("" + ACTION_ICONS[actionId]);
		}
		return item;
	}

	/**
	 * Pops up groupsAction below the anchor; a tap closes it and calls actionItemClick with the item.
	 */
	protected void showWindowAction(View anchor) {
		// The list and the popup are built anew on each call from the current groupsAction, so
		// changes to the items show on the next call.
		View view = getLayoutInflater().inflate(R.layout.group_list, null);
		ListView listView = (ListView) view.findViewById(R.id.lvGroup);
		// The width is 220 dp (440 px at density 2) and the height wraps the rows. Focusable true
		// lets the popup take the touches and the back key.
		final PopupWindow popup = new PopupWindow(view, getDp(220), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		// The background drawable is set so that, together with setOutsideTouchable, a touch
		// outside the popup closes it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		listView.setAdapter(new ArrayAdapter<Category>(this, R.layout.action_item, groupsAction) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// Rows are recycled; a new row is inflated only when the list has none to reuse.
				if (row == null)
					row = getLayoutInflater().inflate(R.layout.action_item, parent, false);
				Category item = getItem(position);
				((TextView) row.findViewById(R.id.actionItemText)).setText(item.getDname());
				ImageView icon = (ImageView) row.findViewById(R.id.actionItemIcon);
				// Each row is set in full, icon visibility and background included, because a
				// recycled row keeps the values of the item it showed before.
				int iconId = getIconId(item.getIcon());
				icon.setVisibility(iconId > 0 ? View.VISIBLE : View.GONE);
				if (iconId > 0)
					icon.setImageResource(iconId);
				// tracks in the filter list carry their colour
				row.setBackgroundColor(item.getColor() != 0 ? StringUtil.convertToAndroidColor(item.getColor()) : Color.WHITE);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Dismissed before actionItemClick, so the handler may open another screen or
				// popup without this one staying on top.
				popup.dismiss();
				actionItemClick(groupsAction.get(position));
			}
		});
		popup.showAsDropDown(anchor);
	}

	/** An icon given as a resource id ("" + R.drawable.x) or a drawable name; 0 when none. */
	private int getIconId(String icon) {
		// A null or empty icon gives 0, which hides the row's icon.
		if (StringUtil.isEmpty(icon))
			return 0;
		try {
			// Numeric strings come from getActionItem and onActivityResultForNote. Anything else
			// is looked up as a drawable name, e.g. "star_plus".
			return Integer.parseInt(icon);
		} catch (NumberFormatException e) {
			return getResIdByName(icon);
		}
	}

	/**
	 * Called with the item tapped in the actions popup; screens overwrite it.
	 */
	protected void actionItemClick(Category item) {
	}

	// ================ texts ================ //

	/**
	 * Mode 1: two lines, "Tuesday, Apr 23" and "9:30 AM - 10:30 AM"; mode 2: one line,
	 * "Tue, Apr 23, 9:30 AM - 10:30 AM". Null when the session has no valid date.
	 */
	protected String getSessionDateInfo(Session session, int mode) {
		if (session == null || StringUtil.isEmpty(session.getDateStr()))
			return null;
		Date day;
		// The date and the start time are parsed together only to find the weekday. If that parse
		// throws, the whole result is null rather than a partial text.
		try {
			day = TimeUtil.getDate(session.getDateStr() + " " + TimeUtil.getCanonicalForTime(session.getStartTime()));
		} catch (Exception e) {
			return null;
		}
		String date = TimeUtil.getReadableDateMonth(session.getDateStr());
		String time = TimeUtil.getStringForTime(session.getStartTime()) + " - "
				+ TimeUtil.getStringForTime(session.getEndTime());
		// Any mode other than 1 gives the one-line form.
		if (mode == 1)
			return TimeUtil.getFullWeekDayStr(day, 0) + ", " + date + "\n" + time;
		return TimeUtil.getWeekDayStr(day, 0) + ", " + date + ", " + time;
	}

	/** The session's location name, looked up by its location id when the session has none. */
	protected String getSessionLocation(Session session) {
		String name = session.getLocName();
		// A name held on the session wins. Location id 0 means no lookup, and a missing location
		// gives an empty string rather than null.
		if (StringUtil.isEmpty(name) && session.getLocationId() != 0) {
			Location location = Configuration.findLocationById(session.getLocationId());
			name = location == null ? null : location.getName();
		}
		return name == null ? "" : name;
	}

	/** "First Last". */
	protected String getUserFullName(User u) {
		// Null parts become empty strings, so the text passed to StringUtil.myTrim always holds at
		// least the space between them.
		return StringUtil.myTrim((u.getFirstName() == null ? "" : u.getFirstName()) + " "
				+ (u.getLastName() == null ? "" : u.getLastName()));
	}

	/** "First Last, Credentials", or the full name alone without credentials. */
	protected String getUserNameCredentials(User u) {
		String name = getUserFullName(u);
		return StringUtil.isNotEmpty(u.getCredentials()) ? name + ", " + u.getCredentials() : name;
	}

	/** "Title, Organization", leaving out an empty part. */
	protected String getUserTitles(Attendee a) {
		String title = StringUtil.isNotEmpty(a.getTitle()) ? a.getTitle() : "";
		if (StringUtil.isNotEmpty(a.getOrganization()))
			title = title.length() > 0 ? title + ", " + a.getOrganization() : a.getOrganization();
		return title;
	}

	/** Label of the tracks list. */
	protected String getTracksLabel() {
		return I18nUtil.getStr(this, R.string.title_tracks);
	}

	/** Label of the all-tracks row: "All " and the tracks label, as the attendee track filter says "All". */
	protected String getAllTracksLabel() {
		// The prefix "All " is fixed text and is not taken from the string resources.
		return "All " + getTracksLabel();
	}

	/**
	 * The content of a QR code: "confpal:" + conference id + ":" + kind + ":" + id, where kind 1 is
	 * an exhibitor, 2 a user and 3 a session (its check-in code, read by QRCodeCaptureActivity).
	 */
	protected String generateQRCodeString(int kind, int id) {
		// E.g. conference 12, kind 2 and user 345 give "confpal:12:2:345". With no conference, the
		// id part is 0.
		return "confpal:" + (conference == null ? 0 : conference.getId()) + ":" + kind + ":" + id;
	}

	// ================ views ================ //

	/** Images of HTML texts: drawables named by the img source ("note" or "note.png"). */
	protected Html.ImageGetter getImageGetter() {
		return new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// The regex drops everything up to the last slash and from the first dot on, so
				// "img/note.png" becomes "note". An unknown name gives 0, and no drawable is
				// returned.
				int id = source == null ? 0 : getResIdByName(source.replaceAll("^.*/|\\..*$", ""));
				if (id <= 0)
					return null;
				Drawable d = getResources().getDrawable(id);
				// Drawables without an intrinsic size get a 20 dp square (30 px at density 1.5),
				// so they still take space in the text.
				int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getDp(20);
				int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getDp(20);
				d.setBounds(0, 0, w, h);
				return d;
			}
		};
	}

	protected void loadWebViewContent(WebView webView, String html) {
		// A null text loads an empty page; the text is given as UTF-8 HTML.
		webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
	}

	protected void hiddeIME(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token names the window whose keyboard is closed.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Takes the focus from the focused text field, so its focus listener keeps what was typed. */
	protected void clearEditTextFocus() {
		View focused = getWindow().getCurrentFocus();
		// Only text fields lose the focus; other focused views are left alone. This fires the
		// comment listeners set in initSurveyPage, which save on focus loss.
		if (focused instanceof EditText)
			focused.clearFocus();
	}

	protected int getDp(int dp) {
		// Rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, plus 0.5 is 23.0, which
		// truncates to 23.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The drawable of that name, 0 when there is none. */
	protected int getResIdByName(String name) {
		if (StringUtil.isEmpty(name))
			return 0;
		// getIdentifier answers 0 for an unknown name, so callers test for 0 or below.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	// ================ notes, slides, surveys ================ //

	/**
	 * After the note editor (request 10000) the note icon shows whether the user's note on the object
	 * has a text.
	 */
	protected void onActivityResultForNote(int requestCode, int resultCode, String objectKind, ImageView noteIcon,
			int objectId, int noteType) {
		// Only the note editor's request code 10000 is handled, so screens may call this from any
		// onActivityResult. The note is read again from the store rather than passed back.
		if (requestCode != 10000)
			return;
		Note note = Configuration.findNoteByObjectIdTypeAndUserId(objectId, noteType, user.getId());
		// A note that exists but has an empty body still shows the blank icon.
		int icon = (note != null && StringUtil.isNotEmpty(note.getBody())) ? R.drawable.note : R.drawable.note_blank;
		if (noteIcon != null)
			noteIcon.setImageResource(icon);
		if (noteActionItem != null)
			noteActionItem.setIcon("" + icon);
	}

	/**
	 * Downloads the presentation's file, marks the presentation downloaded, shows the slide icon on
	 * slideIcon (if any) and opens the file in the phone's PDF viewer.
	 */
	protected void slideDownload(final Presentation p, final ImageView slideIcon) {
		int attachmentId = p.getAttachmentId();
		String fileName = p.getSubject();
		// A presentation without its own attachment id uses the first file of its attachment list;
		// an empty list ends here with a message.
		if (attachmentId == 0) {
			List<Attachment> attachments = Configuration.loadAttachmentsForProduct(p.getAttachmentlistId());
			if (attachments.isEmpty()) {
				toast(R.string.txt_TIPS_NO_FILE_IN_DB);
				if (loadingDialog != null)
					loadingDialog.dismiss();
				return;
			}
			attachmentId = attachments.get(0).getId();
			fileName = attachments.get(0).getFileName();
		}
		// Needs the static conference to be set, as initialize makes sure of whenever one is
		// stored.
		String url = Constants.URL_PREFIX_FILE_ATTACHMENT + conference.getId() + "&id=" + attachmentId;
		// Characters other than letters, digits, underscore, dot and hyphen become underscores,
		// and the attachment id is put in front. E.g. id 77 and "Deck (v2).pdf" give
		// "77-Deck__v2_.pdf"; a null name gives "77-slides.pdf".
		fileName = attachmentId + "-" + (fileName == null ? "slides.pdf" : fileName.replaceAll("[^\\w.-]", "_"));
		DataLoader.sGetFile(url, fileName, new Response.Listener<String>() {
			@Override
			public void onResponse(String path) {
				if (loadingDialog != null)
					loadingDialog.dismiss();
				// Only presentations with an id are marked. The same time is kept on the object
				// and in the store.
				if (p.getId() > 0) {
					p.setTimestamp(System.currentTimeMillis());
					Configuration.setPresentationDownloaded(p.getId(), p.getTimestamp());
				}
				if (slideIcon != null)
					slideIcon.setImageResource(R.drawable.slide);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The file is offered through FileProvider.uriFor with a read grant, so the viewer
				// app can open it.
				intent.setDataAndType(FileProvider.uriFor(new File(path)), "application/pdf");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					// Without a PDF viewer, startActivity throws; its message is shown instead.
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(BaseActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Every outcome dismisses the dialog, so a screen that showed loadingDialog need
				// not track the download itself.
				if (loadingDialog != null)
					loadingDialog.dismiss();
				toast(R.string.txt_TIPS_UNSUCCESSFUL);
			}
		});
	}

	/** The same download for a file whose loading dialog is showing; the dialog is dismissed when done. */
	protected void loadingPdfAndShow(Presentation p, ImageView slideIcon) {
		slideDownload(p, slideIcon);
	}

	/**
	 * One block per indicator of the scorecard's survey: its text, a 5-star score and a comment,
	 * filled with the stored answers. A score is kept when changed, a comment when its field loses
	 * the focus.
	 */
	protected void initSurveyPage(TableLayout table, final Scorecard card) {
		// A card without an id takes the id of a stored card that matches it, so its earlier
		// answers are found. Otherwise no answers are loaded, and every indicator starts empty.
		if (card.getId() <= 0) {
			Scorecard stored = DataLoader.findScorecard(card);
			if (stored != null)
				card.setId(stored.getId());
		}
		List<ScorecardAnswer> answers = card.getId() > 0 ? DataLoader.loadScorecardAnswers(card.getId())
				: new ArrayList<ScorecardAnswer>();
		for (SurveyIndicator indicator : DataLoader.loadSurveyIndicators(card.getSurveyId())) {
			final int indicatorId = indicator.getIndicatorId();
			LinearLayout block = new LinearLayout(this);
			block.setOrientation(LinearLayout.VERTICAL);
			block.setPadding(getDp(8), getDp(8), getDp(8), getDp(8));
			TextView text = new TextView(this);
			text.setText(Html.fromHtml(indicator.getBody() == null ? "" : indicator.getBody()));
			final RatingBar score = new RatingBar(this);
			score.setNumStars(5);
			score.setStepSize(1);
			final EditText comment = new EditText(this);
			// When several answers share the indicator, the last one in the list wins.
			for (ScorecardAnswer answer : answers) {
				if (answer.getIndicatorId() == indicatorId) {
					score.setRating(answer.getScoreInt());
					comment.setText(answer.getComment());
				}
			}
			score.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
					// Fires on every rating change and saves the score with whatever the comment
					// field holds at that moment; the int cast is exact because the step size is
					// 1.
					DataLoader.saveScorecardAnswer(card, indicatorId, (int) rating, comment.getText().toString());
				}
			});
			comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Saving happens on focus loss, which clearEditTextFocus can force before a
					// screen closes.
					if (!hasFocus)
						DataLoader.saveScorecardAnswer(card, indicatorId, (int) score.getRating(),
								comment.getText().toString());
				}
			});
			block.addView(text);
			block.addView(score, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			block.addView(comment);
			// Each indicator's block is added straight to the table as one child.
			table.addView(block);
		}
	}

	// ================ connections, sharing, contacts ================ //

	/**
	 * True sends connection requests at once (sendDirectConnRequest); false, as in this app, opens
	 * the business-card screen first.
	 */
	protected boolean getDirectContacted() {
		// Screens read this to choose between sendDirectConnRequest and the business-card screen.
		// Here it always answers false, so only an override changes the path.
		return false;
	}

	/**
	 * Sends the current user's connection request to toUserId with the message (every caller's
	 * action is "connect").
	 */
	protected void sendDirectConnRequest(String action, int toUserId, String message) {
		// The message is encoded with Uri.encode, and the device query from getDeviceInfo is
		// appended. The conference and the user must be set.
		String url = Constants.URL_PREFIX_SEND_CONN_REQUEST_CONNECT + conference.getId() + "&fmuserid=" + user.getId()
				+ "&touserid=" + toUserId + "&msg=" + Uri.encode(message) + "&" + getDeviceInfo();
		try {
			// The listener gets this activity and the two callbacks found by reflection. If either
			// lookup fails, NoSuchMethodException lands in the catch, and no request is sent
			// beyond a log line.
			AsyncRunner.request(2, url, null, "POST", new ConfpalListenerWithMethod(this, 3, "message",
					SimpleResult.class, -1, sendConnRequestCompletedMethod(), sendConnRequestFailedMethod()));
		} catch (Exception e) {
			Log.e(LOG_PREFIX_CONFPAL, "sendDirectConnRequest: " + e.getMessage());
		}
	}

	public static Method sendConnRequestCompletedMethod() throws NoSuchMethodException {
		// Looked up by name on BaseActivity, so renaming the method breaks this lookup. Invoking
		// the Method on a subclass instance runs that subclass's override, such as
		// BizCardActivity's.
		return BaseActivity.class.getDeclaredMethod("sendConnRequestCompleted", Object.class);
	}

	public static Method sendConnRequestFailedMethod() throws NoSuchMethodException {
		return BaseActivity.class.getDeclaredMethod("sendConnRequestFailed", ConfpalException.class);
	}

	/**
	 * Shows the server's answer to a connection request ("Request sent", "Connected", ...) and
	 * loads the user's requests and contacts again into the store.
	 */
	public void sendConnRequestCompleted(Object result) {
		// A result that is not a SimpleResult, or has an empty message, shows no toast but still
		// leads to the reloads.
		String message = result instanceof SimpleResult ? ((SimpleResult) result).getMessage() : null;
		if (StringUtil.isNotEmpty(message))
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		// Both reloads start whatever the message was, keyed by the current user's id.
		DataLoader.sloadConnRequest(user.getId(), null, null);
		DataLoader.sloadContact(user.getId(), null, null);
	}

	public void sendConnRequestFailed(ConfpalException ex) {
		Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
	}

	/** Lets the phone share the text (Twitter or any other app that takes text). */
	protected void sendToTwitter(String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		// A chooser is always shown, titled with the Twitter label, so any app that takes text can
		// be picked.
		startActivity(Intent.createChooser(intent, I18nUtil.getStr(this, R.string.txt_ShareonTwitter)));
	}

	/** What runs once the phone grants the permissions permitted() asked for. */
	private Runnable onPermitted;

	/**
	 * True when the phone has granted the permissions; otherwise asks the user for those missing
	 * (SDK 23 on) and answers false, and then runs action once all are granted.
	 */
	protected boolean permitted(Runnable action, String... permissions) {
		List<String> missing = new ArrayList<String>();
		// Below SDK 23 no permission is ever counted as missing, so the method answers true at
		// once.
		for (String permission : permissions)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		if (missing.isEmpty())
			return true;
		// Only one pending action is kept; a second request made before the answer replaces it.
		onPermitted = action;
		// Request code 10001 is checked in onRequestPermissionsResult to tell this request apart.
		requestPermissions(missing.toArray(new String[0]), 10001);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The action is taken and cleared first, so it runs at most once, and a denial drops it
		// for good.
		Runnable action = onPermitted;
		onPermitted = null;
		// Any single denial cancels the action. An empty results array, as for a cancelled
		// request, fails the length check below.
		for (int result : grantResults)
			if (result != PackageManager.PERMISSION_GRANTED)
				return;
		if (requestCode == 10001 && grantResults.length > 0 && action != null)
			action.run();
	}

	/**
	 * Adds the user to the phone's contacts: name, phones, e-mails, organization and the photo from
	 * the thumbnail file (if any).
	 */
	protected void exportDirectly(int userId, String thumbnailPath) {
		// Asks for WRITE_CONTACTS when it is missing and returns. Once it is granted, the lambda
		// calls this method again with the same arguments, and permitted then answers true.
		if (!permitted(() -> exportDirectly(userId, thumbnailPath), android.Manifest.permission.WRITE_CONTACTS))
			return;
		// An unknown user id skips the export and shows the failure toast.
		User u = Configuration.findUserById(userId);
		boolean done = false;
		if (u != null) {
			try {
				ContentResolver resolver = getContentResolver();
				ContentValues values = new ContentValues();
				// A null account type and name create a contact that is not tied to any account.
				values.putNull(RawContacts.ACCOUNT_TYPE);
				values.putNull(RawContacts.ACCOUNT_NAME);
				// The new raw contact's id ties every data row below to it.
				long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
				insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, u.getFirstName(),
						StructuredName.FAMILY_NAME, u.getLastName(), StructuredName.SUFFIX, u.getSuffix());
				// Each insertData call adds a row only when its first value is set, so a user
				// without a cell phone gets no mobile row.
				insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, u.getPhone(), Phone.TYPE, Phone.TYPE_WORK);
				insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, u.getCellphone(), Phone.TYPE, Phone.TYPE_MOBILE);
				// Up to three e-mail rows, all typed as work.
				for (String email : new String[] { u.getEmail(), u.getEmail1(), u.getEmail2() })
					insertData(rawId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE, Email.TYPE_WORK);
				insertData(rawId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, u.getOrganization(),
						Organization.TITLE, u.getTitle());
				File thumbnail = thumbnailPath == null ? null : new File(thumbnailPath);
				if (thumbnail != null && thumbnail.isFile()) {
					// The whole file is read into memory, sized by its length, and stored as the
					// contact's photo bytes.
					byte[] photo = new byte[(int) thumbnail.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(thumbnail));
					in.readFully(photo);
					in.close();
					insertData(rawId, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo);
				}
				// Reached only if every insert succeeded; any exception is logged and leads to the
				// failure toast.
				done = true;
			} catch (Exception e) {
				Log.e(LOG_PREFIX_CONFPAL, "exportDirectly: " + e.getMessage());
			}
		}
		toast(done ? R.string.btn_done : R.string.txt_TIPS_UNSUCCESSFUL);
	}

	/** One data row of a raw contact from key, value pairs; a row whose first value is empty is left out. */
	private void insertData(long rawId, String mimeType, Object... keyValues) {
		// The values come as key, value, key, value, and only the first value decides whether the
		// row is written. E.g. (NUMBER, null, TYPE, WORK) writes nothing.
		if (keyValues[1] == null || "".equals(keyValues[1]))
			return;
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < keyValues.length; i += 2) {
			Object value = keyValues[i + 1];
			// Byte arrays are stored as blobs. Other non-null values, such as the int phone types,
			// are stored as their text, and null values are left out of the row.
			if (value instanceof byte[])
				values.put((String) keyValues[i], (byte[]) value);
			else if (value != null)
				values.put((String) keyValues[i], value.toString());
		}
		getContentResolver().insert(Data.CONTENT_URI, values);
	}

	// ================ device ================ //

	/** The device as URL query parameters: "device=...&os=...&app=..." (values URL-encoded). */
	public static String getDeviceInfo() {
		// Joins the entries in insertion order with "&", encoding each value (spaces become %20).
		// The app entry appears only after getDeviceInfoMap has run once, since this static method
		// never adds it.
		StringBuilder info = new StringBuilder();
		for (Map.Entry<String, String> e : deviceInfoMap.entrySet()) {
			info.append(info.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
		}
		return info.toString();
	}

	/** Adds the app's version to the device info and answers it. */
	protected Map<String, String> getDeviceInfoMap() {
		try {
			// Writes into the shared static map, so the version stays there for every later
			// getDeviceInfo call; a failed lookup leaves the map without it.
			deviceInfoMap.put("app", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			Log.e(LOG_PREFIX_CONFPAL, "getDeviceInfoMap: " + e.getMessage());
		}
		return deviceInfoMap;
	}

	/** The phone's ANDROID_ID, or a random id kept in the preferences when it has none. */
	protected String getUniqueDeviceId() {
		// ANDROID_ID is used when present. Only an empty one falls back to kDeviceId, which is
		// created once and then reused across launches.
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtil.isEmpty(id)) {
			id = mSP.getString("kDeviceId", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				mSP.edit().putString("kDeviceId", id).apply();
			}
		}
		return id;
	}

	/** The edition of the stored conference, 0 when none is stored. */
	protected int getEdition() {
		// Reads the stored conference on each call instead of the static field, so the answer
		// follows the store rather than the static conference.
		Conference stored = Configuration.loadConference();
		return stored == null ? 0 : stored.getEdition();
	}

	/** Overridden by the splash screen; nothing here reacts to shaking. */
	protected void registerShakerListener() {
	}

	/** The counterpart of registerShakerListener. */
	protected void removeShakerListener() {
	}
}
