/*
 * Shows the detail screen for one conference attendee. onCreate reads the attendee and an optional
 * notification id from the intent, cancels that notification, and loads any pending connection
 * requests in both directions. It then swaps the intent's attendee for the stored record, draws
 * the profile and the speaker sessions, and starts a network load that redraws the profile when it
 * returns. displayAttendeeInfo builds the icon row and a matching list of action items in
 * groupsAction, and actionItemClick dispatches by item id to the same click handlers the icons
 * use. Connection replies and the sharing-message fetch go through AsyncRunner, with callbacks
 * passed as reflective Method objects.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.ConnRequest;
import com.solnovik.confpal.c.model.Group;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.SimpleMessage;
import com.solnovik.confpal.c.model.SimpleResult;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.AsyncRunner;
import com.solnovik.confpal.c.util.ConfpalException;
import com.solnovik.confpal.c.util.ConfpalListenerWithMethod;
import com.solnovik.confpal.c.util.ConfpalParameters;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

/**
 * Activity for the attendee_detail layout. Click handlers, redraws and the lifecycle callbacks all
 * read the attendee and the two connection requests kept in fields, so they see the latest values
 * set by onCreate or by the network load.
 */
public class AttendeeDetailActivity extends BaseActivity {

	/**
	 * Tag used by every Log call in this class.
	 */
	public static final String LOG_PREFIX_CONFPAL = "AttendeeDetailActivity";

	// Attendee userId taken from the attendee passed in the intent
	private int attendeeUserId = -1;

	/**
	 * After onCreate this holds the stored record for this viewer, not the intent's copy. It is
	 * null when the intent carried no attendee or when no stored record was found. The photo
	 * callback replaces it again after the user load.
	 */
	private Attendee attendee = null;

	/**
	 * Builder for the chat error dialog. A new one is created for each failure, so only the latest
	 * is held here.
	 */
	private AlertDialog.Builder alertBox;

	/**
	 * Kept in a field so favoriteClick can swap the star image after toggling.
	 */
	private ImageView ivFavorite;
	/**
	 * Passed to onActivityResultForNote so the note icon can reflect a note saved in the note
	 * screen.
	 */
	private ImageView ivNote;

	/**
	 * Request the current user sent to this attendee. It is loaded once in onCreate. When it or
	 * the other request is non-null, the connect icon and its action item are left out.
	 */
	private ConnRequest connRequestToUser = null;
	/**
	 * Request this attendee sent to the current user. It is loaded once in onCreate. It drives the
	 * accept and ignore panel, and sendClick reads its sender id.
	 */
	private ConnRequest connRequestFromUser = null;

