/*
 * Shows the questions of one survey for the scorecard in the intent, built into surveyPageTL by
 * initSurveyPage only when a user is signed in. Leaving the screen by Back, or by the header
 * Submit button that calls onBackPressed, logs a survey-submission action and sends scorecards
 * through DataLoader.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.Toast;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

public class SurveyPageActivity extends BaseActivity {
	
	private Scorecard scorecard = null; 
	public static final int padding = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window for the keyboard so questions stay reachable, and
        // STATE_VISIBLE shows the keyboard on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        		| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		super.initialize(savedInstanceState, R.layout.survey_page, -1);
		Intent intent = this.getIntent();
		boolean removeScreenPrefix = intent.getBooleanExtra("com.solnovik.confpal.c.activity.no_title_prefix", false); // skip the 'Survey' prefix in the title
		String title = intent.getStringExtra("com.solnovik.confpal.c.activity.title");
		// A missing or empty title becomes "", with no survey prefix added.
		if (StringUtil.isNotEmpty(title)) {
			if (!removeScreenPrefix)
				title = I18nUtil.getStr(this, R.string.txt_Survey)
						+ " - " + title;
		}
		else {
			title = "";
		}
		titleView.setText(title);

		scorecard = (Scorecard) intent.getSerializableExtra("com.solnovik.confpal.c.activity.scorecard");

		// Without a user or a scorecard neither the button nor the questions appear, though Back
		// still sends scorecards.
		if (user!=null && scorecard!=null) { // Enable submit function only when user signed in
			{
				enableHeaderRightButton(R.drawable.btn_signin, I18nUtil.getStr(this,R.string.btn_submit),(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearEditTextFocus();
						onBackPressed(); // reuse the code to send the entered data
						Toast.makeText(SurveyPageActivity.this, I18nUtil.getStr(SurveyPageActivity.this,R.string.txt_SurveySubmitted),
								Toast.LENGTH_LONG).show();
					}
				}));		
			} 
			{
				TableLayout questionTableLayout = (TableLayout)findViewById(R.id.surveyPageTL);
				initSurveyPage(questionTableLayout, scorecard);
				
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		clearEditTextFocus();

		// The action is logged only with a scorecard, but sendScorecards runs every time, before
		// super.onBackPressed finishes the screen.
		if (scorecard != null) {
			Configuration.logAction("survey submission",""+scorecard.getSurveyId(), getDeviceInfo());
		}
		DataLoader.sendScorecards(getUniqueDeviceId());

		super.onBackPressed();
	}

}
