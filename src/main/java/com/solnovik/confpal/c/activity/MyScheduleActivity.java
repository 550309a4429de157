/*
 * Shows the user's scheduled sessions as coloured table rows and exports them to the phone
 * calendar through its content provider. onCreate wires the header button to a confirmation dialog
 * and then builds the rows with generateView. Export runs once calendar permissions are granted.
 * getCalId picks or creates a calendar, and getExistedEventDuringConference collects events
 * already inside the conference dates, keyed by start, end and title. Each scheduled session not
 * already in that map is inserted as a new event. Both steps use the two static URIs, which are
 * chosen once when the class loads.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MyScheduleActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "MyScheduleActivity";
    
	/**
	 * Events and calendars URIs; the static block below sets them before any instance exists.
	 */
	private static String calanderEventURL = "";
	private static String calanderURL = "";
	
	// the calendar provider authority changed with API level 8
	static {
		// Build.VERSION.SDK is the API level as a string, so it is parsed before comparing with
		// FROYO (8).
		if( Integer.parseInt( Build.VERSION.SDK ) >= Build.VERSION_CODES.FROYO ) {
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
		} else {
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.initialize(savedInstanceState, R.layout.my_schedule, -1);

        String title = I18nUtil.getStr(this, R.string.txt_MySchedule);
        
        titleView.setText(title);
        
        //header button
        RelativeLayout.LayoutParams headerRightButtonLayoutParams = (RelativeLayout.LayoutParams) headerRightButton.getLayoutParams();
        headerRightButtonLayoutParams.height = 33;
        headerRightButtonLayoutParams.width = 42;
        
        enableHeaderRightButton(R.drawable.action_intitle, -1, R.string.txt_ExportToCalendar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Export asks for confirmation first; choosing No only closes the dialog.
            	AlertDialog.Builder builder = new AlertDialog.Builder(MyScheduleActivity.this);

            	builder.setTitle(I18nUtil.getStr(MyScheduleActivity.this, R.string.txt_ExportSchedule));
                builder.setMessage(I18nUtil.getStr(MyScheduleActivity.this, R.string.txt_Continue) + "?");
                
                builder.setNegativeButton(I18nUtil.getStr(MyScheduleActivity.this, R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(I18nUtil.getStr(MyScheduleActivity.this, R.string.btn_yes), new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int id) {
                		dialog.dismiss();
                		// the calendar is read and written only once the phone permits it
                		if (!permitted(() -> onClick(dialog, id), android.Manifest.permission.READ_CALENDAR,
                				android.Manifest.permission.WRITE_CALENDAR))
                			return;
                		
                		// Defaults to the done text; the catch below swaps in the failure text,
                		// and either one is shown at the end.
                		String message = I18nUtil.getStr(MyScheduleActivity.this, R.string.btn_done);
                		
                		try {
                    		// A null id means the calendar provider returned no cursor, so the
                    		// device is treated as having no calendar support.
                    		String calId = getCalId();
                    		if(calId == null) {
                        		Toast.makeText(MyScheduleActivity.this, I18nUtil.getStr(MyScheduleActivity.this, R.string.txt_NoCalendarSupport), Toast.LENGTH_LONG).show();
                        		return;
                        	}
                    		
                    		// Loads the same scheduled sessions that generateView shows.
                    		List<Session> sessions = Configuration.loadScheduledSessionsForUser(user.getId(), null);

                    		//start-end-title
                    		Map<String, String> existed = getExistedEventDuringConference();
                    		
                    		for(int i = 0; i < sessions.size(); i ++) {
                    			Session s = sessions.get(i);
                    			
        						// Each session's date string plus its canonical start or end time
        						// is parsed into epoch milliseconds, the unit the provider's
        						// dtstart and dtend use.
        						long start = TimeUtil.getDate(s.getDateStr() + " " + TimeUtil.getCanonicalForTime(s.getStartTime()))
        									.getTime();
        						long end = TimeUtil.getDate(s.getDateStr() + " " + TimeUtil.getCanonicalForTime(s.getEndTime()))
        									.getTime();
        						String title = s.getName();
        						
        						// Skips sessions already in the calendar. Example: start 1000, end
        						// 4600 and title Keynote give the key 1000_4600_Keynote, so
        						// exporting twice adds no second copy, but a renamed or moved
        						// session is added as a new event.
        						if(existed.containsKey((start + "_" + end + "_" + title))) {
        							continue;
        						}
        						
                    			ContentValues values = new ContentValues();
                    			values.put("calendar_id", calId);
                    			values.put("title", title);
                    			values.put("description", conference.getName());
                    			values.put("eventLocation", s.getLocName());
                    			
                    			// Times are stored with the device's default time zone ID.
                    			values.put( "eventTimezone", TimeZone.getDefault().getID() );
                    			values.put("dtstart", start);
                    			values.put("dtend", end);
                    			
                    			// No reminders are attached to exported events.
                    			values.put("hasAlarm", 0);
                    			
                    			ContentResolver cResolver=MyScheduleActivity.this.getContentResolver();
                    			Uri newEvent = cResolver.insert(Uri.parse(calanderEventURL), values);
                    			// The parsed id is not kept. A null result or a non-numeric id
                    			// throws here, which turns the whole export into the failure
                    			// message while events already inserted stay in place.
                    			Long.parseLong( newEvent.getLastPathSegment() );
                    		}
                    	} catch(Exception e) {
                    		// Any exception, including a date that fails to parse, stops the loop
                    		// and reports failure.
                    		message = I18nUtil.getStr(MyScheduleActivity.this, R.string.txt_ExportCalendarFailed);
                    	}
                		
                		// The result goes through the shared baseTips dialog, with no title.
                		baseTips.setTitle(null);
                		baseTips.setMessage(message);
                		baseTips.show();
                	}
                });                
                
                builder.show();
            }
        });
        generateView();
    }
    
    private void generateView() {
    	TableLayout myScheduleTableLayout = (TableLayout) findViewById(R.id.myScheduleTL);
    	
    	// One row per scheduled session, in the order Configuration returns them.
    	List<Session> sessions = Configuration.loadScheduledSessionsForUser(user.getId(), null);
    	
    	for(int i =0; i < sessions.size(); i ++) {
    		// final so each row's click listener keeps its own session.
    		final Session session = sessions.get(i);
    		
    		TableRow row = new TableRow(this);
    		
    		View scheduleLine = getOneLineView();
    		
    		// The row background comes from the session's colour string.
    		scheduleLine.setBackgroundColor(StringUtil.convertToAndroidColor(session.getColor()));
    		
    		TextView titleTV = (TextView)scheduleLine.findViewById(R.id.myScheduleTitleTV);
    		titleTV.setText(session.getName());

    		TextView infoTV = (TextView)scheduleLine.findViewById(R.id.myScheduleInfoTV);
    		infoTV.setText(this.getSessionDateInfo(session, 2));
    		
        	//row listener
            View.OnClickListener l2 =new View.OnClickListener(){
				@Override
				public void onClick(View v) {
            		Intent intent = new Intent();
            		// Opens the detail page with the session object itself as the program extra.
            		intent.putExtra("com.solnovik.confpal.c.activity.program", session);
            		intent.setClass(MyScheduleActivity.this, ProgramDetailActivity.class);
              		MyScheduleActivity.this.startActivity(intent);
				}
             };

    		row.setOnClickListener(l2);
    		row.addView(scheduleLine);
    		
    		myScheduleTableLayout.addView(row);
    	}
    }
    
    protected View getOneLineView() {
    	// Inflated with no parent, so the XML root's layout params are not applied; the TableRow
    	// params below make the line fill the row width with weight 1.
    	View v = LayoutInflater.from(this).inflate(R.layout.my_schedule_line, null);

		LinearLayout oneLine = (LinearLayout)v;
		TableRow.LayoutParams tlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
		oneLine.setLayoutParams(tlp);
		
		return v;
    }

	private String getCalId() {
		// Fallback id, returned when the provider has no calendars and one is created below.
		String calId = "1";
		Cursor cursor = getContentResolver().query( Uri.parse( calanderURL ), null, null, null, null );
		if(cursor == null) {
			return null;
		}
		// When calendars exist, the first row's _id is used, whichever calendar that is.
		if( cursor.getCount() > 0 ) {
			cursor.moveToFirst();
			calId = cursor.getString( cursor.getColumnIndex( "_id" ) );
		} else {
			// With no calendars, a calendar named confpal is inserted with _id 1, matching the
			// default returned.
			ContentValues values = new ContentValues();
			values.put("_id", "1");
			values.put("name", "confpal");
			getContentResolver().insert(Uri.parse(calanderURL), values);
		}
		cursor.close();
		
		return calId;
	}
	
	private Map<String, String> getExistedEventDuringConference() {
		Map<String, String> eventIds = new HashMap<String, String>();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(conference.getFromDateDate());
		// The window start as epoch millis in string form, passed as a selection argument.
		String start = cal.getTime().getTime() + "";
		
		cal = Calendar.getInstance();
		cal.setTime(conference.getFromDateDate());
		
		// The window end is numDays whole days after the start; e.g. a start at midnight with 3
		// days gives midnight three days later.
		cal.add(Calendar.DAY_OF_MONTH, conference.getNumDays());
		String end = cal.getTime().getTime() + "";

		String[]  whereargs = new String[] {start, end};
		// Only events lying fully inside the window are found; an event that starts before it or
		// ends after it is not.
		String where = " dtstart>=? and dtend<=? ";
		
		Cursor cursor = getContentResolver().query( 
			Uri.parse( calanderEventURL ), 
				null, 
				where, 
				whereargs, 
				null );
		if(cursor == null) {
			// No cursor means an empty map, so every session will be inserted.
			return eventIds;
		}
		
		while( cursor.moveToNext() ) {
			String eventId = cursor.getString(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			
			// The key matches the one built in the export loop; if two events share a key, the
			// later row's id replaces the earlier one.
			eventIds.put(cursor.getString(cursor.getColumnIndex("dtstart")) + "_" 
					+ cursor.getString(cursor.getColumnIndex("dtend")) + "_" 
					+ title, eventId);
		}
		cursor.close();
		
		return eventIds;
	}
}
