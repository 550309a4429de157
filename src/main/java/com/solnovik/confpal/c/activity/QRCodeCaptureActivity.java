/*
 * Has no layout of its own. On first create it starts the scanner app for a result, and it handles
 * the answer in onActivityResult, finishing in every case. A match against this session's expected
 * code is saved locally, logged and synced for the user.
 */
package com.solnovik.confpal.c.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;

/**
 * Checks the user (extra "user_id") in to the session (extra "session_id") with the session's
 * check-in code, read by the phone's scanner app: generateQRCodeString(3, session id). A scanned
 * code of this session records the check-in as ProgramDetailActivity does; another code is refused.
 */
public class QRCodeCaptureActivity extends BaseActivity {
	/**
	 * This request code tells the scan's result apart from any other result this screen might
	 * receive.
	 */
	private static final int REQUEST_SCAN = 12000;

	private int userId, sessionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, -1, -1);
		userId = thisIntent.getIntExtra(EXTRA + "user_id", 0);
		sessionId = thisIntent.getIntExtra(EXTRA + "session_id", 0);
		// When the screen is recreated, the scanner it launched earlier is still open and will
		// return its result here, so launching it again would open a second one.
		if (savedInstanceState != null)
			return; // the scanner is already open
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(scan, REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			toast(R.string.txt_NoScanner);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SCAN)
			return;
		if (resultCode == RESULT_OK && data != null) {
			// equals is called on the expected string, so a missing SCAN_RESULT (null) simply
			// counts as a wrong code.
			if (generateQRCodeString(3, sessionId).equals(data.getStringExtra("SCAN_RESULT"))) {
				// The check-in is saved locally first, then logged, then synced with the server
				// for this user.
				Configuration.saveFavoriteSession(userId, sessionId, 4);
				Configuration.logAction("session checkin", "" + sessionId, "+1", getDeviceInfo());
				DataLoader.syncFavoriteSessions(userId);
				toast(R.string.txt_CheckinRecorded);
			} else {
				toast(R.string.txt_WrongCheckinCode);
			}
		}
		// A cancelled scan also lands here and closes without a message.
		finish();
	}
}
