/*
 * Copies or keeps the local database, then decides where the app opens. A generic build with no
 * stored organisation key goes to OrgCodeActivity. A launch from a push notification for the
 * current conference and user fetches the related data and opens the matching screen. Any other
 * launch reaches onResume, which starts loadingData; that asks DataLoader.sload for the
 * conference, and switchScreen then polls until the load flag clears before showAd opens
 * HomeActivity. The shared CountUtil loading flag and the static fromNotification flag keep these
 * paths from starting a second load.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solnovik.confpal.c.ConfForApp;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Announcement;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.Group;
import com.solnovik.confpal.c.util.CountUtil;
import com.solnovik.confpal.c.util.I18nUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The splash screen activity.
 * 
 * It loads the conference data from the server and then switches to the home screen.
 */
public class SplashActivity extends BaseActivity {

	public static final String LOG_PREFIX_CONFPAL = "SplashActivity";
	/**
	 * Timer takes this in milliseconds, so the first check in switchScreen runs
	 * 2 s after it is called.
	 */
	private final static int WAIT_MILLIS = 2000;
	/**
	 * Progress bar of the splash layout; both failure paths in loadingData hide it before showing
	 * a dialog.
	 */
	private ProgressBar pb;
	private static int LOADING_IN_PROGRESS = 1;
	private static int LOADING_FINISHED = 2;
	private static int NOT_LOADING = 0;
	/**
	 * Static, so it outlives a single activity instance; onResume reads it to skip the normal load
	 * while a notification path is handling navigation.
	 */
	private static boolean fromNotification = false;
	/**
	 * Request code passed to GoogleApiAvailability.getErrorDialog when Play Services needs user
	 * action.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Read only by switchScreen's fallback task, which quits this handler's looper two minutes
	 * after the switch when it is set.
	 */
	private Handler mUserLocationHandler = null;
	/**
	 * Firebase topics subscribed on every launch that gets past the organisation-code check.
	 */
	private static final String[] TOPICS = {"announcement","connrequest","chatmsg"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSP = getApplicationContext().getSharedPreferences(ConfForApp.APP_KEYNAME, Context.MODE_PRIVATE);

		boolean isDbExist = Configuration.isDatabaseExist(this);
		// With no database file, the stored latest conference id is dropped so it is not paired
		// with the freshly copied database.
		if (!isDbExist) {
			mSP.edit().remove("kLatestconfId").apply();		
		}
		// Any exception from copying or closing the database is logged, and startup goes on.
		try {
			Configuration.copyDatabase(getApplicationContext(), isDbExist);
			Configuration.closeDb();
		} catch (Exception e) {
			Log.e(LOG_PREFIX_CONFPAL, "copyDatabase: " + e.getLocalizedMessage());
		}
		super.initialize(savedInstanceState, -1, -1);

		setContentView(R.layout.splash);
		pb = (ProgressBar) findViewById(R.id.splashProgressBar);
		pb.setProgress(0);
		getDeviceInfoMap();
		
		// Generic app without a selected organisation: ask for the organisation code first
		if (BaseActivity.conference == null
				|| BaseActivity.conference.getId() == 0) {
			// An empty kAppKeyName means no organisation has been chosen yet; finishing inside
			// onCreate means onResume is never reached, so no load starts and no topics are
			// subscribed.
			if (ConfForApp.isGenericApp
					&& (mSP.getString("kAppKeyName", "").length() == 0)) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, OrgCodeActivity.class);
				intent.putExtra("com.solnovik.confpal.agendapop.modal", true);
				startActivity(intent);
				finish();
				return;
			}
		}
		
    	// The log names the app key, but the subscriptions below always use the fixed TOPICS list.
    	if (FirebaseInstanceId.getInstance().getToken() != null)
        	Log.d(LOG_PREFIX_CONFPAL, "FirebaseMessaging: subscribe to:"
				+ (ConfForApp.isGenericApp ? mSP.getString("kAppKeyName", ConfForApp.APP_KEYNAME) : ConfForApp.APP_KEYNAME));
		// Check device for Play Services APK.
		checkPlayServices();
		for (String topic:TOPICS) {
			FirebaseMessaging.getInstance().subscribeToTopic(topic);
		}
		// Reset on each creation so a flag left over from an earlier notification launch in the
		// same process does not block the load in onResume.
		fromNotification = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) { // from notification
			String notificationType = extras.getString("notificationType");
			// Matching is case-insensitive, so "connRequest" also matches "connrequest"; an
			// unknown type sets nothing and onResume loads normally.
			if (notificationType != null && notificationType.length() > 0) {
				if (notificationType.equalsIgnoreCase("announcement")) {
					// The confId extra must be a decimal string; Integer.parseInt throws
					// NumberFormatException on a missing or non-numeric value and nothing here
					// catches it.
					final int confId = Integer.parseInt(extras
							.getString("confId"));
					if (BaseActivity.conference != null
							&& confId == BaseActivity.conference.getId()) {
						// Set before the asynchronous request because onResume runs right after
						// onCreate and would otherwise start a second load; each callback either
						// opens a screen or falls back to loadingData.
						fromNotification = true;
						Response.Listener<List> _listener = new Response.Listener<List>() {
							@Override
							public void onResponse(List response) {
								// The response list is not used. Missed announcements are read
								// from Configuration, and the screen changes only when there is at
								// least one; otherwise the normal load runs.
								List<Announcement> missedAnnouncements = Configuration.loadNewAnnouncements();
								if (missedAnnouncements!=null && missedAnnouncements.size()>0) {
									Intent intent = new Intent();
									intent.putExtra("com.solnovik.confpal.c.activity.noticeId", 101);
									intent.setClass(SplashActivity.this,
											AnnouncementActivity.class);
									startActivity(intent);
									finish();
								} else
									loadingData();
							}
						};
						Response.ErrorListener _errorListener = new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e(LOG_PREFIX_CONFPAL,
										"sLoadAnnouncements: "
												+ error.getLocalizedMessage());
								loadingData();
							}
						};
						DataLoader.sloadAnnouncements(confId, _listener,
								_errorListener);
					}
				} else if (notificationType.equalsIgnoreCase("connRequest")) {
					int confId = Integer.parseInt(extras.getString("confId"));
					int toUserId = Integer.parseInt(extras.getString("toUserId"));
					final int fromUserId = Integer.parseInt(extras.getString("fromUserId"));
					if (BaseActivity.conference != null
							&& confId == BaseActivity.conference.getId()) {
						if (BaseActivity.user!=null && BaseActivity.user.getId() == toUserId && confId == BaseActivity.conference.getId() && toUserId==BaseActivity.user.getId()) { // User is current request receiver
							// Only the request's receiver gets this path; otherwise the flag stays
							// false and the normal load runs.
							fromNotification = true;
							Response.Listener<List> _listener = new Response.Listener<List>() {

								@Override
								public void onResponse(List response) {
									// Opens the sender's details only for a non-empty response,
									// else the normal load runs. The sender is looked up locally
									// by fromUserId.
									if (response != null && response.size()>0) {
											Intent intent = new Intent();
											intent.setClass(SplashActivity.this,
													AttendeeDetailActivity.class);
											Attendee att = Configuration.findAttendeeByUserId(fromUserId);
											intent.putExtra("com.solnovik.confpal.c.activity.noticeId", 100);
											intent.putExtra("com.solnovik.confpal.c.activity.forRequest", ContactListActivity.YES_FOR_REQUEST);
											intent.putExtra("com.solnovik.confpal.c.activity.attendee",att);
											startActivity(intent);
											finish();										
									} else
										loadingData();
								}
							};
							Response.ErrorListener _errorListener = new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.e(LOG_PREFIX_CONFPAL,
											"sLoadConnRequest: "
													+ error.getLocalizedMessage());
									loadingData();
								}
							};
							// Requests are fetched for the signed-in receiver, whose id equals
							// toUserId here.
							DataLoader.sloadConnRequest(BaseActivity.user.getId(), _listener,
									_errorListener);							
						}
					}
				} else if (notificationType.equalsIgnoreCase("connAccept")) {
					int confId = Integer.parseInt(extras.getString("confId"));
					int toUserId = Integer.parseInt(extras.getString("toUserId"));
					int fromUserId = Integer.parseInt(extras.getString("fromUserId"));
					if (BaseActivity.conference != null
							&& confId == BaseActivity.conference.getId()) {
						// Unlike the other types, no network call is made: the sender's details
						// open at once from the local database and the splash finishes.
						if (BaseActivity.user!=null && BaseActivity.user.getId() == toUserId && confId == BaseActivity.conference.getId() && toUserId==BaseActivity.user.getId()) { // user is current connection sender
							fromNotification = true;
							Intent intent = new Intent();
							intent.setClass(this,
									AttendeeDetailActivity.class);
							Attendee att = Configuration.findAttendeeByUserId(fromUserId);
							intent.putExtra("com.solnovik.confpal.c.activity.noticeId", 102);
							intent.putExtra("com.solnovik.confpal.c.activity.attendee",att);
							startActivity(intent);
							finish();
						}	
					}
				} else if (notificationType.equalsIgnoreCase("chat")) {
					final int confId = Integer.parseInt(extras.getString("confId"));
					int toUserId = Integer.parseInt(extras.getString("toUserId"));
					int fromUserId = Integer.parseInt(extras.getString("fromUserId"));
					final int chatGroupId = Integer.parseInt(extras.getString("chatGroupId"));
					if (BaseActivity.conference != null
							&& confId == BaseActivity.conference.getId()) {
						// A non-null result from userIsMemberOfGroup is the membership test;
						// non-members fall through to the normal load.
						if (BaseActivity.user!=null && 
								Configuration.userIsMemberOfGroup(BaseActivity.user.getId(), chatGroupId)!=null) {
							fromNotification = true;
							Response.Listener<List> _listener = new Response.Listener<List>() {
								@Override
								public void onResponse(List response) {
									Group group = Configuration.loadChatGroup(chatGroupId);
									// Any non-null response, even an empty list, opens
									// ChatMsgActivity with the group's name, since-time and
									// message-board id read locally; a null response opens
									// ChatListActivity instead, and only a request error returns
									// to loadingData.
									if (response != null) {
										Intent intent = new Intent();
										intent.setClass(SplashActivity.this,
												ChatMsgActivity.class);
										intent.putExtra("com.solnovik.confpal.c.activity.chat_group_id", chatGroupId);
										intent.putExtra("com.solnovik.confpal.c.activity.sync_time",group.getSince());
										intent.putExtra("com.solnovik.confpal.c.activity.name",group.getName());
										intent.putExtra("com.solnovik.confpal.c.activity.msgboard_id",group.getMsgboardId());
										intent.putExtra("com.solnovik.confpal.c.activity.noticeId", 103);
										startActivity(intent);
										finish();
									} else
									{
										Intent intent = new Intent();
										intent.setClass(SplashActivity.this,
												ChatListActivity.class);
										startActivity(intent);
										finish();										
									}
								}
							};
							Response.ErrorListener _errorListener = new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.e(LOG_PREFIX_CONFPAL,
											"sLoadChatGroups: "
													+ error.getLocalizedMessage());
									loadingData();
								}
							};
							DataLoader.sloadChatGroups(BaseActivity.user.getId(), _listener,
									_errorListener);
						}
					}
				}
			}
		}
	}

	/*
	 * 1. Load data from server onto the local sqlite database. 2. Once done, the
	 * method 'switchScreen' is called to switch the home screen.
	 */
	private void loadingData() {
		// Any exception from getEdition sends edition 0 to DataLoader.sload.
		int edition;
		try {
			edition = getEdition();
		} catch (Exception e) {
			edition = 0;
		}
		// Checked after the edition lookup; a second call while the flag is set does nothing,
		// which is how repeated onResume calls avoid duplicate requests.
		if (CountUtil.getInstance().getLoadingInProgress()) // A load is already running.
			return;
		// Set before the request and cleared in both listeners, so switchScreen's poll sees false
		// only once this load has answered.
		CountUtil.getInstance().setLoadingInProgress(true);
		
		Response.Listener<Conference> _listener=new Response.Listener<Conference>() {
			@Override
			public void onResponse(Conference response) {
				CountUtil.getInstance().setLoadingInProgress(false);
				try {
					// A null conference still moves on to the home screen, with
					// BaseActivity.conference cleared.
					if (response==null) {
						BaseActivity.conference = null;
						switchScreen();
					} else {
						loadLocalUserIfNull();
						switchScreen();
					}
				} catch (Exception e) {
					if (pb != null)
						pb.setVisibility(View.GONE);
					showSimpleDialog(e.getLocalizedMessage());
				}
			}
		};
		
		Response.ErrorListener _errorListener=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the conference is cleared and the user is sent to
				// HomeActivity with the same extras as showAd, but only after dismissing the
				// no-network dialog.
				BaseActivity.conference = null;
				Log.e(LOG_PREFIX_CONFPAL, "sload: " + error.getLocalizedMessage());
				Log.i(LOG_PREFIX_CONFPAL, "sload finished: " + "loadingInProgress=" + CountUtil.getInstance().getLoadingInProgress());
				CountUtil.getInstance().setLoadingInProgress(false);				
				if (pb != null)
					pb.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SplashActivity.this);
				builder.setTitle(null);
				builder.setMessage(I18nUtil.getStr(SplashActivity.this,
						R.string.txt_TIPS_NO_NETWORK));
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("com.solnovik.confpal.c.activity.displayHomeAd", true);
								intent.putExtra("com.solnovik.confpal.c.activity.isFromSpalsh", true);
								intent.setClass(SplashActivity.this,
										HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();

							};
						});
				builder.show();
			}
		};

		DataLoader.sload(edition,_listener,_errorListener);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * This method is called to check whether the loading data are completed or
	 * not. 1. If completed, switch to home screen. 2. If not, periodically
	 * check and waiting the completion of loading.
	 */
	private void switchScreen() {

		// Polling timer; its task runs on this Timer's own thread, so showAd is also started off
		// the main thread.
		final Timer timer = new Timer("Switch Screen Timer");
		
		final Timer fallbackTimer = new Timer ("Switch Screen Timer 2");
		TimerTask fallbackTask = new TimerTask() {

			@Override
			public void run() {
				if (mUserLocationHandler!=null) {
					mUserLocationHandler.getLooper().quit(); // Stop it.
				}
			}

		};
		
		// Example: a successful load clears the flag at time t, the first check runs at t+2 s,
		// sees false and calls showAd, whose own 10 ms delay puts HomeActivity at about t+2.01 s;
		// if another load has set the flag meanwhile, it checks again every second.
		TimerTask task = new TimerTask() {

			public void run() {
				if (!CountUtil.getInstance().getLoadingInProgress()) {
					timer.cancel(); // Terminate the timer thread
					// The fallback fires 120000 ms later on its own timer, independent of the
					// polling timer cancelled just above.
					fallbackTimer.schedule(fallbackTask, 2*60000L); // Delay = 2 minutes
					showAd();
					return;
				}
			}
		};
		timer.schedule(task, WAIT_MILLIS, 1000);
	}

	/*
	 * Opens the home screen with its ad shortly after.
	 */
	private void showAd() {
		// Runs on a new Timer thread after 10 ms and carries the same extras as the error dialog's
		// path, so HomeActivity sees both arrivals alike.
		new Timer("Splash Show Ad timer").schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("com.solnovik.confpal.c.activity.displayHomeAd", true);
				intent.putExtra("com.solnovik.confpal.c.activity.isFromSpalsh", true);
				intent.setClass(SplashActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}, 10L);
	}

	/*
	 * Starts loading unless a load is running or the activity was opened from a notification.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_PREFIX_CONFPAL, "loadingStage: "
				+ CountUtil.getInstance().getLoadingInProgress() + " fromNotification:"
				+ fromNotification);
		// Both conditions are needed: the flag blocks a duplicate while a load runs, and
		// fromNotification leaves navigation to the notification callbacks.
		if (!CountUtil.getInstance().getLoadingInProgress() && !fromNotification) {
			loadingData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Both shaker hooks are overridden with empty bodies, replacing the base class's versions on
	 * this screen.
	 */
	@Override
	protected void registerShakerListener() {

	}

	@Override
	protected void removeShakerListener() {

	}

	/*
	 * The google play service checking.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability _apiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = _apiAvailability.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false; user-fixable ones show Google's error
		// dialog, the rest log and finish the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (_apiAvailability.isUserResolvableError(resultCode)) {
				_apiAvailability.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(LOG_PREFIX_CONFPAL,
						"This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
}
