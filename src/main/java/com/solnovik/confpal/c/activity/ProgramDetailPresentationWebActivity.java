/*
 * Shows one presentation of a session: its subject, an HTML abstract in a WebView, one tappable
 * row per presenter, and a header button for the slides. onCreate reads the session and
 * presentation from the intent extras and looks up the presenters through Configuration.
 * generateView then builds the screen from those three fields, so it must run after they are
 * assigned. The slides button either starts the download directly or, when the configuration
 * requires a login and the user has none, routes through LoginActivity. The button is hidden when
 * the presentation has no attachment list, is not shown, or the user lacks download permission.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.Talk;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.List;

public class ProgramDetailPresentationWebActivity extends BaseActivity {

	/**
	 * Assigned only in onCreate; they stay null when the activity is started without extras.
	 */
	private WebView webView = null;
	private Presentation presentation = null;
	private List<Attendee> presenters = null;
	private Session session = null;
	
	public static final String LOG_PREFIX_CONFPAL = "ProgramDetailWeb";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.initialize(savedInstanceState, R.layout.program_presentation_detail, -1);
		
		this.webView = (WebView) this.findViewById(R.id.presentationAbstractWV);
		Bundle bundle = getIntent().getExtras();
		titleView.setText(I18nUtil.getStr(this,R.string.txt_Presentation));
		
		// Without extras only the header title is set, and generateView is never called.
		if (bundle != null) {
			final String presenterStr = bundle.getString("com.solnovik.confpal.c.activity.presenterStr");
			session = (Session) bundle.getSerializable("com.solnovik.confpal.c.activity.session");
			presentation = (Presentation) bundle.getSerializable("com.solnovik.confpal.c.activity.slide");
			// Both serializable extras must be present here, since their ids are read without a
			// null check.
			presenters = Configuration.findPresenters(session.getId(), presentation.getId());
			generateView();
			
			// top bar slides button
			enableHeaderRightButton(R.drawable.btn_signin, I18nUtil.getStr(this, R.string.txt_Slides),new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Login gate: when the configuration flag is on and the user id is not
					// positive, a dialog replaces the download. BaseActivity.user must be non-null
					// at click time.
					if (Configuration.findBoolConfigByKey("slideDownloadNeedLogin")&&BaseActivity.user.getId()<=0){
        	    		// Instantiate an AlertDialog.Builder with its constructor
       					AlertDialog.Builder builder = new AlertDialog.Builder(ProgramDetailPresentationWebActivity.this);

						// Set the Dialog message, OK button and event listener.
       					builder.setTitle(null);
       					builder.setMessage(I18nUtil.getStr(ProgramDetailPresentationWebActivity.this,R.string.txt_LoginToDownloadSlides));
       					builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
       						public void onClick(DialogInterface dialog, int which) {
       							dialog.dismiss();
       							Intent i = new Intent();
       							// The redirect marker names the slide-download flow, and the same
       							// three extras this screen received are passed along with it.
       							i.putExtra("com.solnovik.confpal.c.activity.redirect", "redirectDownLoadSlidesFromPresentation");
       						    i.putExtra("com.solnovik.confpal.c.activity.slide", presentation);
       						    i.putExtra("com.solnovik.confpal.c.activity.presenterStr", presenterStr);
       						    i.putExtra("com.solnovik.confpal.c.activity.session", session);
       						    i.setClass(ProgramDetailPresentationWebActivity.this, LoginActivity.class);
       							startActivity(i);
       						}
       					});
       					builder.show();
       					// Returning here keeps slideDownload from running for a user who has not
       					// logged in.
       					return;
        	    	}
					slideDownload(presentation,null);
				}
			});
			// The listener stays attached, but the button is removed from the layout when the
			// attachment list id is below 1, show is 0, or the permission check against the
			// session's interests fails.
			if (presentation.getAttachmentlistId()<1||presentation.getShow()==0
					||!Configuration.hasDownloadPermission(presentation.getAttachmentlistId(), session.getInterests())) {
				this.headerRightButton.setVisibility(View.GONE);
			}
		}
		
	}


	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)  { 
	    // Back first steps through the WebView's own history, for example after following a link
	    // in the abstract. Only when there is nothing to go back to does the key reach
	    // BaseActivity's handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
	        webView.goBack(); 
	        return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	}

	
	private void generateView() {
		
		// A null presentation leaves the whole layout unfilled.
		if (presentation != null) {
			TextView titleText = (TextView) this.findViewById(R.id.PresentationTitleTV);
			titleText.setText(presentation.getSubject());
			titleText.setBackgroundColor(StringUtil.convertToAndroidColor(session.getColor()));
			// When the abstract requires a login, a user with a positive id sees the summary.
			// Anyone else sees the login prompt, but only if a summary exists, so an empty summary
			// leaves the WebView blank.
			if (Configuration.findBoolConfigByKey("presentationAbstractRequireLogin")) {
				if (user.getId() > 0) {
					this.loadWebViewContent(webView, presentation.getSummary());
				} else {
					if (presentation.getSummary() != null && !presentation.getSummary().isEmpty()) {
						this.loadWebViewContent(webView, I18nUtil.getStr(this, R.string.txt_LoginToSeeContent));
					}
				}
			} else {
				this.loadWebViewContent(webView, presentation.getSummary());
			}
			
			final TableLayout table = (TableLayout) this.findViewById(R.id.PresentationDetailTL);
			// Tapping the table background hides the soft keyboard.
			table.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					hiddeIME(table);					
				}
			});
			
        	if (presenters != null && presenters.size() > 0) {
        		
        		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,	TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            	params.setMargins(0, 0, 0, 0);

        		
        		for (int i = 0; i < presenters.size(); i++) {
        			
        			final Attendee presenter = presenters.get(i);

                    TableRow row = new TableRow(this);
                    LinearLayout spline = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.program_detail_speaker_line, null);
                    spline.setLayoutParams(params);

                    final ImageView ivSpeaker = (ImageView) spline.findViewById(R.id.programDetailSpeakerIV);
                    // The photo URL is the prefix, the presenter's user id, then the conference
                    // id. For example, user 42 in conference 7 gives the prefix followed by
                    // "42&confid=7".
                    String photoUrl = Constants.URL_PREFIX_FILE_USERPHOTO + presenter.getUserId() + "&confid="+ conference.getId();
                    DataLoader.sGetImage(photoUrl, ivSpeaker, presenter.getPhoto(), 240, 300,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									// A null response or a load error both fall back to the
									// unknown-person drawable, so the row never shows an empty
									// image.
									if ( response == null ) {
										ivSpeaker.setImageResource(R.drawable.unknown);
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {	
									Log.e(LOG_PREFIX_CONFPAL,"sGetImage: " + error.getLocalizedMessage());
									ivSpeaker.setImageResource(R.drawable.unknown);					
								}
							});
                    
                    TextView speakerName = (TextView) spline.findViewById(R.id.programDetailSpeakerTV);
                    TextView speakerContent = (TextView) spline.findViewById(R.id.programDetailSpeakerContentTV);
    				
                    // If the presenter has a talk in this session, its function name is appended
                    // in parentheses, for example "Jane Doe (Moderator)".
                    String fullName = presenter.getFirstName() + " " + presenter.getLastName();
                    Talk talk = Configuration.findTalkWithFunction(presenter.getUserId(), session.getId());
                    if (talk != null) {
                    	fullName += " (" + talk.getFunctionName() + ")";
                    }
                    
                    // With companyFirst on and a non-empty organization, the organization becomes
                    // the main line and the name and title move below it. Otherwise the name leads
                    // and getUserTitles fills the second line.
                    if (Configuration.findBoolConfigByKey("companyFirst")&&StringUtil.isNotEmpty(presenter.getOrganization())){
        	            speakerName.setText(presenter.getOrganization());
        	            speakerContent.setText(fullName + ", "+ presenter.getTitle());
        	        } else {
        	            speakerName.setText(fullName);
        	            speakerContent.setText(getUserTitles(presenter)); 	            
        	        }	
                    
					ImageView ivSurvey = (ImageView) spline.findViewById(R.id.programDetailSpeakerSurveyIV);
					// INVISIBLE rather than GONE keeps the survey icon's space, so rows stay
					// aligned.
					ivSurvey.setVisibility(View.INVISIBLE);
                    
                    // Each row captures its own final presenter and opens that attendee's detail
                    // screen.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.putExtra("com.solnovik.confpal.c.activity.attendee", presenter);
                            i.setClass(ProgramDetailPresentationWebActivity.this, AttendeeDetailActivity.class);
                            startActivity(i);
                        }
                    });

                    row.addView(spline);

                    table.addView(row);
                }
            }
		}
	}

}
