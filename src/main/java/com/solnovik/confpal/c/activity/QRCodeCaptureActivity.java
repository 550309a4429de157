package com.solnovik.confpal.c.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.util.I18nUtil;

/**
 * Checks the user (extra "user_id") in to the session (extra "session_id") with the session's
 * check-in code, read by the phone's scanner app: generateQRCodeString(3, session id). A scanned
 * code of this session records the check-in as ProgramDetailActivity does; another code is refused.
 */
public class QRCodeCaptureActivity extends BaseActivity {
	public static final String LOG_PREFIX_CONFPAL = "QRCodeCaptureActivity";
	public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	/** The kind of generateQRCodeString for a session's check-in code. */
	public static final int QR_KIND_SESSION = 3;
	private static final int REQUEST_SCAN = 12000;

	private int userId, sessionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, -1, -1);
		userId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.user_id", 0);
		sessionId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.session_id", 0);
		if (savedInstanceState != null)
			return; // the scanner is already open
		Intent scan = new Intent(ACTION_SCAN);
		scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(scan, REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_NoScanner), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SCAN)
			return;
		if (resultCode == RESULT_OK && data != null) {
			if (generateQRCodeString(QR_KIND_SESSION, sessionId).equals(data.getStringExtra("SCAN_RESULT"))) {
				Configuration.saveFavoriteSession(userId, sessionId, 4);
				Configuration.logAction("session checkin", "" + sessionId, "+1", getDeviceInfo());
				DataLoader.syncFavoriteSessions(userId);
				Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_CheckinRecorded), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_WrongCheckinCode), Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