	/**
	 * Order matters here: initialize runs before any use of thisIntent or titleView, and both
	 * connection requests are loaded before displayAttendeeInfo reads them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.initialize(savedInstanceState, R.layout.attendee_detail, -1);

		// The default is -1, so opening the screen without a notification id skips the cancel
		// below. Only positive ids are cancelled.
		int noticeId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.noticeId", -1);

		// May be null. In that case only the default title is shown: no sessions, no header action
		// button and no network load.
		this.attendee = (Attendee) thisIntent.getSerializableExtra("com.solnovik.confpal.c.activity.attendee");

		// Clear notification
		if (noticeId > 0) {
			// Cancelling by id removes the notification that opened this screen, so it does not
			// stay in the tray after the user acts on it.
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(noticeId);
		}

		// Default title
		titleView.setText(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_Attendee));

		// All drawing and loading below needs an attendee. Without one the screen keeps only the
		// default title set just above.
		if (attendee != null) {
			// The title comes from the intent's copy, before the stored record replaces it.
			titleView.setText(getUserNameCredentials(attendee));
			this.attendeeUserId = attendee.getUserId();

			// loadConnectionRequestFromUser
			connRequestFromUser = Configuration.loadConnectionRequestFromUser(attendeeUserId);
			// Both request fields must be set before displayAttendeeInfo, because that method
			// reads them to choose the connect icon and the request panels.
			connRequestToUser = Configuration.loadConnectionRequestToUser(attendeeUserId);

			// The attendee from the intent is replaced by the stored record for this viewer.
			// displayAttendeeInfo returns without drawing if the result is null, and so does the
			// rest of the screen.
			attendee = Configuration.loadAttendeeByUserId(attendeeUserId, super.user.getId());

			displayAttendeeInfo(attendee);
			if (attendee == null)
				return;

			// speaker sessions
			// ==========================================================
			TableLayout tableLayout = (TableLayout) findViewById(R.id.attendeeDetailTL);

			// Sessions for this speaker as seen by the current user. The size is read with no null
			// check, so the loader is expected to return a list, possibly empty.
			List<Session> slides = Configuration.loadSpeakerSessions(super.user.getId(), attendee.getUserId());
			// One bold header row on the dark gray background is added only when there is at least
			// one session. Each session then gets one row below it.
			if (slides.size() > 0) {
				TableRow row = new TableRow(this);
				TextView textView = new TextView(this);
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT, 1);
				textView.setPadding(0, 10, 0, 10);
				params.setMargins(0, 0, 0, 0);
				textView.setLayoutParams(params);
				textView.setTextColor(Color.BLACK);
				textView.setText(I18nUtil.getStr(this, R.string.txt_Sessions));
				textView.setTextSize(15.0F);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));
				row.addView(textView);
				tableLayout.addView(row);
			}
			// Loop the speaker slides data to add into layout
			for (int k = 0; k < slides.size(); k++) {
				// Declared final so the row's click listener can pass this session to the program
				// screen.
				final Session program = slides.get(k);

				TableRow row = new TableRow(AttendeeDetailActivity.this);

				LayoutInflater inflater = LayoutInflater.from(AttendeeDetailActivity.this);
				// Inflated with a null root, so the layout params are set by hand just below. No
				// parent supplies them at inflation time.
				LinearLayout programLayout = (LinearLayout) inflater.inflate(R.layout.attendee_detail_slide_line, null);

				TableRow.LayoutParams paramsLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT, 1);
				paramsLayout.setMargins(0, 0, 0, 0);
				programLayout.setLayoutParams(paramsLayout);

				TextView programNameTV = (TextView) programLayout.findViewById(R.id.attendeeDetailSlideTV);
				programNameTV.setText(program.getName());
				// The same color is applied to the name and the date info, so each row is drawn in
				// its session's color.
				programNameTV.setBackgroundColor(StringUtil.convertToAndroidColor(program.getColor()));

				TextView sessionInfoTV = (TextView) programLayout.findViewById(R.id.attendeeDetailSlideContentTV);

				ImageView programIcon = (ImageView) programLayout.findViewById(R.id.attendeeDetailSlideIV);
				// The session icon is hidden in every row.
				programIcon.setVisibility(View.GONE);

				// Set the session detail info. Multiple sessions case
				String sessionInfoContent = getSessionDateInfo(program, 1);

				// getSessionDateInfo with 1 can return null. The info view then keeps its layout
				// text, but still gets the session color.
				if (sessionInfoContent != null)
					sessionInfoTV.setText(sessionInfoContent);
				sessionInfoTV.setBackgroundColor(StringUtil.convertToAndroidColor(program.getColor()));

				// The listener is on the whole row, so a tap anywhere in it opens
				// ProgramDetailActivity with this session as an extra.
				row.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.solnovik.confpal.c.activity.program", program);
						intent.setClass(AttendeeDetailActivity.this, ProgramDetailActivity.class);
						startActivity(intent);
					}
				});

				// Row layout: one inflated line per TableRow, added to the table after the header.
				row.addView(programLayout);

				tableLayout.addView(row);
			}

			// Load the user photo and refresh the attendee info
			// ================================================
			DataLoader.sloadOneUser(attendee, new Response.Listener<User>() {

				// Runs when the user load succeeds. The photo is fetched from the photo URL prefix
				// plus the returned user id and the conference id, shown at 120 by 150 in the top
				// image view, with the unknown drawable as placeholder.
				@Override
				public void onResponse(User response) {
					DataLoader.sGetNetworkImage(
							Constants.URL_PREFIX_FILE_USERPHOTO + response.getId() + "&confid=" + conference.getId(),
							(CustomNetworkImageView) findViewById(R.id.attendeeDetailIV), R.drawable.unknown, ImageView.ScaleType.FIT_CENTER, response.getPhoto(),
							120, 150, null, null);

					// The stored record is read again after the load, and the profile is drawn a
					// second time from it. displayAttendeeInfo clears groupsAction first, so this
					// redraw does not duplicate action items.
					attendee = Configuration.loadAttendeeByUserId(attendeeUserId, user.getId());
					displayAttendeeInfo(attendee);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed load is only logged. The screen keeps what was drawn from the
					// stored record.
					Log.e(LOG_PREFIX_CONFPAL, "sLoadOneUser: " + error.getLocalizedMessage());
				}

			});

			// The header button opens the action window, which lists the items displayAttendeeInfo
			// placed in groupsAction.
			enableHeaderRightButton(R.drawable.btn_signin, R.string.btn_actions, 0, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showWindowAction(v);
				}
			});

		}
	}

	/**
	 * Fills the profile and rebuilds the icon row and groupsAction. It can run twice: once in
	 * onCreate and again after the user load. Contact sections are only ever switched to visible
	 * here, so a second pass adds views but does not hide ones shown by the first. allowViewDetail
	 * needs a contact link or allUsersAsContacts, and also needs the value 2 bit of
	 * getDirectoryOptout to be clear. For example, a connection with opt-out value 2 still gives
	 * false.
	 */
	private void displayAttendeeInfo(final Attendee attendee) {

		// A null attendee leaves every view untouched.
		if (attendee == null)
			return;

		// The same name text is used for the title area and the main name view.
		String userNameCredentials = getUserNameCredentials(attendee);
		((TextView) findViewById(R.id.attendeeDetailTV)).setText(userNameCredentials);
		((TextView) findViewById(R.id.attendeeDetailTV2)).setText(getUserTitles(attendee));

		// Check if two users are connected
		boolean isConnected = Configuration.attendeeIsAContact(attendee.getUserId(), user.getId());

		// allUsersAsContacts-whether all users in the
		// conference have been established between each other
		// as contacts by default
		boolean allowViewDetail = isConnected || (Configuration.findBoolConfigByKey("allUsersAsContacts"));

		// Not opt out detail
		allowViewDetail = allowViewDetail && ((attendee.getDirectoryOptout() & 2) == 0);

		// ================Initialize the action button list ===========//
		groupsAction.clear();

		// The favorite item with id 1 is always added first, right after groupsAction is cleared.
		// The other items follow in icon order.
		favoriteActionItem = getActionItem(1);
		groupsAction.add(favoriteActionItem);

		// Display favorite
		ivFavorite = (ImageView) findViewById(R.id.attendeeDetailIconFavorite);
		// Any positive getInterests counts as favorite. For example, 1 gives the cut star and the
		// YES text, and 0 gives the plus star and the NO text.
		if (attendee.getInterests() > 0) {
			ivFavorite.setImageResource(R.drawable.star_cut);
			ivFavorite.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ACTION_FAVORITE_TEXT_YES));

