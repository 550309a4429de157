/*
 * Lists the sessions of a track (displayType 1), a category (2) or a poster board (5) for one
 * conference day, or keyword search results when the intent carries a search string. onCreate
 * reads the filter from the extras and picks a start day, then calls either generateSearchView or
 * generateView. generateView rebuilds the whole table on each day change: a row of day buttons, a
 * search bar, then time-period headers each followed by their sessions. The shown day lives in
 * currentDate and selectedDate, which the swipe handlers, the day buttons and the search bar all
 * read. A search opens a fresh instance of this activity carrying the filter, date and search
 * string. Tapping a session opens ProgramDetailActivity.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovik.confpal.c.CachedDatas;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Conference;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.TimePeriod;
import com.solnovik.confpal.c.ui.SwipeGestureListener;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProgramListActivity extends BaseActivity {

	/**
	 * The detector is created once and fed every touch through dispatchTouchEvent; the swipe
	 * listener is rebuilt on each generateView.
	 */
	protected GestureDetector gestureDetector;
	protected SwipeGestureListener tableGestureListener;
	
	private int trackId = 0;
	private int categoryId = 0;
	/**
	 * Selects which loader generateView and generateSearchView use. Any value other than 1, 2 or
	 * 5, including the default -1, loads no sessions.
	 */
	private int displayType = -1;
	private String name = null;

	/**
	 * Set by generateView to the date of the highlighted day; it keys the cache and travels with a
	 * search intent.
	 */
	private Date selectedDate = null;
	/**
	 * Day offset from the conference start, derived from the selectedDate extra; it is used only
	 * for search results.
	 */
	private int selectedDay = 0;
	/**
	 * Index of the day currently shown. The swipe handlers move it one step at a time.
	 */
	int currentDate = 0;

	/**
	 * Last submitted search text, pre-filled into the search bar whenever it is rebuilt.
	 */
	private String lastSearchStringIn = "";

	public static final String LOG_PREFIX_CONFPAL = "ProgramListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.initialize(savedInstanceState, R.layout.program_list, -1);
		
		String lastSearchString = null;

		Bundle bundle = thisIntent.getExtras();
		if (bundle != null) {
			trackId = thisIntent.getExtras().getInt("com.solnovik.confpal.c.activity.trackId");
			categoryId = thisIntent.getExtras().getInt("com.solnovik.confpal.c.activity.categoryId");
			name = thisIntent.getExtras().getString("com.solnovik.confpal.c.activity.name");
			displayType = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.displayType",-1);
			// An intent without a name falls back to the all-tracks label, which also becomes the
			// title.
			if (name == null) {
				name = getAllTracksLabel();
			}
			lastSearchString = thisIntent.getExtras().getString("com.solnovik.confpal.c.activity.lastSearchString");
			selectedDate = (Date) thisIntent.getSerializableExtra("com.solnovik.confpal.c.activity.selectedDate");
			if (selectedDate != null) {
				selectedDay = TimeUtil.dateDiff(selectedDate, conference.getFromDateDate());
			}else{
				selectedDay = 0;
			}
		}

		titleView.setText(name);
		
		// A search string in the extras switches this instance into results mode; otherwise the
		// day view opens on a day chosen from today's date.
		if (lastSearchString != null) {
			generateSearchView(lastSearchString,selectedDay);
		} else {
			int current = 0;
			if (conference != null) {
				// Picks today's day when it falls inside the conference and the last day after it
				// ends; otherwise day 0. For a 3-day conference, an offset of 1 gives day 1, 5
				// gives day 2, and -2 or 0 gives day 0.
				int dateDiff = TimeUtil.dateDiff(new Date(), conference.getFromDateDate());
				
				if (dateDiff > 0 && dateDiff < conference.getNumDays()) {
					current = dateDiff;
				} else if (dateDiff >= 0 && dateDiff >= conference.getNumDays()) {
					current = conference.getNumDays() - 1;
				}
			}
			generateView(current);
		}
	}
	
	/**
	 * Search results replace the whole table, and the header button simply closes this screen. A
	 * displayType other than 1, 2 or 5 (the poster board, searched as its track) leaves the list
	 * null, so nothing is shown.
	 */
	private void generateSearchView(String search, int dayIndex) {
		
		// In results mode the left header button only finishes, returning to the list that
		// launched the search.
		enableHeaderLeftButton(R.drawable.btn_signin, R.string.btn_close, 
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();		
					}
		});
		
		TableLayout table = (TableLayout) this.findViewById(R.id.programListTL);
		table.removeAllViews();
		
		List<Session> list = null;
		if(displayType == 1 || displayType == 5){
			list = Configuration.searchSessionsByKeyword(search,user.getId(),trackId);
			Configuration.logAction("track search", "" + trackId, search, this.getDeviceInfo());
		}else if(displayType == 2){
			list = Configuration.searchSessionsByKeywordInCategory(search,user.getId(),categoryId);
			Configuration.logAction("category search", "" + categoryId, search, this.getDeviceInfo());
		}

		// showDate is true because results can come from any day, so each row shows its date
		// instead of its location.
		displayOneSection(table, list, dayIndex, true);

	}

	/**
	 * Rebuilds the table from scratch for the given day index. It is called from onCreate, from
	 * the day buttons and from the swipe handlers.
	 */
	private void generateView(int dayIndex) {
		
		// CLEAR_TOP brings back an existing ProgramActivity instead of stacking a new one, and
		// finish drops this list.
		enableHeaderLeftButton(R.drawable.btn_signin, -1,
				new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						Intent i = new Intent();
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("com.solnovik.confpal.c.activity.fromDisplayAllTrackSession", true);
						i.setClass(ProgramListActivity.this, ProgramActivity.class);
						startActivity(i);
						finish();	
					}
		});
		headerLeftButton.setText(getTracksLabel());
		
        // Stored before the listener is built, so that swipes move relative to the day being
        // shown.
        currentDate = dayIndex;

        final TableLayout table = (TableLayout) this.findViewById(R.id.programListTL);

        tableGestureListener = new SwipeGestureListener(this) {
            @Override
            public void onSwipeRight() {
                // Swiping right goes to the previous day and swiping left to the next. The bounds
                // 0 and numDays - 1 stop the change at the ends, and a toast names the new
                // weekday.
                if (currentDate > 0) {
                	
                	String weekday = TimeUtil.getFullWeekDayStr(conference.getFromDateDate(),currentDate-1);
                	String msg = String.format(I18nUtil.getStr(ProgramListActivity.this,R.string.txt_SwitchingDate),weekday);
                	Toast.makeText(ProgramListActivity.this, msg, Toast.LENGTH_SHORT).show();
                    generateView(currentDate-1);
                }
            }

            @Override
            public void onSwipeLeft() {
                if (currentDate < conference.getNumDays() - 1) {
                	String weekday = TimeUtil.getFullWeekDayStr(conference.getFromDateDate(),currentDate+1);
                	String msg = String.format(I18nUtil.getStr(ProgramListActivity.this,R.string.txt_SwitchingDate),weekday);
                	Toast.makeText(ProgramListActivity.this, msg, Toast.LENGTH_SHORT).show();
                    generateView(currentDate+1);
                }
            }
        };
        // Only the first listener is wired into the detector. Its handlers read the currentDate
        // field, so they still follow the day shown after later rebuilds.
        if (gestureDetector == null) {
        	gestureDetector = new GestureDetector(tableGestureListener);
        }
        table.setOnTouchListener(tableGestureListener);


		table.removeAllViews();

        TableRow row = new TableRow(this);
        row.setGravity(Gravity.CENTER);

        LinearLayout linearLayout = new LinearLayout(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(1, 20, 1, 20);
        linearLayout.setLayoutParams(params);
        linearLayout.setGravity(Gravity.CENTER);
        
        Conference conference = BaseActivity.conference;
        // With no conference the table stays cleared and only a toast appears, because nothing
        // below can be built without its dates.
        if (conference == null) {
        	Toast.makeText(this, I18nUtil.getStr(this,R.string.txt_NoConferenceData), Toast.LENGTH_SHORT).show();
        	return;
        }
        // One button per day. The chosen day gets the highlighted background, no click handler,
        // and sets selectedDate, which the cache key and loaders below depend on. If dayIndex
        // matches no button, selectedDate keeps its previous value.
        for (int i = 0; i < conference.getNumDays(); i++) {
            LayoutInflater inflater = LayoutInflater.from(this);
            Button b = (Button) inflater.inflate(R.layout.program_list_item_top_button, null);
            b.setText(TimeUtil.getWeekDayStr(conference.getFromDateDate(),i));

            if (i == dayIndex) {
            	selectedDate = TimeUtil.getDate(conference.getFromDateDate(), i);
            	b.setBackgroundResource(R.drawable.graybg25);
            } else {
            	b.setBackgroundColor(getResources().getColor(R.color.tsdarkgrayLess));
            	final int dayIndex2 = i;
            	b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						generateView(dayIndex2);
				    }
				});
            }
            linearLayout.addView(b);
        }
        
        row.addView(linearLayout);
        table.addView(row);
        
        addSearchBar(table);
        
        Map<Integer, List<Session>> sessionListMap = null;
        // The cache key joins trackId and the date string, e.g. trackId 5 gives "5_" followed by
        // the date string. It holds a track's sessions, so a category's are not looked up there.
        String key = trackId + "_" +TimeUtil.getDateStr(selectedDate);
        sessionListMap = displayType == 2 ? null : CachedDatas.sessionListMapss.get(key);
        List<TimePeriod> timePeriods = null;
        //trackId or categoryId
        if(displayType == 1){
        	timePeriods = Configuration.loadTimePeriodsForDate(selectedDate, trackId);
        	
	        if(sessionListMap == null){
	        	sessionListMap = Configuration.loadSessionsByDate(selectedDate, trackId, null, user.getId());
	        }
	        //trackId
	        if (trackId <= 0) {
	        	Configuration.logAction("track list", "0", name + "-" + TimeUtil.getDateStr(selectedDate), this.getDeviceInfo());
	        } else {
	        	Configuration.logAction("track list", "" + trackId, name + "-" + TimeUtil.getDateStr(selectedDate), this.getDeviceInfo());
	        }
        }else if(displayType == 2){
        	timePeriods = Configuration.loadTimePeriodsForDateCategoryId(selectedDate, categoryId);
	        
	        if(sessionListMap == null){
	        	sessionListMap = Configuration.loadSessionsByDateCategoryId(selectedDate, categoryId, null, user.getId());
	        }
	        //categoryId
	        if (categoryId <= 0) {
	        	Configuration.logAction("category list", "0", name + "-" + TimeUtil.getDateStr(selectedDate), this.getDeviceInfo());
	        } else {
	        	Configuration.logAction("category list", "" + categoryId, name + "-" + TimeUtil.getDateStr(selectedDate), this.getDeviceInfo());
	        }
        }
        // timePeriods is non-null only in modes 1 and 2. Each period gets a header row, then its
        // sessions looked up in the map by the start and end time key.
        if (timePeriods != null) {
        	for (int i = 0; i < timePeriods.size(); i++) {
        		TimePeriod timePeriod = timePeriods.get(i);
        		List<Session> list = sessionListMap.get(StringUtil.getTimeKey(timePeriod.getStartTime(),timePeriod.getEndTime()));

        		row = new TableRow(this);
        		TextView timePeriodTV = new TextView(this);
        		params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        		// A period with no sessions gets a 1-pixel bottom margin so that consecutive
        		// headers stay visually separated.
        		params.setMargins(0, 0, 0, list == null ? 1 : 0);
        		timePeriodTV.setLayoutParams(params);
        		timePeriodTV.setTextColor(Color.BLACK);
        		timePeriodTV.setText(" " + TimeUtil.getStringForTime(timePeriod.getStartTime()) + " - " + TimeUtil.getStringForTime(timePeriod.getEndTime())+"  "+
        	                TimeUtil.getReadableDateMonth(TimeUtil.getDateStr(selectedDate)));//Apr 23
        		timePeriodTV.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));
        		row.addView(timePeriodTV);
        		table.addView(row);
           
        		displayOneSection(table, list, currentDate, false);
        	}
        } else if (displayType == 5) {
        	//poster's session
        	List<Session> posterList = Configuration.loadPosterBoardSessions(trackId,user.getId());

        	// No time-period row was made in this branch, so row still refers to the day-button
        	// row, which is hidden for poster boards.
        	row.setVisibility(View.GONE);
        	Configuration.logAction("track list", "" + trackId, name, this.getDeviceInfo());
        	displayOneSection(table, posterList, currentDate, false);
        }
    }
	
	/**
	 * Adds a row with a text field and a search button. The button starts a new instance of this
	 * activity carrying the trimmed text and the current filter and date.
	 */
	private void addSearchBar(TableLayout table) {

		TableRow row = new TableRow(this);
        row.setGravity(Gravity.CENTER);

        LinearLayout linearLayout = new LinearLayout(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(20, 5, 20, 0);
        linearLayout.setLayoutParams(params);
        linearLayout.setGravity(Gravity.CENTER);

        final EditText etSearch = new EditText(this);
        etSearch.setText(lastSearchStringIn);
        linearLayout.addView(etSearch);
        
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        etSearch.setLayoutParams(p);
        
        final Button btSearch = new Button(this);
        btSearch.setBackgroundResource(R.drawable.btn_search);
        btSearch.setText(I18nUtil.getStr(this, R.string.txt_Search));
        btSearch.setPadding(10, 10, 10, 10);

        btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// The text is trimmed first, so input of only spaces counts as empty and shows the
            	// hint toast instead of searching.
            	lastSearchStringIn = etSearch.getText().toString().trim();
            	if (lastSearchStringIn != null && lastSearchStringIn.length() > 0) {
            		Intent i = new Intent();
            		i.putExtra("com.solnovik.confpal.c.activity.lastSearchString", lastSearchStringIn);
            		i.putExtra("com.solnovik.confpal.c.activity.name", "Searched Sessions");
            		i.putExtra("com.solnovik.confpal.c.activity.categoryId", categoryId);
            		i.putExtra("com.solnovik.confpal.c.activity.trackId", trackId);
            		i.putExtra("com.solnovik.confpal.c.activity.displayType", displayType);
            		i.putExtra("com.solnovik.confpal.c.activity.selectedDate", selectedDate);
            		i.setClass(ProgramListActivity.this, ProgramListActivity.class);
    				startActivity(i);
                } else {
                	Toast.makeText(ProgramListActivity.this, I18nUtil.getStr(ProgramListActivity.this,R.string.txt_TIPS_SEARCH_NO_INPUT), Toast.LENGTH_LONG).show();
                }
            }

	    });
        
        // the enter key triggers the search button
        etSearch.setOnKeyListener(new View.OnKeyListener() {  
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on every event so the field never gets a newline. The search
				// fires only on the first key-up, once per press.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) {
						btSearch.performClick();
					}
					return true;
				}
				return false;
			}  
        }); 
        
        // Focus goes to the container rather than the EditText, so building the view does not
        // focus the search field.
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);
        linearLayout.requestFocus();
        
        linearLayout.addView(btSearch);
        
        row.addView(linearLayout);
        
		table.addView(row);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    }

	/**
	 * A null list adds nothing. With showDate set, rows show two lines of date info; otherwise
	 * they show a single line with the location.
	 */
	private void displayOneSection(TableLayout table, List<Session> list, int dayIndex, boolean showDate) {
		if (list != null) {
			TableRow.LayoutParams params;
        	for (int j = 0; j < list.size(); j++) {
        		final Session program = list.get(j);

        		TableRow r = new TableRow(this);

        		params =new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        		LayoutInflater inflater = LayoutInflater.from(this);
        		LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.program_list_line, null);
        		cell.setLayoutParams(params);
        		cell.setBackgroundColor(StringUtil.convertToAndroidColor(program.getColor()));
				TextView contentTV = (TextView) cell.findViewById(R.id.programListContentTV);
        		contentTV.setText(program.getName());
        		
        		TextView addrTV = (TextView) cell.findViewById(R.id.programListAddrTV);
        		if (showDate){
	        		addrTV.setLines(2);
	        		addrTV.setText(getSessionDateInfo(program, 1));
        		}else{
        			addrTV.setLines(1);
        			addrTV.setText(getSessionLocation(program));
        		}
        		// Bit 0x04 of the session's interests shows the checked-in icon and bit 0x02 the
        		// schedule icon. Both can be set at once.
        		if ((program.getInterests() & 0x04) > 0) {
        			ImageView iv = (ImageView) cell.findViewById(R.id.programListCheckedInIV);
        			iv.setVisibility(View.VISIBLE);
        		}
      			if ((program.getInterests() & 0x02) > 0) {
     			 	ImageView iv = (ImageView) cell.findViewById(R.id.programListScheduleIV);
       			 	iv.setVisibility(View.VISIBLE);
       			}
       			// The note icon shows only when the user has a note on this session with a
       			// non-empty body.
       			Note n = Configuration.findNoteByObjectIdTypeAndUserId(program.getId(),2,user.getId());
        		if (null != n && StringUtil.isNotEmpty(n.getBody())) {
        			ImageView iv = (ImageView) cell.findViewById(R.id.programListNoteIV);
        			iv.setVisibility(View.VISIBLE);
        		}
        		// Each row captures its own final session and opens its detail screen.
        		r.setOnClickListener(new View.OnClickListener() {
        			@Override			
        			public void onClick(View v) {
        				Intent i = new Intent();
        				i.putExtra("com.solnovik.confpal.c.activity.program", program);
        				i.setClass(ProgramListActivity.this, ProgramDetailActivity.class);
        				startActivity(i);
        			}
        		});
        		r.addView(cell);

        		table.addView(r);

        	}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children receive the event first, then every event is also fed to the detector. The
		// detector's result replaces the super result, and false is returned when there is no
		// detector.
		super.dispatchTouchEvent(ev);
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(ev);
		}
		return false;
	}
}
