/*
 * Lists the current user's notes of one kind (sessions, people or exhibitors, chosen by the type
 * extra) and lets the user email them or open the noted item. onResume calls display, which fills
 * datas from Configuration.loadNotes and binds a NotesLVAdapter. Each adapter row looks up the
 * noted object to build a bold heading above the note body. The header button builds an HTML
 * digest with the builder that matches type and hands it to an ACTION_SEND chooser. type and datas
 * are shared by the click handlers, the adapter and the builders, and datas must be loaded before
 * any row click because onClickItem indexes it by position.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.MyBaseAdapter;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Exhibitor;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class MyNotesListActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "MyNotesListActivity";

    // 1 = session notes, 2 = people notes, 3 = exhibitor notes
    private int type = 1;
    private ListView notesListView = null;
    private NotesLVAdapter adapter = null;

    /**
     * Notes shown in the list; it starts empty, and that empty state is what makes display load
     * it.
     */
    List<Note> datas = new ArrayList<Note>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.initialize(savedInstanceState, R.layout.mynotes_list, -1);

        String title = I18nUtil.getStr(this, R.string.txt_MyNotes);
        // A missing extra falls back to 1, session notes.
        type = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.type", 1);

        // A caller-supplied paramTitle wins over the default My Notes title.
        title = (paramTitle != null) ? paramTitle : title;
        titleView.setText(title);

        initComponents();
    }

    private void initComponents() {
        notesListView = (ListView) findViewById(R.id.myNotesListLV);
        AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onClickItem(position);
            }
        };

        notesListView.setOnItemClickListener(l);

        //header button
        RelativeLayout.LayoutParams headerRightButtonLayoutParams = (RelativeLayout.LayoutParams) headerRightButton.getLayoutParams();
        headerRightButtonLayoutParams.height = getDp(22);
        headerRightButtonLayoutParams.width = getDp(28);
        
        enableHeaderRightButton(R.drawable.action_intitle, -1, R.string.txt_EmailNotes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String html = null;
            	// The digest is built fresh from storage at click time rather than from datas, so
            	// it includes notes saved since the list was loaded.
            	if(type == 2) {
                	html = getPeopleNotesHTML();
            	} else if(type == 1) {
            		html = getSessionNotesHTML();
            	} else if(type == 3) {
            		html = getExhibitorNotesHTML();
            	}

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                emailIntent.setType("text/html");

                // The user's own address is prefilled only for a signed-in user (id above 0);
                // otherwise the To field gets an empty string.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {user.getId()>0 ? user.getEmail() : ""}); // to address
                // Subject is the txt_MyNotesFrom format string filled with the conference name.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(I18nUtil.getStr(MyNotesListActivity.this, R.string.txt_MyNotesFrom), conference.getName())); // subject
                // The HTML is converted to styled text, so the b, br and div markup shows as
                // formatting in the mail app.
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));

                // Wrapped in a chooser so the user picks the sending app each time.
                MyNotesListActivity.this.startActivity(Intent.createChooser(emailIntent, 
                		I18nUtil.getStr(MyNotesListActivity.this, R.string.txt_SendEmail)));
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from a detail page checks the list again and may show
        // the intro dialog again.
        display();
    }

    private void display() {
        // Loads and binds only while the list is empty; once notes are shown they are kept on
        // later resumes rather than read again.
        if (datas.size() == 0) {
            datas = Configuration.loadNotes(type, user.getId());

            adapter = new NotesLVAdapter(this, datas);
            notesListView.setAdapter(adapter);
        }

        // Still empty after loading: show the intro text configured for this note type instead of
        // a blank list.
        if (datas.size() == 0) {
            String message = null;
            
        	if(type == 2) {
                message  = Configuration.findStringConfigByKey("myPeopleNotesIntro");
        	} else if(type == 1) {
                message  = Configuration.findStringConfigByKey("mySessionNotesIntro");
        	} else if(type == 3) {
                message  = Configuration.findStringConfigByKey("myExhibitorNotesIntro");
        	}

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(null);
            builder.setMessage(message);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }
    
    private String getPeopleNotesHTML() {
    	List<Note> notes = new ArrayList<Note>();
    	
        // Notes are read again here rather than taken from datas.
        notes = Configuration.loadNotes(type, user.getId());
        
    	StringBuilder sb = new StringBuilder(I18nUtil.getStr(this, R.string.txt_Attendees));
    	sb.append("<br><br>");
    	
    	for(int i = 0; i < notes.size(); i ++) {
    		Note n = notes.get(i);
    		
    		// Newlines become br tags because the text is later parsed as HTML, where bare
    		// newlines collapse into spaces.
    		String noteBody = n.getBody().replaceAll("\n", "<br>");
    		
    		// A note whose user can't be found is skipped entirely, heading and body alike.
    		User u = Configuration.findUserById(n.getObjectId());
    		if(u != null) {
    	    	sb.append(String.format("<b>%s %s</b>", u.getFirstName(), u.getLastName()));
    	    	
    	    	// The title and organization line appears only when both are non-empty, e.g.
    	    	// "Editor, Press Office"; if either is blank the line is left out.
    	    	if(u.getTitle() != null && u.getOrganization() != null && u.getTitle().length() >  0 && u.getOrganization().length() > 0) 
                sb.append(String.format("<div style='font-size:10pt;'><b>%s, %s</b></div>", u.getTitle(), u.getOrganization()));

    			sb.append(String.format("%s<br>", noteBody));
    			// A dashed line separates entries in the mail.
    			sb.append("-----------------------------<br>");
    		}
    	}
    	
    	
    	return sb.toString();
    }

    private String getSessionNotesHTML() {
    	List<Note> notes = new ArrayList<Note>();
    	
        notes = Configuration.loadNotes(type, user.getId());
        
    	StringBuilder sb = new StringBuilder(I18nUtil.getStr(this, R.string.txt_Sessions));
    	sb.append("<br><br>");
    	
    	for(int i = 0; i < notes.size(); i ++) {
    		Note n = notes.get(i);
    		
    		String noteBody = n.getBody().replaceAll("\n", "<br>");
    		
    		Session s = Configuration.findSessionById(n.getObjectId());
    		if(s != null) {
    	    	// Each entry is the bold session name, a small line with the date string and the
    	    	// start and end times as formatted by TimeUtil, then the note body.
    	    	sb.append(String.format("<b>%s</b><div style='font-size:10pt;'>%s, %s - %s</div>%s<br>", 
						s.getName(), 
						s.getDateStr(),
						TimeUtil.getStringForTime(s.getStartTime()),
						TimeUtil.getStringForTime(s.getEndTime()),
						noteBody));

				sb.append("-----------------------------<br>");
    		}
    	}
    	
    	return sb.toString();
    }
    
    private String getExhibitorNotesHTML() {
    	List<Note> notes = new ArrayList<Note>();
    	
        notes = Configuration.loadNotes(type, user.getId());
        
    	StringBuilder sb = new StringBuilder(I18nUtil.getStr(this, R.string.txt_Exhibits));
    	sb.append("<br><br>");
    	
    	for(int i = 0; i < notes.size(); i ++) {
    		Note n = notes.get(i);
    		
    		String noteBody = n.getBody().replaceAll("\n", "<br>");
    		
    		Exhibitor e = Configuration.findExhibitorById(n.getObjectId());
    		if(e != null) {
    	    	// Exhibitor entries show the name and phone number above the note.
    	    	sb.append(String.format("<b>%s</b><div style='font-size:10pt;'>%s</div>%s<br>",
						e.getName(),
						e.getPhone(),
						noteBody));

				sb.append("-----------------------------<br>");
    		}
    	}
    	
    	return sb.toString();
    }
    /** Opens the noted session, person or exhibitor with the extras its page reads. */
    private void onClickItem(int position) {
        // position comes from the list view and indexes datas, so this relies on the list still
        // showing those same notes.
        int objectId = datas.get(position).getObjectId();
        Intent intent = new Intent();
        if (type == 1) {
            intent.putExtra("com.solnovik.confpal.c.activity.program", Configuration.loadSessionById(objectId, user.getId()));
            intent.setClass(this, ProgramDetailActivity.class);
        } else if (type == 2) {
            intent.putExtra("com.solnovik.confpal.c.activity.attendee", Configuration.loadAttendeeByUserId(objectId, user.getId()));
            intent.setClass(this, AttendeeDetailActivity.class);
        } else {
            intent.putExtra("com.solnovik.confpal.c.activity.exhibitor", Configuration.loadExhibitorById(objectId, user.getId()));
            intent.setClass(this, ExhibitorDetailActivity.class);
        }
        startActivity(intent);
    }


    /**
     * Row adapter for the notes list; it reads type from the activity to choose which kind of
     * object heading to render.
     */
    public class NotesLVAdapter extends MyBaseAdapter {

        public NotesLVAdapter(Context context, List<Note> datas) {
            // The row count is fixed from the list size at construction; display creates a new
            // adapter whenever it reloads.
            super(context, datas.size(), "MyNotesListT");
            setUseCachedView(false);
        }

        @Override
        protected View buildView(int viewType) {
            return inflater.inflate(R.layout.listview_notes_item, null);
        }

        @Override
        protected void fillDataToView(View cv, int position) {
            Note note = datas.get(position);

            TextView nameTV = (TextView)cv.findViewById(R.id.homeNameTV);
            // Cleared first because the text is added with append below, which would otherwise
            // keep what the view already held.
            nameTV.setText("");
            
            String head = "";
    		if(type == 1) {
        		Session session = Configuration.findSessionById(note.getObjectId());

        		// A note whose session is missing keeps an empty heading, so only its body shows.
        		if(session != null) 
            		head = String.format("<b>%s</b><div style='font-size:10pt;'>%s, %s - %s</div>",
    						session.getName(), 
    						session.getDateStr(),
    						TimeUtil.getStringForTime(session.getStartTime()),
    						TimeUtil.getStringForTime(session.getEndTime()));
    		} else if(type == 2) {
            	User user = Configuration.findUserById(note.getObjectId());
            	if(user != null) {
            		head = String.format("<b>%s %s</b>", user.getFirstName(), user.getLastName());
            		if (user.getTitle() != null && user.getOrganization() != null && user.getTitle().length() > 0 && user.getOrganization().length() > 0)
            			head += String.format("<div style='font-size:10pt;'>%s, %s</div>", user.getTitle(), user.getOrganization());
            	}
            } else if(type == 3) {
            	Exhibitor e = Configuration.findExhibitorById(note.getObjectId());
            	if(e != null) 
            		head = String.format("<b>%s</b><div style='font-size:10pt;'>%s</div>", e.getName(), e.getPhone());
            }

            // Heading and body are joined and parsed as HTML in one go, with newlines turned into
            // br as in the mail digest.
            nameTV.append(Html.fromHtml(head + note.getBody().replaceAll("\n", "<br>") + "<br>"));
        }

        @Override
        protected void customView(View cv, int position) {
        }
    }
}
