/*
 * Shows the sessions that Configuration.loadSessionsForUser returns for the user as coloured table
 * rows, each opening ProgramDetailActivity. The screen is titled as checked-in sessions unless a
 * caller title is given. With no sessions it shows a configured HTML intro tip instead and builds
 * no rows. generateView runs only in onCreate, so the list doesn't refresh when the user returns
 * from a detail page.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.List;

public class MySessionActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "MySessionActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.initialize(savedInstanceState, R.layout.my_session, -1);

        String title = I18nUtil.getStr(this, R.string.txt_MyCheckedInSessions);

        // A caller-supplied paramTitle replaces the default title.
        title = (paramTitle != null) ? paramTitle : title;
        
        titleView.setText(title);
        
        generateView();
    }
    
    private void generateView() {
    	TableLayout mySessionTableLayout = (TableLayout) findViewById(R.id.mySessionTL);
    	
    	List<Session> sessions = Configuration.loadSessionsForUser(user.getId());
    	
    	TextView tipTV = (TextView) findViewById(R.id.tipTV);
    	// Empty list: reveal the tip and stop before the row loop.
    	if(sessions.size() == 0) {
        	tipTV.setVisibility(View.VISIBLE);
        	
        	String tip = Configuration.findStringConfigByKey("MyCheckedInSessionsIntro");
        	// A missing config key leaves the tip visible with its layout text unchanged.
        	if(tip != null) {
                // The tip is HTML and may include images, which are loaded through the base
                // activity's image getter.
                tipTV.setText(Html.fromHtml(tip, super.getImageGetter(), null));
        	}
        	
    		return;
    	}	else {
        	tipTV.setVisibility(View.GONE);
    	}
    	
    	for(int i =0; i < sessions.size(); i ++) {
    		// final so each row's listener opens its own session.
    		final Session session = sessions.get(i);
    		
    		TableRow row = new TableRow(this);
    		
    		View sessionLine = getOneLineView();
    		
    		sessionLine.setBackgroundColor(StringUtil.convertToAndroidColor(session.getColor()));
    		
    		TextView titleTV = (TextView)sessionLine.findViewById(R.id.mySessionTitleTV);
    		titleTV.setText(session.getName());

    		TextView infoTV = (TextView)sessionLine.findViewById(R.id.mySessionInfoTV);
    		// The session's date info shown under its name, as getSessionDateInfo formats it with
    		// argument 2.
    		infoTV.setText(this.getSessionDateInfo(session, 2));
    		
        	//row listener
            View.OnClickListener l2 =new View.OnClickListener(){
				@Override
				public void onClick(View v) {
            		Intent intent = new Intent();
            		intent.putExtra("com.solnovik.confpal.c.activity.program", session);
            		intent.setClass(MySessionActivity.this, ProgramDetailActivity.class);
              		MySessionActivity.this.startActivity(intent);
				}
             };

    		row.setOnClickListener(l2);
    		row.addView(sessionLine);
    		
        	mySessionTableLayout.addView(row);
    	}
    }
    
    
    protected View getOneLineView() {
    	// Inflated without a parent; the TableRow params make each line span the row's width.
    	View v = LayoutInflater.from(this).inflate(R.layout.my_session_line, null);

		LinearLayout oneLine = (LinearLayout)v;
		TableRow.LayoutParams tlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
		oneLine.setLayoutParams(tlp);
		
		return v;
    }
}
