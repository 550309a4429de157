/*
 * On the button, a non-empty trimmed code is stored, the splash is restarted with CLEAR_TOP, and
 * this screen finishes, so back does not return here.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solnovik.confpal.c.R;

/**
 * Asks a generic app for the organisation code, keeps it as the "kAppKeyName" preference and
 * starts the splash screen again, which then loads that organisation's conference.
 */
public class OrgCodeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.org_code, R.string.txt_OrgCode);
		final EditText codeET = (EditText) findViewById(R.id.orgCodeET);
		findViewById(R.id.orgCodeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeET.getText().toString().trim();
				// An empty code is ignored without a message, and nothing is stored.
				if (code.length() == 0)
					return;
				mSP.edit().putString("kAppKeyName", code).apply();
				Intent intent = new Intent(OrgCodeActivity.this, SplashActivity.class);
				// If the splash is already in the task, the screens above it, this one included,
				// are closed and it starts over, now reading the new key.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
}