			favoriteActionItem.setDname(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_YES));
			// Action item icons are stored as the decimal string of the drawable resource id.
			favoriteActionItem.setIcon("" + R.drawable.star_cut);
		} else {
			favoriteActionItem.setDname(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_NO));
			favoriteActionItem.setIcon("" + R.drawable.star_plus);

			ivFavorite.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ACTION_FAVORITE_TEXT_NO));
		}
		// The listener captures this method's attendee parameter. It is the same object as the
		// field when called from onCreate or the photo callback.
		ivFavorite.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				favoriteClick(attendee);
			}

		});

		// Display take note
		// Hide my note tab
		ivNote = (ImageView) findViewById(R.id.attendeeDetailIconNote);
		// The note icon and the note item with id 2 exist only when hideMyTab is off. Otherwise
		// the icon is hidden and no item is added.
		if (!Configuration.findBoolConfigByKey("hideMyTab")) {

			noteActionItem = getActionItem(2);
			groupsAction.add(noteActionItem);

			// Type 1 marks notes about a person. noteClick and onActivityResult pass the same type
			// with the attendee's user id.
			Note note = Configuration.findNoteByObjectIdTypeAndUserId(attendee.getUserId(), 1, super.user.getId());

			// See if it has notes
			if (note != null && StringUtil.isNotEmpty(note.getBody())) {
				// The filled note icon is used only when the stored note has a non-empty body. A
				// missing note or an empty body keeps the blank icon.
				ivNote.setImageResource(R.drawable.note);

				noteActionItem.setIcon("" + R.drawable.note);
			} else {

				noteActionItem.setIcon("" + R.drawable.note_blank);
			}

			ivNote.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_WriteNotes));
			ivNote.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					noteClick(attendee);
				}

			});
		} else {
			ivNote.setVisibility(View.GONE);
		}

		// Display contact
		ImageView contactIcon = (ImageView) findViewById(R.id.attendeeDetailIconContact);

		// Offer a connection request only when not connected yet and no request is pending
		if (((attendee.getDirectoryOptout() & 2) == 0) && !Configuration.findBoolConfigByKey("disableConnection")
				&& !allowViewDetail && this.connRequestToUser == null && this.connRequestFromUser == null) {

			// Example: opt-out 0, disableConnection off, no contact link, allUsersAsContacts off
			// and no pending request in either direction. All five checks pass, so the icon and
			// item 4 are added.
			contactIcon.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_SendConnectionRequest));

			// Item 4 routes to contactClick through actionItemClick.
			groupsAction.add(getActionItem(4));

			contactIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					contactClick(attendee);
				}

			});
		} else {
			contactIcon.setVisibility(View.GONE);
		}

		// Display export
		ImageView exportIcon = (ImageView) findViewById(R.id.attendeeDetailIconExportContact);
		// Export is offered only when full detail is allowed. Example: not a contact and
		// allUsersAsContacts off gives no export, regardless of the opt-out bits.
		if (allowViewDetail) {

			// Item 13 routes to exportContactClick.
			groupsAction.add(getActionItem(13));

			exportIcon.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ExportToCalendar));

			exportIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					exportContactClick();
				}

			});
		} else {
			exportIcon.setVisibility(View.GONE);
		}

		// Display twitter
		ImageView twitterIcon = (ImageView) findViewById(R.id.attendeeDetailIconTwitter);
		// Sharing needs the value 8 bit set in getFunctions and disableSocialSharing off. Example:
		// functions 9 passes, functions 1 does not.
		if (((attendee.getFunctions() & 8) > 0) && (!Configuration.findBoolConfigByKey("disableSocialSharing"))) {

			// Item 11 routes to twitterClick.
			groupsAction.add(getActionItem(11));

			twitterIcon.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ShareonTwitter));

			twitterIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					twitterClick(attendee);
				}

			});
		} else {
			twitterIcon.setVisibility(View.GONE);
		}

		// Display chat, not for user itself
		ImageView chatIcon = (ImageView) findViewById(R.id.attendeeDetailIconChat);
		// Chat is blocked by bit 4 of getDirectoryOptout. It also needs supportMessaging on and an
		// attendee whose getUserId differs from the current user id.
		if (((attendee.getDirectoryOptout() & 4) == 0) && (Configuration.findBoolConfigByKey("supportMessaging"))
				&& (attendee.getUserId() != super.user.getId())) {

			// Item 12 routes to chatClick.
			groupsAction.add(getActionItem(12));

			chatIcon.setContentDescription(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_Chat));

			chatIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					chatClick(attendee);
				}

			});
		} else {
			chatIcon.setVisibility(View.GONE);
		}

		// ===============================================================//

		// Display the contact request information
		if (this.connRequestFromUser != null) {
			// This panel is shown only when the attendee sent a request. The format arguments are
			// first name, last name, request date and request time, followed by the name again.
			String connMessage = connRequestFromUser.getPersonalMsg();

			String personalMsg = StringUtil.myTrim(connMessage);
			// A message counts only if its trimmed text is non-empty. Then the template that
			// mentions a message is used and the message view is shown. A blank message uses the
			// plain template and keeps the message view hidden.
			if ((personalMsg != null) && (personalMsg.length() > 0)) {
				((TextView) findViewById(R.id.contactMessageTitleTV)).setText(StringUtil.myTrim(MessageFormat.format(I18nUtil.getStr(
						AttendeeDetailActivity.this, R.string.txt_ContactRequestWithMessageTips), connRequestFromUser.getFirstName(),
						connRequestFromUser.getLastName(), TimeUtil.getReadableDate(connRequestFromUser.getRequestTime()), TimeUtil
								.getReadableTime(connRequestFromUser.getRequestTime()), connRequestFromUser.getFirstName(), connRequestFromUser
								.getLastName())));

				LinearLayout contactMessageLL = (LinearLayout) findViewById(R.id.contactMessageLL);
				contactMessageLL.setVisibility(View.VISIBLE);

				TextView contactTV = (TextView) findViewById(R.id.contactMessageTV);
				contactTV.setText(personalMsg);

				contactTV.setVisibility(View.VISIBLE);

			} else {
				((TextView) findViewById(R.id.contactMessageTitleTV)).setText(StringUtil.myTrim(MessageFormat.format(I18nUtil.getStr(
						AttendeeDetailActivity.this, R.string.txt_ContactRequestTips), connRequestFromUser.getFirstName(), connRequestFromUser
						.getLastName(), TimeUtil.getReadableDate(connRequestFromUser.getRequestTime()), TimeUtil.getReadableTime(connRequestFromUser
						.getRequestTime()), connRequestFromUser.getFirstName(), connRequestFromUser.getLastName())));

				LinearLayout contactMessageLL = (LinearLayout) findViewById(R.id.contactMessageLL);
				contactMessageLL.setVisibility(View.VISIBLE);
			}

			// The accept and ignore buttons appear only for a request from the attendee, because
			// sendClick needs its sender id.
			LinearLayout contactActionLL = (LinearLayout) findViewById(R.id.contactActionLL);
			contactActionLL.setVisibility(View.VISIBLE);

			// Click
			Button connectBtn = (Button) findViewById(R.id.connRequestAcceptBtn);
			connectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// true sends the connect reply with a greeting; false sends the ignore reply.
					sendClick(true);
				}

			});

			Button ignoreBtn = (Button) findViewById(R.id.connRequestIgnoreBtn);
			ignoreBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignoring sends the ignore URL with an empty message.
					sendClick(false);
				}

			});
		}

		// Display the contact send information
		if (this.connRequestToUser != null) {
			((TextView) findViewById(R.id.contactMessageTitleTV)).setText(StringUtil.myTrim(MessageFormat.format(I18nUtil.getStr(
					AttendeeDetailActivity.this, R.string.txt_ConnectionRequestSentAt), connRequestToUser.getFirstName(), connRequestToUser
					.getLastName(), TimeUtil.getReadableDate(connRequestToUser.getRequestTime()), TimeUtil.getReadableTime(connRequestToUser
					.getRequestTime()))));

			// This block runs after the from-request block. If both requests exist, this
			// sent-request title replaces the earlier text in the shared title view.
			LinearLayout contactMessageLL = (LinearLayout) findViewById(R.id.contactMessageLL);
			contactMessageLL.setVisibility(View.VISIBLE);
		}

		// This local user shadows the field of the same name and holds the attendee's stored
		// account. When it is null, no contact or social section is shown.
		User user = Configuration.findUserById(attendee.getUserId());

		if (user != null) {

			String tempStr = user.getPhone();
			// Phone, mobile, both emails and the full address are gated by allowViewDetail. URL,
			// LinkedIn, the sharing handle and Facebook further down show whenever they are
			// non-empty.
			if (allowViewDetail && (tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailWorkPhoneTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeWorkPhoneLL)).setVisibility(View.VISIBLE);
			}

			tempStr = user.getCellphone();
			if (allowViewDetail && (tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailMobilePhoneTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeMobilePhoneLL)).setVisibility(View.VISIBLE);
			}

			tempStr = user.getEmail1();
			if (allowViewDetail && (tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailEmailTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeEmailLL)).setVisibility(View.VISIBLE);
			}

			tempStr = user.getEmail2();
			if (allowViewDetail && (tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {

				((TextView) findViewById(R.id.attendeeDetailEmail2TV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeEmail2LL)).setVisibility(View.VISIBLE);
			}

			// The full address is assembled from the six address parts, then checked like the
			// other fields.
			tempStr = StringUtil.getFullAddress(user.getAddrStreet1(), user.getAddrStreet2(), user.getAddrCity(), user.getAddrState(),
					user.getAddrZip(), user.getAddrCountry());

			// When full detail is not allowed, or the full address is empty, the branch below may
			// show only city, state and country, provided displayAttendeeAddr is on.
			if (allowViewDetail && (tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailAddressTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeAddressLL)).setVisibility(View.VISIBLE);
			}
			// Display half address
			else if (Configuration.findBoolConfigByKey("displayAttendeeAddr")) {
				String halfAddr = StringUtil.getHalfFullAddress(user.getAddrCity(), user.getAddrState(), user.getAddrCountry());

				TextView halfAddrTV = (TextView) findViewById(R.id.attendeeDetailAddrTV);
				// An empty half address leaves its view hidden.
				if (halfAddr.length() > 0) {
					halfAddrTV.setText(StringUtil.myTrim(halfAddr));
					halfAddrTV.setVisibility(View.VISIBLE);
				}
			}

			tempStr = user.getUrl();
			if ((tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailURLTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeURLLL)).setVisibility(View.VISIBLE);
			}

			tempStr = user.getLinkedin();
			if ((tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailLinkedInTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeLinkedInLL)).setVisibility(View.VISIBLE);
			}

			tempStr = user.getTwitter();
			// A final copy of the raw, untrimmed value is kept for the click listener below.
			final String twitter = tempStr;
			if ((tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {
				((TextView) findViewById(R.id.attendeeDetailTwitterTV)).setText(StringUtil.myTrim(tempStr));
				LinearLayout twitterLL = (LinearLayout) findViewById(R.id.attendeeTwitterLL);
				twitterLL.setVisibility(View.VISIBLE);

				// Action - browser to view the attendee twitter url
				twitterLL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);

						// Link building: a value starting with http is opened as it is. A value
						// like "@abc" drops the @ and opens the profile base plus "abc". Any other
						// value is appended whole to the profile base.
						if (twitter.startsWith("http")) {
							intent.setData(Uri.parse(twitter));
						} else if (twitter.startsWith("@")) {
							intent.setData(Uri.parse("https://twitter.com/" + twitter.substring(1)));
						} else {
							intent.setData(Uri.parse("https://twitter.com/" + twitter.substring(0)));
						}

						startActivity(intent);
					}

				});
			}

			tempStr = user.getFacebook();
			if ((tempStr != null) && (StringUtil.myTrim(tempStr)).length() > 0) {

				((TextView) findViewById(R.id.attendeeDetailFacebookTV)).setText(StringUtil.myTrim(tempStr));
				((LinearLayout) findViewById(R.id.attendeeFacebookLL)).setVisibility(View.VISIBLE);
			}
		}

		// Display speaker bio
		if ((attendee.getBio() != null) && (StringUtil.myTrim(attendee.getBio()).length() > 0)) {

			// Bio text is shown only when its trimmed text is non-empty.
			TextView bioTV = (TextView) findViewById(R.id.attendeeDetailBioTV);

			// Text judged to be HTML is rendered through Html.fromHtml; other text is trimmed and
			// shown plain.
			if (StringUtil.isHtml(attendee.getBio())) {
				bioTV.setText(Html.fromHtml(attendee.getBio()));
			} else {
				bioTV.setText(StringUtil.myTrim(attendee.getBio()));
			}

			((LinearLayout) findViewById(R.id.attendeeBioLL)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replies to the attendee's connection request. The URL is built from the connect or ignore
	 * prefix, the conference id, the current user id, the request sender's id, the message and
	 * device info. It is sent as a POST, and the result goes to the completion or failure method
	 * given to the listener.
	 */
	private void sendClick(final boolean valid) {

		// Both values start empty, so if encoding throws they stay as set so far and the request
		// is still sent.
		String urlPrefix = "";

		String message = "";
		try {
			if (valid) {
				urlPrefix = Constants.URL_PREFIX_SEND_CONN_REQUEST_CONNECT;
				message = I18nUtil.getStr(this, R.string.txt_NiceMeetingYou);
				// The greeting is URL-encoded because it becomes the msg query value.
				message = URLEncoder.encode(message, "UTF-8");
			}
			// Disagree the request
			else {
				urlPrefix = Constants.URL_PREFIX_SEND_CONN_REQUEST_IGNORE;
			}

		} catch (Exception e) {

		}

		// Example: prefix P, conference 7, user 3 and sender 9 give
		// P7&fmuserid=3&touserid=9&msg=... followed by the device info. It relies on
		// connRequestFromUser being set, which holds because only the panel buttons call this
		// method.
		String url = String.format("%s" + conference.getId() + "&fmuserid=%d&touserid=%d&msg=%s&%s", urlPrefix, user.getId(), connRequestFromUser.getFromUserId(),
				message, getDeviceInfo());

		try {
			// The response under the message key is read into SimpleResult. Any exception while
			// setting up the request is logged and nothing else happens.
			AsyncRunner.request(2, url, null, "POST", new ConfpalListenerWithMethod(this,
					3, "message", SimpleResult.class, -1,
					AttendeeDetailActivity.sendConnRequestCompletedMethod(), AttendeeDetailActivity.sendConnRequestFailedMethod()));
		} catch (Exception ed) {
			Log.e(LOG_PREFIX_CONFPAL, "sendClick exception: " + ed.getMessage());
		}

	}

	/**
	 * Results from the note screen, opened with request code 10000, are forwarded with the
	 * attendee's user id and type 1, so ivNote can update.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResultForNote(requestCode, resultCode, "Attendee", ivNote, attendee.getUserId(), 1);
	}

	/**
	 * Toggles favorite status for a logged-in user; an id above 0 counts as logged in. Storage is
	 * keyed by attendee.getId(), not by the user id. Both branches end with a background sync of
	 * favorites.
	 */
	private void favoriteClick(Attendee attendee) {
		// Check if user has logined
		if (super.user.getId() > 0) {

			// User has clicked the favorite, and now it becomes not-
			// favorite.
			if (attendee.getInterests() > 0) {
				// Removing subtracts 1. For example, interests 1 becomes 0, which is what
				// displayAttendeeInfo treats as not favorite.
				attendee.setInterests(attendee.getInterests() - 1);
				Configuration.removeFavoritePeople(super.user.getId(), attendee.getId(), 1);

				Toast.makeText(AttendeeDetailActivity.this, I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_RemovedFromMyFavorite),
						Toast.LENGTH_LONG).show();

				// Change UI
				ivFavorite.setImageResource(R.drawable.star_plus);

				favoriteActionItem.setDname(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ACTION_FAVORITE_TEXT_NO));
				favoriteActionItem.setIcon("" + R.drawable.star_plus);
			} else {
				// Adding sets the low bit. For example, 0 becomes 1, and that value is saved.
				attendee.setInterests(attendee.getInterests() | 1);

				Configuration.saveFavoritePeople(super.user.getId(), attendee.getId(), attendee.getInterests());

				Toast.makeText(AttendeeDetailActivity.this, I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_AddedToMyFavorite),
						Toast.LENGTH_LONG).show();
				// Change UI
				ivFavorite.setImageResource(R.drawable.star_cut);

				favoriteActionItem.setDname(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ACTION_FAVORITE_TEXT_YES));
				favoriteActionItem.setIcon("" + R.drawable.star_cut);
			}

			// Action - sync favorite people data in background
			DataLoader.syncFavoritePeople(super.user.getId());
		} else {
			// A user who is not logged in goes to the login screen with the redirect key
			// attendeeDetail and the attendee as extras.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.solnovik.confpal.c.activity.redirect", "attendeeDetail");
			intent.putExtra("com.solnovik.confpal.c.activity.attendee", attendee);

			intent.setClass(AttendeeDetailActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Opens the note screen for this attendee. It waits for a result with request code 10000,
	 * which onActivityResult handles.
	 */
	private void noteClick(Attendee attendee) {
		// Check if user has logined
		if (super.user.getId() > 0) {

			Intent intent = new Intent();
			intent.putExtra("com.solnovik.confpal.c.activity.objectId", attendee.getUserId());
			intent.putExtra("com.solnovik.confpal.c.activity.type", 1);
			intent.putExtra("com.solnovik.confpal.c.activity.noteAuthorId", super.user.getId());
			intent.putExtra("com.solnovik.confpal.c.activity.title", getUserNameCredentials(attendee));
			intent.setClass(AttendeeDetailActivity.this, NoteActivity.class);
			startActivityForResult(intent, 10000);
		}
		// Redirect to login
		else {
			// Not logged in: the same note extras go to the login screen with the redirect key
			// noteView. noteAuthorId here is the current id, which is 0 or below.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.solnovik.confpal.c.activity.redirect", "noteView");
			intent.putExtra("com.solnovik.confpal.c.activity.objectId", attendee.getUserId());
			intent.putExtra("com.solnovik.confpal.c.activity.type", 1);
			intent.putExtra("com.solnovik.confpal.c.activity.noteAuthorId", super.user.getId());
			intent.putExtra("com.solnovik.confpal.c.activity.title", getUserNameCredentials(attendee));

			intent.setClass(AttendeeDetailActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * When getDirectContacted is true, a connect request with a localized greeting is sent at
	 * once. Otherwise a logged-in user goes to BizCardActivity and others go to login with the
	 * redirect key contactAction.
	 */
	private void contactClick(Attendee attendee) {

		if (getDirectContacted()) {
			sendDirectConnRequest("connect", attendee.getUserId(), I18nUtil.getStr(this, R.string.txt_LetsConnect));
		} else {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Check if user has logined
			if (super.user.getId() > 0) {
				intent.putExtra("com.solnovik.confpal.c.activity.attendee", attendee);
				intent.setClass(AttendeeDetailActivity.this, BizCardActivity.class);
			} else {
				intent.putExtra("com.solnovik.confpal.c.activity.redirect", "contactAction");
				intent.putExtra("com.solnovik.confpal.c.activity.attendee", attendee);

				intent.setClass(AttendeeDetailActivity.this, LoginActivity.class);
			}

			startActivity(intent);
		}
	}

	/**
	 * These Method lookups are cached in statics, shared by every instance. Each is filled on
	 * first use, so getDeclaredMethod runs once per process.
	 */
	private static Method loadTwitterMsgCompletedMethod = null;
	private static Method loadTwitterMsgFailedMethod = null;

	/**
	 * The lookup needs a method named loadTwitterMsgCompleted that takes exactly one Object.
	 * Renaming or retyping that method makes this throw NoSuchMethodException.
	 */
	public static Method loadTwitterMsgCompletedMethod() throws NoSuchMethodException {
		if (loadTwitterMsgCompletedMethod != null) {
			return loadTwitterMsgCompletedMethod;
		}

		loadTwitterMsgCompletedMethod = AttendeeDetailActivity.class.getDeclaredMethod("loadTwitterMsgCompleted", new Class[] { Object.class });

		return loadTwitterMsgCompletedMethod;
	}

	/**
	 * The lookup needs loadTwitterMsgFailed taking a ConfpalException. Its signature must stay in
	 * step with this lookup.
	 */
	public static Method loadTwitterMsgFailedMethod() throws NoSuchMethodException {
		if (loadTwitterMsgFailedMethod != null) {
			return loadTwitterMsgFailedMethod;
		}

		loadTwitterMsgFailedMethod = AttendeeDetailActivity.class.getDeclaredMethod("loadTwitterMsgFailed", new Class[] { ConfpalException.class });

		return loadTwitterMsgFailedMethod;
	}

	// Send twitter
	private void twitterClick(Attendee attendee) {
		// A user id of 0 or below skips the fetch entirely.
		int userId = attendee.getUserId();
		if (userId <= 0)
			return;

		// A failure to resolve either callback is logged, and no request is sent.
		try {
			loadTwitterMsg(userId, loadTwitterMsgCompletedMethod(), loadTwitterMsgFailedMethod());
		} catch (Exception ed) {
			Log.e(LOG_PREFIX_CONFPAL, "laodTwitterMsg exception: " + ed.getMessage());
		}

	}

	/**
	 * Requests the sharing text with a GET to the post-info prefix plus the conference id, with
	 * media and userid parameters. The listener reads the message key into SimpleMessage and calls
	 * the completed or failed method by reflection.
	 */
	private void loadTwitterMsg(int userId, Method loadCompleteMethod, Method loadFailedMethod) {

		String url = Constants.URL_PREFIX_WSPOSTINFO + conference.getId();

		ConfpalListenerWithMethod listener = new ConfpalListenerWithMethod(this, 2, "message", // JSON tree
				SimpleMessage.class, // Java Bean
				-1, loadCompleteMethod, loadFailedMethod);

		ConfpalParameters params = new ConfpalParameters();
		params.add("media", Constants.MEDIA_TWITTER);
		params.add("userid", userId);

		// Request the twitter message for this user from the server
		AsyncRunner.request(2, url, params, "GET", listener);

	}

	/**
	 * The result is cast to String. null becomes an empty string, so sendToTwitter always receives
	 * a non-null text.
	 */
	public void loadTwitterMsgCompleted(Object object) {
		String message = (String) object;

		if (message != null) {
			sendToTwitter(message);
		} else {
			sendToTwitter("");
		}
	}

	/**
	 * A failed fetch is logged and sharing still starts, with empty text.
	 */
	public void loadTwitterMsgFailed(ConfpalException ex) {

		Log.e(LOG_PREFIX_CONFPAL, "loadTwitterMsgFailed: " + ex.getMessage());

		sendToTwitter("");
	}

	/**
	 * Handles a click on the chat icon. A user who is not logged in is asked to log in first. Otherwise a one-on-one chat
	 * between the current user and this person is created; on success the chat screen is opened with the group name, id
	 * and sync time, on failure an error message is shown.
	 * 
	 * @param attendee
	 */
	protected void chatClick(Attendee attendee) {
		int toUserId = attendee.getUserId();

		// Ask user to please login so that we can create a one-on-one chat
		if (super.user.getId() <= 0) {
			// The dialog's OK button leads to login with the redirect key attendeeDetail and the
			// attendee. There is no cancel button, so dismissing it by other means stays on this
			// screen.
			AlertDialog.Builder mydialog = new AlertDialog.Builder(AttendeeDetailActivity.this);
			mydialog.setTitle(null);
			mydialog.setMessage(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_LoginToChat));
			mydialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					dialoginterface.dismiss();

					Intent intent = new Intent();
					intent.putExtra("com.solnovik.confpal.c.activity.redirect", "attendeeDetail");
					intent.putExtra("com.solnovik.confpal.c.activity.attendee", attendee);

					intent.setClass(AttendeeDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			});

			mydialog.show();
		} else {
			// create one-on-one chat with the user, using the
			// createOneOnOneChat method provided in the DataLoader class.
			DataLoader.sCreateOneOnOneChat(super.user.getId(), toUserId, new Response.Listener<Group>() {

				@Override
				public void onResponse(Group groupRecord) {
					// No group returned: the chat could not be created

					if (groupRecord == null) {
						// this has the alert box; it contains basic title,
						// message, and button properties.
						alertBox = new AlertDialog.Builder(AttendeeDetailActivity.this);
						alertBox.setTitle(R.string.txt_ErrorStartingChat);
						alertBox.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// this will close and dismiss the alert box
								dialog.dismiss();
							}
						});
						// this sets the message to be displayed
						alertBox.setMessage(R.string.txt_ChatErr);
						alertBox.show();
					}

					// A one-on-one chat was created: open the chat screen
					else {
						// pass in the group name, group id and sync time data
						Intent intent = new Intent();
						// The chat screen receives the group name, the group id and the group's
						// since value as its sync time.
						intent.putExtra("com.solnovik.confpal.c.activity.name", groupRecord.getName());
						intent.putExtra("com.solnovik.confpal.c.activity.chat_group_id", groupRecord.getId());
						intent.putExtra("com.solnovik.confpal.c.activity.sync_time", groupRecord.getSince());

						intent.setClass(AttendeeDetailActivity.this, ChatMsgActivity.class);
						startActivity(intent);
					}

				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					// A network failure is logged and shows the same error dialog as a null group.
					Log.e(LOG_PREFIX_CONFPAL, "create one on one chat: " + error.getLocalizedMessage());

					// this has the alert box; it contains basic title,
					// message, and button properties.
					alertBox = new AlertDialog.Builder(AttendeeDetailActivity.this);
					alertBox.setTitle(R.string.txt_ErrorStartingChat);
					alertBox.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// this will close and dismiss the alert box
							dialog.dismiss();
						}
					});
					// this sets the message to be displayed
					alertBox.setMessage(R.string.txt_ChatErr);
					alertBox.show();
				}

			});
		}
	}

	/**
	 * Asks for confirmation with the attendee's full name. On export, when the attendee has a
	 * photo value, the photo is fetched at 120 by 150 and its returned path goes to
	 * exportDirectly. A failed fetch or a missing photo exports with a null path.
	 */
	protected void exportContactClick() {
		AlertDialog.Builder mydialog = new AlertDialog.Builder(AttendeeDetailActivity.this);
		mydialog.setTitle(null);
		mydialog.setMessage(String.format(I18nUtil.getStr(AttendeeDetailActivity.this, R.string.txt_ExportingToContacts), getUserFullName(attendee)));
		mydialog.setPositiveButton(R.string.btn_export, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {

				// Create the thumbnail file first
				if (attendee.getPhoto() != null) {
					// The photo URL follows the same pattern as in onCreate: prefix, user id, then
					// conference id.
					String photoUrl = Constants.URL_PREFIX_FILE_USERPHOTO + attendee.getUserId() + "&confid=" + conference.getId();

					DataLoader.sGetImage(photoUrl, null, attendee.getPhoto(), 120, 150, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Export the contact directly
							exportDirectly(attendee.getUserId(), response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Without the photo the contact is exported with no thumbnail path.
							exportDirectly(attendee.getUserId(), null);
						}
					});
				} else {
					// Without a photo value the contact is exported with no thumbnail path.
					exportDirectly(attendee.getUserId(), null);
				}
			}
		});
		// Cancel only closes the dialog; nothing is exported.
		mydialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
			}
		});
		mydialog.show();
	}

	/**
	 * Logs a view on every resume, including returns from the note, chat or program screens.
	 * Nothing is logged when there is no attendee.
	 */
	@Override
	public void onResume() {

		if (attendee != null) {
			Configuration.logAction("attendee detail", attendee.getUserId() + "", getUserNameCredentials(attendee), getDeviceInfo());
		}

		super.onResume();
	}

	// Click action at the action window
	@Override
	protected void actionItemClick(Category actionItem) {

		// Ids match the getActionItem ids used in displayAttendeeInfo: 1 favorite, 2 note, 4
		// connect, 13 export, 11 share, 12 chat. Any other id is ignored.
		if (actionItem.getId() == 1) {
			favoriteClick(attendee);
		} else if (actionItem.getId() == 2) {
			noteClick(attendee);
		} else if (actionItem.getId() == 4) {
			contactClick(attendee);
		} else if (actionItem.getId() == 13) {
			exportContactClick();
		} else if (actionItem.getId() == 11) {
			twitterClick(attendee);
		} else if (actionItem.getId() == 12) {
			chatClick(attendee);
		}

	}

}
