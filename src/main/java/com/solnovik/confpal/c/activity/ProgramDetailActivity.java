/*
 * Shows one conference session: it reads the session from the launching intent, reloads it and its
 * speakers from the local store, and builds the whole screen once in generateView. Each enabled
 * feature gets an icon and may add an entry to the shared groupsAction list, so the header action
 * window and the icons both reach the same click methods, through actionItemClick for the window.
 * Below the description, table rows are appended for speakers, presentations and surveys, with
 * speakers placed before or after presentations according to a config flag. Schedule and check-in
 * toggles change the session's interests bit field in memory, save it through Configuration, then
 * sync it in the background. Twitter share text is fetched asynchronously, with its callbacks
 * found by reflection.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Location;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.Session;
import com.solnovik.confpal.c.model.SimpleMessage;
import com.solnovik.confpal.c.model.Survey;
import com.solnovik.confpal.c.model.Talk;
import com.solnovik.confpal.c.util.AsyncRunner;
import com.solnovik.confpal.c.util.ConfpalException;
import com.solnovik.confpal.c.util.ConfpalListenerWithMethod;
import com.solnovik.confpal.c.util.ConfpalParameters;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The session detail activity that displays details about a single
 * session.
 */
public class ProgramDetailActivity extends BaseActivity {
    /**
     * Tag for the Log.e calls made in the Twitter sharing flow.
     */
    public static final String LOG_PREFIX_CONFPAL = "ProgramDetailActivity";

    /**
     * Session on screen. onCreate replaces the copy from the intent with the stored one. Its
     * interests field is changed in place by scheduleClick and checkinClick and is put into login
     * redirect intents, so the current state travels with the redirect.
     */
    private Session program = null;
    /**
     * Speakers of this session, loaded once in onCreate and read only by displaySpeakerSection;
     * null or empty means no speaker section is drawn.
     */
    private List<Attendee> attendees = null;

    /**
     * Icon views kept as fields because the click handlers change them after the build; ivNote is
     * also handed to the base class in onActivityResult so the note icon can be refreshed.
     */
    private ImageView ivSchedule, ivNote, ivCheckin;
    /**
     * Action-window entry for the schedule toggle. generateView sets it only when the schedule
     * feature is shown, which is also the only case where the schedule icon and action entry that
     * lead to scheduleClick exist.
     */
    private Category scheduleActionItem;

    /**
     * Lazily filled cache of the reflected success callback. It is static, so every instance of
     * this activity shares one lookup.
     */
    private static  Method loadTwitterMsgCompletedMethod = null;

    /**
     * Lazily filled cache of the reflected failure callback, shared across instances like the
     * success one.
     */
    private static Method loadTwitterMsgFailedMethod = null;

    /**
     * initialize receives the layout resource, so it has to run before generateView looks up any
     * view by id.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.initialize(savedInstanceState, R.layout.program_detail, -1);

        // The header title is set from a localized string, not from the session name; the session
        // name goes into the detail title view instead.
        titleView.setText(I18nUtil.getStr(this, R.string.txt_Program));

        // Get data from the local data store
        program = (Session) thisIntent
                .getSerializableExtra("com.solnovik.confpal.c.activity.program");
        // The intent's session only supplies the id. The record is reloaded for the current user
        // so that interests reflect what is saved locally, not the possibly stale copy passed in.
        program = Configuration.loadSessionById(program.getId(),
                ProgramDetailActivity.user.getId());

        // Speakers are loaded before generateView because displaySpeakerSection reads the
        // attendees field while the table is being built.
        attendees = Configuration.loadSpeakersForProgram(program.getId(),
                -1);

        // Must run after program and attendees are set; it also fills groupsAction, which the
        // header action window lists.
        generateView();

        // The header button opens the action window built from groupsAction, so the same actions
        // are offered as the icons below.
        enableHeaderRightButton(R.drawable.btn_signin, R.string.btn_actions, 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // showWindowAction is given the clicked view, which the base class
                        // receives as the anchor for its window.
                        showWindowAction(v);
                    }
                });

    }

    /**
     * Set when a slide download should switch its row icon. onWindowFocusChanged applies the
     * change when focus returns and then clears the flag.
     */
    private boolean slideDownloaded = false;
    /**
     * Icon of the slide row most recently tapped for download, stored so onWindowFocusChanged can
     * swap its image.
     */
    private ImageView slideIconIV  = null;


    /**
     * Create links to content views for interaction
     * 
     */
    private void generateView() {
        // The whole screen is built only for a non-null session; with null, every view keeps its
        // layout defaults.
        if (null != program) {

            // Section for title and abstract
            TextView titleTV = (TextView) findViewById(R.id.programDetailTitleTV);

            titleTV.setText(program.getName());
            // The session colour string is turned into an Android colour int by StringUtil and
            // used as the title background.
            titleTV.setBackgroundColor(StringUtil.convertToAndroidColor(program
                    .getColor()));


            // The base-class helper formats the session date; a null result leaves the date view
            // with whatever the layout defines.
            String dateStr = getSessionDateInfo(program, 1);
            if (dateStr != null) {
                ((TextView) findViewById(R.id.programDetailDateTV))
                        .setText(dateStr);
            }

            // Cleared first so the action list matches this build. Items are then added in screen
            // order: check-in, schedule, note, map, question, Twitter, each only when its feature
            // is enabled.
            groupsAction.clear();
            // Fetched before the config check, so checkinActionItem is set by this method whether
            // or not check-in is supported.
            checkinActionItem = getActionItem(14);
            ivCheckin = (ImageView) findViewById(R.id.programDetailIconCheckin);            
            // With supportCheckIn off, the icon is hidden and the check-in entry stays out of
            // groupsAction.
            if (Configuration
                    .findBoolConfigByKey("supportCheckIn")) {
                groupsAction.add(checkinActionItem);
                // Bit value 4 of interests is the check-in state. For example, interests 6 (2 plus
                // 4) counts as checked in and also as scheduled.
                if ((program.getInterests() & 4) > 0) {
                    ivCheckin.setContentDescription(I18nUtil.getStr(this,
                            R.string.txt_ACTION_CHECKIN_TEXT_YES));
                    checkinActionItem.setDname(I18nUtil.getStr(this,
                            R.string.txt_ACTION_CHECKIN_TEXT_YES));
                } else {
                    checkinActionItem.setDname(I18nUtil.getStr(this,
                            R.string.txt_ACTION_CHECKIN_TEXT_NO));
                    ivCheckin.setContentDescription(I18nUtil.getStr(this,
                            R.string.txt_ACTION_CHECKIN_TEXT_NO));
                }
                // Icon and action entry both route to checkinClick, so the toggle logic lives in
                // one place.
                ivCheckin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkinClick();
                    }
                });

            } else {
                // GONE removes the icon from the layout, so no empty slot is left.
                ivCheckin.setVisibility(View.GONE);
            }

            // Looked up before the config check so it can be hidden when the schedule is disabled.
            ivSchedule = (ImageView) findViewById(R.id.programDetailIconSchedule);            
            // Either flag hides scheduling; hideMyTab also hides notes further down.
            if (Configuration
                    .findBoolConfigByKey("disableMySchedule")
                    || Configuration
                            .findBoolConfigByKey("hideMyTab")) {
                ivSchedule.setVisibility(View.GONE);
            } else {
                // Id 8 is the id actionItemClick maps to scheduleClick.
                scheduleActionItem = getActionItem(8);
                groupsAction.add(scheduleActionItem);
                // update schedule button
                ivSchedule = (ImageView) findViewById(R.id.programDetailIconSchedule);                    
                // Bit value 2 of interests is the schedule state. The cut drawable is shown when
                // the session is already scheduled and the plus drawable when it is not;
                // scheduleClick swaps them the same way.
                if ((program.getInterests() & 2) > 0) {
                    ivSchedule.setImageResource(R.drawable.schedule_cut);
                    
                    ivSchedule.setContentDescription(I18nUtil.getStr(this,
                            R.string.txt_ACTION_SCHEDULE_TEXT_YES));
                    scheduleActionItem.setDname(I18nUtil.getStr(this,
                            R.string.txt_ACTION_SCHEDULE_TEXT_YES));
                    // The action item keeps its icon as the drawable resource id in string form,
                    // made by concatenating it with an empty string.
                    scheduleActionItem.setIcon("" + R.drawable.schedule_cut);
                } else {
                    scheduleActionItem.setDname(I18nUtil.getStr(this,
                            R.string.txt_ACTION_SCHEDULE_TEXT_NO));
                    scheduleActionItem.setIcon("" + R.drawable.schedule_plus);
                    ivSchedule.setContentDescription(I18nUtil.getStr(this,
                            R.string.txt_ACTION_SCHEDULE_TEXT_NO));
                }
                ivSchedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scheduleClick();
                    }
                });
            }


            ivNote = (ImageView) findViewById(R.id.programDetailIconNote);            
            // Notes are hidden only by hideMyTab, unlike scheduling, which has a second flag.
            if (Configuration.findBoolConfigByKey("hideMyTab")) {
                ivNote.setVisibility(View.GONE);
            } else {
                // Id 2 is mapped to noteClick in actionItemClick.
                noteActionItem = getActionItem(2);
                groupsAction.add(noteActionItem);
                // Object type 2 is also used for the note in noteClick and onActivityResult, so
                // all three refer to the same stored note.
                Note note = Configuration.findNoteByObjectIdTypeAndUserId(
                        program.getId(), 2,
                        user.getId());
                // The filled note icon appears only when a note exists and its body is not empty.
                // A missing note or a blank body gives the blank action icon, and the view keeps
                // its layout image.
                if (note != null && StringUtil.isNotEmpty(note.getBody())) {

                    ivNote.setImageResource(R.drawable.note);
                    noteActionItem.setIcon("" + R.drawable.note);
                } else {
                    noteActionItem.setIcon("" + R.drawable.note_blank);
                }
                ivNote.setContentDescription( I18nUtil.getStr(this,
                        R.string.txt_WriteNotes));
                ivNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        noteClick();
                    }
                });


            }

            // The map icon starts hidden and is shown only when the session's location id resolves
            // to a stored location.
            Location location = Configuration.findLocationById(program
                    .getLocationId());
            ImageView mapIconIV = (ImageView) findViewById(R.id.programDetailIconMap);
            mapIconIV.setVisibility(View.GONE);
            if (location != null) {
                mapIconIV.setVisibility(View.VISIBLE);

                String mapAddress = Configuration
                        .findMapAddressByLocationId(program.getLocationId());
                // The address counts as missing when it is null, empty, or the literal text null
                // in any letter case. Ids 15 and 5 differ only in label and icon, and both call
                // mapClick.
                if (mapAddress != null && mapAddress.length() > 0
                        && !mapAddress.equalsIgnoreCase("null")) {
                    groupsAction.add(getActionItem(15));
                    mapIconIV.setContentDescription(I18nUtil.getStr(this, R.string.txt_Navigation));
                } else {
                    groupsAction.add(getActionItem(5));
                    mapIconIV.setContentDescription(I18nUtil.getStr(this, R.string.txt_Map));
                }
                mapIconIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mapClick();
                    }
                });

            }

            // The question action is added unconditionally; questionClick decides later whether a
            // login is needed.
            groupsAction.add(getActionItem(7));
            ImageView questionIconIV = (ImageView) findViewById(R.id.programDetailIconQuestion);
            questionIconIV.setContentDescription(I18nUtil.getStr(this,
                    R.string.txt_AskQuestions));
            questionIconIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    questionClick();
                }
            });

            ImageView twitterIconIV = (ImageView) findViewById(R.id.programDetailIconTwitter);
            // When social sharing is not disabled, the Twitter icon and the action entry with id
            // 11 both lead to twitterClick.
            if (!Configuration
                    .findBoolConfigByKey("disableSocialSharing")) {
                shareOnTwitterActionItem = getActionItem(11);
                groupsAction.add(shareOnTwitterActionItem);
                shareOnTwitterActionItem.setDname(I18nUtil.getStr(this,
                        R.string.txt_ShareonTwitter));
                // The icon is given in the same string-of-resource-id form as the other action
                // items.
                shareOnTwitterActionItem.setIcon("" + R.drawable.twitter);
                twitterIconIV.setContentDescription(I18nUtil.getStr(this,
                        R.string.txt_ShareonTwitter));
                twitterIconIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        twitterClick();
                    }
                });

            } else {
                twitterIconIV.setVisibility(View.GONE);
            }

            WebView contentWV = (WebView) findViewById(R.id.programDetailContentWV);            
            // An empty description is replaced by a single line break before loading; a null
            // description is passed to loadWebViewContent unchanged.
            String description = program.getDescription();
            if (description != null && description.length() == 0) {
                description = "<br>";
            }
            loadWebViewContent(contentWV, description);

            final TableLayout table = (TableLayout) findViewById(R.id.programDetailTL);
            // Tapping the table background hides the soft keyboard through the base-class helper.
            table.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hiddeIME(table);
                }
            });

            // listSpeakersAfterPresentations decides the speaker position, so exactly one of the
            // two displaySpeakerSection calls runs.
            if (!Configuration
                    .findBoolConfigByKey("listSpeakersAfterPresentations")) {
                displaySpeakerSection(table);

            }


            // Presentation rows are appended after the speakers, or before them when the flag
            // above is set.
            List<Presentation> presentations = Configuration
                    .loadPresentationsBySessionId(program.getId());
            String presentationsLabel = Configuration.findStringConfigByKey(
                    "sessionPresentationsLabel");
            // The header row is created whenever any presentation exists and is hidden afterwards
            // if the loop adds no row.
            if (presentations.size() > 0) {
                TableRow presentationRow = new TableRow(this);
    			TextView presentationTV = new TextView(this);
    			// These layout params are shared by the header text and every inflated slide line,
    			// giving them all full width with weight 1.
    			TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
    			params.setMargins(0, 0, 0, 0);
    			presentationTV.setLayoutParams(params);
    			presentationTV.setPadding(0, 10, 0, 10);
    			presentationTV.setTextColor(Color.BLACK);
    			presentationTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    			presentationTV.setTextSize(15.0f);
                presentationTV.setBackgroundColor(getResources().getColor(
                        R.color.tsdarkgray));
                presentationRow.addView(presentationTV);
                table.addView(presentationRow);
    			// The header text comes from config. Without a label the header becomes a 10-pixel
    			// bar rather than being removed.
    			if (presentationsLabel != null && presentationsLabel.length() > 0) {
    				presentationTV.setText(presentationsLabel);
    			} else {
    				presentationTV.setHeight(10);
    			}

                // Counts only rows actually added, which can be fewer than presentations.size()
                // because of the skip test below.
                int presentationCount = 0;
                for (int i = 0; i < presentations.size(); i++) {
    				final Presentation slide = presentations.get(i);
    				final String txt = slide.getSubject();
    				// A presentation is skipped only when its subject is empty and it has nothing
    				// to show (attachment list id below 1, or show 0). For example, an empty
    				// subject with attachment id 3 and show 1 is kept; an empty subject with
    				// attachment id 0 is skipped.
    				if (!StringUtil.isNotEmpty(txt)
                            && (slide.getAttachmentlistId() < 1 || slide
                                    .getShow() == 0))
    					continue;
    				
    				presentationCount++;

    				TableRow row = new TableRow(this);
    				View line = LayoutInflater.from(this).inflate(
                            R.layout.program_detail_slide_line, null);
    				((LinearLayout)line).setLayoutParams(params);
                    final TextView slideTitleTV = (TextView) line.findViewById(R.id.programDetailSlideTV);
                    final ImageView slideIV = (ImageView) line.findViewById(R.id.programDetailSlideIV);
                    final TextView presentersTV = (TextView) line.findViewById(R.id.programDetailSlideContentTV);

                    // The slide icon needs an attachment, a non-zero show value, and download
                    // permission, which is decided from the attachment list and this session's
                    // interests. A positive timestamp selects the slide drawable; otherwise the
                    // download drawable is shown.
                    if (slide.getAttachmentlistId() >= 1 && slide.getShow() != 0
                            && Configuration.hasDownloadPermission(
                                    slide.getAttachmentlistId(),
                                    program.getInterests())) {                        

                        if (slide.getTimestamp() > 0) {
                            slideIV.setImageResource(R.drawable.slide);
                        } else {
                            slideIV.setImageResource(R.drawable.download);
                            
                        }
                    } else {
    				// INVISIBLE keeps the icon's space, so titles stay aligned with rows that do
    				// show an icon.
    				slideIV.setVisibility(View.INVISIBLE);
    			}


                    slideTitleTV.setText(txt);

                    // Presenter names are joined with a leading comma that is then cut off. For
                    // example, presenters A B and C D build ", A B, C D", and substring(2) gives
                    // "A B, C D". No presenters leaves an empty string.
                    String presenterStr = "";
                    List<Attendee> presenters = Configuration.findPresenters(program.getId(),
                            slide.getId());
                    if (presenters.size() > 0) {
                        String str = "";
                        for (Attendee presenter : presenters) {
                            str += ", " + presenter.getFirstName() + " "
                                    + presenter.getLastName();
                        }
                        presenterStr = str.substring(2);
                    }
                    presentersTV.setText(presenterStr);


                    // Copied to a final local so the click listener below can capture it.
                    final String presenterStrFinal = presenterStr;

                    // A row with an empty or null summary, while speaker listing is enabled,
                    // starts a download instead of opening the presentation page. Any row with a
                    // summary, or any row when speaker listing is disabled, opens
                    // ProgramDetailPresentationWebActivity.
                    row.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// Without a summary the slide is downloaded instead of showing the web view
    						if((slide.getSummary()==null || slide.getSummary().length()==0)
                                    && !Configuration
                                            .findBoolConfigByKey("disableSpeakerListing")){					
                                // When downloads need a login and the user id is 0 or less, a
                                // dialog leads to LoginActivity with a redirect key and the
                                // session, so the login screen can return to this download.
                                if (Configuration
                                        .findBoolConfigByKey("slideDownloadNeedLogin")) {
                                    if (user.getId() <= 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                ProgramDetailActivity.this);
                                        builder.setTitle(null);
                                        builder.setMessage(I18nUtil.getStr(
                                                ProgramDetailActivity.this,
                                                R.string.txt_LoginToDownloadSlides));
                                        builder.setPositiveButton(
                                                R.string.btn_ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        Intent i = new Intent();
                                                        i.putExtra(
                                                                "com.solnovik.confpal.c.activity.redirect",
                                                                "redirectDownloadSlidesFromSession");
                                                        i.putExtra(
                                                                "com.solnovik.confpal.c.activity.program",
                                                                program);
                                                        i.setClass(
                                                                ProgramDetailActivity.this,
                                                                LoginActivity.class);
                                                        startActivity(i);
                                                    }
                                                });
                                        builder.show();
                                        // Returning here stops the click from falling through to a
                                        // download or the web page while the user is not logged
                                        // in.
                                        return;
                                    }
                                }
                                // Attachment and permission are checked again at click time; when
                                // they fail, nothing happens because of the return below.
                                if (slide.getAttachmentlistId() > 0
                                        && Configuration
                                                .hasDownloadPermission(
                                                        slide.getAttachmentlistId(),
                                                        program.getInterests())) {
                                    // The icon is taken from the tapped row and kept in the field
                                    // so onWindowFocusChanged can change that row's image later.
                                    slideIconIV = (ImageView) v.findViewById(R.id.programDetailSlideIV);
                                    slideDownload(slide, slideIconIV);                                    
                                }
    							// Ends the no-summary path so the web page is never opened for
    							// these rows.
    							return;
    						}
                            Intent i = new Intent();
                            // The slide, the session and the joined presenter names are passed so
                            // the web activity needs no lookup of its own.
                            i.putExtra("com.solnovik.confpal.c.activity.slide", slide);
                            i.putExtra("com.solnovik.confpal.c.activity.session", program);
                            i.putExtra("com.solnovik.confpal.c.activity.presenterStr",
                                    presenterStrFinal);
                            i.setClass(ProgramDetailActivity.this, ProgramDetailPresentationWebActivity.class);
                            startActivity(i);
    					}
    				});

                    ImageView surveyIV = (ImageView) line
                            .findViewById(R.id.programDetailPresentationSurveyIV);
                    // The presentation's survey id is resolved for this slide in this session; the
                    // survey icon is shown only when the id is positive.
                    final int presentationSurveyId = Configuration
                            .getSurveyId(Configuration
                                    .findSurveyForPresentation(slide.getId(),
                                            program.getId()));
                    if (presentationSurveyId > 0) {
                        surveyIV.setVisibility(View.VISIBLE);
                        surveyIV.setContentDescription(I18nUtil.getStr(this,
                                R.string.txt_PresentationSurvey));
                        surveyIV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // info in PopUp window Login requirement for
                                // survey
                                if (Configuration
                                        .findBoolConfigByKey("surveyRequireLogin")
                                        && user.getId() <= 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            ProgramDetailActivity.this);
                                    builder.setTitle(null);
                                    builder.setMessage(I18nUtil.getStr(
                                            ProgramDetailActivity.this,
                                            R.string.txt_LoginToFillSurvey));
                                    builder.setPositiveButton(R.string.btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                    Intent i = new Intent();
                                                    // The redirect extras repeat the survey id, object
                                                    // id, object type and title, so the login screen can
                                                    // open the same survey afterwards.
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.redirect",
                                                            "redirectSurvey");
                                                    // for redirect after the login
                                                    // activity
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_id",
                                                            presentationSurveyId);
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_obj_id",
                                                            slide.getId());
                                                    // Object type 5 matches the type set on the
                                                    // scorecard below, so the redirect and the direct
                                                    // path open the same survey target.
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_obj_type",
                                                            5);
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_title",
                                                            txt);
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.no_title_prefix",
                                                            false);

                                                    i.setClass(
                                                            ProgramDetailActivity.this,
                                                            LoginActivity.class);
                                                    startActivity(i);
                                                }
                                            });
                                    builder.show();
                                    return;
                                }
    							// The scorecard is built as a lookup key from survey, user, object
    							// id and type 5. If DataLoader finds a stored one, that one
    							// replaces the key, so earlier answers are reopened instead of
    							// starting blank.
    							Scorecard scorecard = new Scorecard();
    							scorecard.setSurveyId(presentationSurveyId);
                                scorecard.setUserId(ProgramDetailActivity.this.user
                                        .getId());
    							scorecard.setObjectId(slide.getId());
                                scorecard
                                        .setObjectType(5);
    							Scorecard card = DataLoader.findScorecard(scorecard);
                                if (card != null) {
    								scorecard = card;
                                }
                                Intent i = new Intent();
                                // SurveyPageActivity receives the scorecard and the slide subject
                                // as its title.
                                i.putExtra("com.solnovik.confpal.c.activity.scorecard", scorecard);
                                i.putExtra("com.solnovik.confpal.c.activity.title", txt);
                                i.setClass(ProgramDetailActivity.this, SurveyPageActivity.class);
                                startActivity(i);
    						}
                        });
                    } else {
    					surveyIV.setVisibility(View.INVISIBLE);
    				}

    				// The inflated line goes into a TableRow, and the row is what carries the
    				// click listener.
    				row.addView(line);
    				table.addView(row);
    			}
                // When every presentation was skipped, the header row built above is hidden so no
                // empty section remains.
                if (presentationCount == 0) {
    				presentationRow.setVisibility(View.GONE);
    			}
            }

            // Second possible position of the speaker section, used when it should follow the
            // presentations.
            if (Configuration
                    .findBoolConfigByKey("listSpeakersAfterPresentations")) {
                displaySpeakerSection(table);
            }

            // session and ad-hoc survey
            // check surveys for the session
            final Survey sessionSurvey = Configuration.findSurveyForSession(program
                    .getId());
            // getSurveyId turns the session survey into an id; 0 means there is none.
            final int sessionSurveyId = Configuration.getSurveyId(sessionSurvey);
            // The ad-hoc count starts at 0 and stays 0 when the lookup returns null.
            int adHocSurveyCount = 0;
            // check ad-hoc surveys for the session
            List<Survey> adHocSurveys = Configuration
                    .findAdHocSurveyForSession(program.getId());
            if (adHocSurveys != null) {
                adHocSurveyCount += adHocSurveys.size();
            }
            // start display
            int surveyCount = (sessionSurveyId == 0 ? 0 : 1)
                    + adHocSurveyCount;
            // Total surveys: 1 for a non-zero session survey id plus the ad-hoc count. For
            // example, a session survey with 2 ad-hoc surveys gives 3 and the plural label, while
            // only one of either gives the singular label.
            if (surveyCount > 0) {
    			TableRow surveyRow = new TableRow(this);
    			TextView surveyTV = new TextView(this);
                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
    			params.setMargins(0, 0, 0, 0);
    			surveyTV.setLayoutParams(params);
    			surveyTV.setPadding(0, 10, 0, 10);
    			surveyTV.setTextColor(Color.BLACK);
                if (surveyCount == 1) {
    				surveyTV.setText(I18nUtil.getStr(this,
                            R.string.txt_SessionSurvey));
    			} else {
    				surveyTV.setText(I18nUtil.getStr(this,
                            R.string.txt_SessionSurveys));
    			}
                surveyTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                surveyTV.setTextSize(15.0f);
                surveyTV.setBackgroundColor(getResources().getColor(
                        R.color.tsdarkgray));
                surveyRow.addView(surveyTV);
                table.addView(surveyRow);
                // The session survey row is added before the ad-hoc rows.
                if (sessionSurveyId != 0) {
                    TableRow row = new TableRow(ProgramDetailActivity.this);
                    View line = LayoutInflater.from(ProgramDetailActivity.this)
                            .inflate(R.layout.program_detail_survey_line, null);
                    ((LinearLayout)line).setLayoutParams(params);
                    final TextView surveyTitleTV = (TextView) line
                            .findViewById(R.id.surveyTitle);
                    // The survey description is used as the row text and later as the title handed
                    // to the survey screen.
                    surveyTitleTV.setText(sessionSurvey.getDescription());
                    surveyTitleTV.setPadding(10, 10, 10, 10);
    				row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same login gate as for presentation surveys, controlled by
                            // surveyRequireLogin.
                            if (Configuration
                                    .findBoolConfigByKey("surveyRequireLogin")
                                    && user.getId() <= 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ProgramDetailActivity.this);
                                builder.setTitle(null);
                                builder.setMessage(I18nUtil.getStr(
                                        ProgramDetailActivity.this,
                                        R.string.txt_LoginToFillSurvey));
                                builder.setPositiveButton(R.string.btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                Intent i = new Intent();
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.redirect",
                                                        "redirectSurvey");
                                                // for redirect after the login
                                                // activity
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_id",
                                                        sessionSurveyId);
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_obj_id",
                                                        program.getId());
                                                // Object type 1 with the session id as object id is
                                                // the same pair the scorecard below uses.
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_obj_type",
                                                        1);
                                                String title = sessionSurvey
                                                        .getDescription();
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_title",
                                                        title);
                                                // no_title_prefix is false for the session survey
                                                // and true for ad-hoc surveys, both here and on the
                                                // direct path.
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.no_title_prefix",
                                                        false);
                                                i.setClass(
                                                        ProgramDetailActivity.this,
                                                        LoginActivity.class);
                                                startActivity(i);
                                            }
                                        });
                                builder.show();
                                return;
                            }
                            // The same find-or-new scorecard step as for presentations, keyed on
                            // this session with object type 1.
                            Scorecard scorecard = new Scorecard();
                            scorecard.setSurveyId(sessionSurveyId);
                            scorecard.setUserId(ProgramDetailActivity.this.user
                                    .getId());
                            scorecard.setObjectId(program.getId());
                            scorecard
                                    .setObjectType(1);
                            Scorecard card = DataLoader
                                    .findScorecard(scorecard);
                            if (card != null) {
                                scorecard = card;
                            }
                            Intent i = new Intent();
                            i.putExtra("com.solnovik.confpal.c.activity.scorecard", scorecard);
                            i.putExtra("com.solnovik.confpal.c.activity.title",
                                    sessionSurvey.getDescription());
                            i.putExtra("com.solnovik.confpal.c.activity.no_title_prefix", false);
                            i.setClass(ProgramDetailActivity.this,
                                    SurveyPageActivity.class);
                            startActivity(i);
    						}
                    });
                    row.addView(line);
    				table.addView(row);
    			}
                // Display ad-hoc surveys
                for (int i = 0; i < adHocSurveyCount; i++) {
                    TableRow row = new TableRow(ProgramDetailActivity.this);
                    View line = LayoutInflater.from(ProgramDetailActivity.this)
                            .inflate(R.layout.program_detail_survey_line, null);
                    ((LinearLayout)line).setLayoutParams(params); 
                    final TextView surveyTitleTV = (TextView) line
                            .findViewById(R.id.surveyTitle);
                    surveyTitleTV.setText(adHocSurveys.get(i).getDescription());
                    surveyTitleTV.setPadding(10, 10, 10, 10);
                    // Captured as a final local so each row's listener refers to its own survey,
                    // not to the loop index.
                    final Survey adHocSurvey = adHocSurveys.get(i);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ad-hoc surveys have their own login flag, adHocSurveyRequireLogin,
                            // separate from the other surveys.
                            if (Configuration
                                    .findBoolConfigByKey("adHocSurveyRequireLogin")
                                    && user.getId() <= 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ProgramDetailActivity.this);
                                builder.setTitle(null);
                                builder.setMessage(I18nUtil.getStr(
                                        ProgramDetailActivity.this,
                                        R.string.txt_LoginToFillSurvey));
                                builder.setPositiveButton(R.string.btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                Intent i = new Intent();
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.redirect",
                                                        "redirectSurvey");
                                                // for redirect after the login
                                                // activity
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_id",
                                                        adHocSurvey.getSurveyId());
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_obj_id",
                                                        program.getId());
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_obj_type",
                                                        1);
                                                String title = adHocSurvey
                                                        .getDescription();
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.survey_title",
                                                        title);
                                                i.putExtra(
                                                        "com.solnovik.confpal.c.activity.no_title_prefix",
                                                        true);
                                                i.setClass(
                                                        ProgramDetailActivity.this,
                                                        LoginActivity.class);
                                                startActivity(i);
                                            }
                                        });
                                builder.show();
                                return;
                            }
                            Scorecard scorecard = new Scorecard();
                            // Only the survey id differs from the session survey; object id and
                            // type 1 are the same, so each ad-hoc survey keeps its own scorecard
                            // for this session.
                            scorecard.setSurveyId(adHocSurvey.getSurveyId());
                            scorecard.setUserId(ProgramDetailActivity.this.user
                                    .getId());
                            scorecard.setObjectId(program.getId());
                            scorecard
                                    .setObjectType(1);
                            Scorecard card = DataLoader
                                    .findScorecard(scorecard);
                            if (card != null) {
                                scorecard = card;
                            }
                            Intent i = new Intent();
                            i.putExtra("com.solnovik.confpal.c.activity.scorecard", scorecard);
                            i.putExtra("com.solnovik.confpal.c.activity.title",
                                    adHocSurvey.getDescription());
                            i.putExtra("com.solnovik.confpal.c.activity.no_title_prefix", true);
                            i.setClass(ProgramDetailActivity.this,
                                    SurveyPageActivity.class);
                            startActivity(i);
                        }
                    });
                    row.addView(line);
                    table.addView(row);
                }
            }
        }
    }

    /**
     * Appends a header and one row per speaker to the given table. Nothing is added when speaker
     * listing is disabled or there are no speakers.
     */
    private void displaySpeakerSection(final TableLayout table) {
        if (!Configuration
                .findBoolConfigByKey("disableSpeakerListing")) {

            // Speaker Section
            if (attendees != null && attendees.size() > 0) {
                // Speaker has picture
                TableRow speakerRow = new TableRow(this);
                TextView speakerTV = new TextView(this);
                // One layout-params object is shared by the header text and every speaker line.
                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                speakerTV.setPadding(0, 10, 0, 10);

                params.setMargins(0, 0, 0, 0);
                speakerTV.setLayoutParams(params);

                speakerTV.setTextColor(Color.BLACK);
                speakerTV.setTextSize(15.0f);
                speakerTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                speakerTV.setBackgroundColor(getResources().getColor(
                        R.color.tsdarkgray));

                String speakerLabel = Configuration.findStringConfigByKey(
                        "sessionSpeakerLabel");
                String speakersLabel = Configuration.findStringConfigByKey(
                        "sessionSpeakersLabel");
                // The plural label is chosen when there is more than one speaker. Both labels must
                // be non-empty for any text to show; otherwise the header becomes a 10-pixel bar.
                String speakerLabelToShow = attendees.size() > 1 ? speakersLabel
                        : speakerLabel;

                speakerRow.addView(speakerTV);
                table.addView(speakerRow);

                if (speakerLabel != null && speakersLabel != null
                        && speakersLabel.length() > 0
                        && speakerLabel.length() > 0) {
                    speakerTV.setText(speakerLabelToShow);
                } else {
                    speakerTV.setHeight(10);
                }
                for (int i = 0; i < attendees.size(); i++) {
                	
                    // Final so the survey and row click listeners of this iteration capture this
                    // speaker.
                    final Attendee attendee = attendees.get(i);
                    TableRow row = new TableRow(this);
                    View line = LayoutInflater
                            .from(this)
                            .inflate(
                                    R.layout.program_detail_speaker_line, null);
                    ((LinearLayout)line).setLayoutParams(params);
                    CustomNetworkImageView speakerIV = (CustomNetworkImageView) line
                            .findViewById(R.id.programDetailSpeakerIV);                    
                    // The photo URL is built from the speaker's user id and the conference id. The
                    // unknown drawable, the fit-center scale type, the attendee's photo value and
                    // the sizes 240 and 300 are passed to DataLoader along with it.
                    DataLoader.sGetNetworkImage(
                            Constants.URL_PREFIX_FILE_USERPHOTO + attendee.getUserId() + "&confid=" + conference.getId(),
                            speakerIV, R.drawable.unknown,
                            ImageView.ScaleType.FIT_CENTER, attendee.getPhoto(), 240, 300, null, null);

                    TextView nameTV = (TextView) line
                            .findViewById(R.id.programDetailSpeakerTV);
                    TextView detailTV = (TextView) line
                            .findViewById(R.id.programDetailSpeakerContentTV);

                    // The speaker's role in this session is added in parentheses when a talk
                    // record exists. For example, a talk whose function name is Chair gives "A B
                    // (Chair)".
                    String speaker = attendee.getFirstName() + " "
                            + attendee.getLastName();
                    Talk talk = Configuration.findTalkWithFunction(
                            attendee.getUserId(), program.getId());
                    if (talk != null) {
                        speaker += " (" + talk.getFunctionName() + ")";
                    }
                    // With companyFirst, the organization is the main line and the name with title
                    // is the detail line; otherwise the two are swapped. An empty organization
                    // leaves its line empty in both layouts.
                    if (Configuration
                            .findBoolConfigByKey("companyFirst")) {
                        if (StringUtil.isNotEmpty(attendee.getOrganization())) {
                            nameTV.setText(attendee.getOrganization());
                            detailTV.setText(speaker + ", "
                                    + attendee.getTitle());
                        } else {
                            nameTV.setText("");
                            detailTV.setText(speaker + ", "
                                    + attendee.getTitle());
                        }
                    } else {
                        if (StringUtil.isNotEmpty(attendee.getOrganization())) {
                            nameTV.setText(speaker + ", " + attendee.getTitle());
                            detailTV.setText(attendee.getOrganization());
                        } else {
                            nameTV.setText(speaker + ", " + attendee.getTitle());
                            detailTV.setText("");
                        }
                    }

                    ImageView surveyIV = (ImageView) line
                            .findViewById(R.id.programDetailSpeakerSurveyIV);
                    // The speaker survey is looked up by session alone, so every speaker row gets
                    // the same survey id. The icon also needs surveySpeakerInSession to be on.
                    final int speakerSurveyId = Configuration
                            .getSurveyId(Configuration
                                    .findSurveyForSpeakerInSession(program
                                            .getId()));
                    if (speakerSurveyId > 0
                            && Configuration
                                    .findBoolConfigByKey("surveySpeakerInSession")) {
                        surveyIV.setVisibility(View.VISIBLE);
                        surveyIV.setContentDescription(I18nUtil.getStr(this,
                                R.string.txt_SpeakerSurvey));
                        surveyIV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // info in PopUp window Login requirement for
                                // survey
                                if (Configuration
                                        .findBoolConfigByKey("surveyRequireLogin")
                                        && user.getId() <= 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            ProgramDetailActivity.this);
                                    builder.setTitle(null);
                                    builder.setMessage(I18nUtil.getStr(
                                            ProgramDetailActivity.this,
                                            R.string.txt_LoginToFillSurvey));
                                    builder.setPositiveButton(R.string.btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                    Intent i = new Intent();
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.redirect",
                                                            "redirectSurvey");
                                                    // for redirect after the login
                                                    // activity
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_id",
                                                            speakerSurveyId);
                                                    // The attendee's own id is the survey object here,
                                                    // while the photo URL above uses the attendee's user
                                                    // id.
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_obj_id",
                                                            attendee.getId());
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_obj_type",
                                                            2);
                                                    // getUserFullName supplies the survey title, both on
                                                    // this redirect path and on the direct path below.
                                                    String title = getUserFullName(attendee);
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.survey_title",
                                                            title);
                                                    i.putExtra(
                                                            "com.solnovik.confpal.c.activity.no_title_prefix",
                                                            false);
                                                    i.setClass(
                                                            ProgramDetailActivity.this,
                                                            LoginActivity.class);
                                                    startActivity(i);
                                                }
                                            });
                                    builder.show();
                                    return;
                                }
                                // Find-or-new scorecard keyed on this speaker with object type 2,
                                // so a speaker's earlier answers are reopened.
                                Scorecard scorecard = new Scorecard();
                                scorecard.setSurveyId(speakerSurveyId);
                                scorecard.setUserId(ProgramDetailActivity.this.user
                                        .getId());
                                scorecard.setObjectId(attendee.getId());
                                scorecard
                                        .setObjectType(2);
                                Scorecard card = DataLoader
                                        .findScorecard(scorecard);
                                if (card != null) {
                                    scorecard = card;
                                }
                                Intent i = new Intent();
                                i.putExtra("com.solnovik.confpal.c.activity.scorecard", scorecard);
                                i.putExtra("com.solnovik.confpal.c.activity.title",
                                        getUserFullName(attendee));
                                i.setClass(ProgramDetailActivity.this,
                                        SurveyPageActivity.class);
                                startActivity(i);
                            }
                        });
                    } else {
                        // INVISIBLE keeps the icon slot, so text stays aligned across speaker
                        // rows.
                        surveyIV.setVisibility(View.INVISIBLE);
                    }

                    // Add click action
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.putExtra("com.solnovik.confpal.c.activity.attendee", attendee);
                            i.setClass(ProgramDetailActivity.this,
                                    AttendeeDetailActivity.class);
                            startActivity(i);
                        }
                    });

                    row.addView(line);
                    table.addView(row);
                }
            }
        }
    }



    /**
     * Builds a bold header row in the same style as the inline presentation, survey and speaker
     * headers, with the given title.
     */
    private TableRow getTitleRow(String title) {
        TableRow titleRow = new TableRow(this);
        TextView titleTV = new TextView(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(0, 0, 0, 0);
        titleTV.setLayoutParams(params);

        titleTV.setPadding(0, 10, 0, 10);

        titleTV.setTextColor(Color.BLACK);
        titleTV.setText(title);
        titleTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleTV.setTextSize(15.0f);
        titleTV.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));

        titleRow.addView(titleTV);

        return titleRow;
    }

    /**
     * Called when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed() {
        // Focus is cleared before the default back handling closes the activity.
        clearEditTextFocus();
        super.onBackPressed();
    }

    /**
     * Every result is handed to the base note handler with the note icon and the same session id
     * and object type 2 that noteClick passes, so the icon can reflect the saved note.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResultForNote(requestCode, resultCode, "Session", ivNote, program.getId(),
                2);        
    }

    @Override
    public void onResume() {
        // Logged on every resume, including returns from screens opened here, so one visit can log
        // more than once.
        Configuration.logAction("session detail",
                "" + program.getId(), program.getName(), getDeviceInfo());
        super.onResume();
    }
    /**
     * A logged-in user opens NoteActivity for a result with request code 10000, which
     * onActivityResult then receives. Otherwise the same note extras plus the noteView redirect go
     * to LoginActivity, so the note screen can follow the login.
     */
    private void noteClick() {
        if (user.getId() > 0) {
            Intent i = new Intent();
            i.putExtra("com.solnovik.confpal.c.activity.objectId", program.getId());
            i.putExtra("com.solnovik.confpal.c.activity.type", 2);
            i.putExtra("com.solnovik.confpal.c.activity.noteAuthorId", user.getId());
            i.putExtra("com.solnovik.confpal.c.activity.title", program.getName());
            i.setClass(ProgramDetailActivity.this, NoteActivity.class);
            startActivityForResult(i, 10000);
        } else {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("com.solnovik.confpal.c.activity.redirect",
                    "noteView");
            // for redirect after the login activity
            i.putExtra("com.solnovik.confpal.c.activity.objectId", program.getId());
            i.putExtra("com.solnovik.confpal.c.activity.type", 2);
            i.putExtra("com.solnovik.confpal.c.activity.noteAuthorId", user.getId());
            i.putExtra("com.solnovik.confpal.c.activity.title", program.getName());
            i.setClass(this, LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Opens MapActivity with the map address when one exists. Otherwise it opens it with the
     * stored location, or with no location extra when that lookup finds nothing.
     */
    private void mapClick() {
        Intent i = new Intent();
        boolean openedWithAddress = false;
        // A location id of 0 skips the address lookup and goes straight to the location path.
        if (program.getLocationId() != 0) {
            String mapAddress = Configuration
                    .findMapAddressByLocationId(program.getLocationId());
            // Same missing-address test as in generateView: null, empty, or the text null in any
            // case.
            if (mapAddress != null && mapAddress.length() > 0
                    && !mapAddress.equalsIgnoreCase("null")) {
                openedWithAddress = true;
                i.putExtra("com.solnovik.confpal.c.activity.address", mapAddress);
                i.putExtra("com.solnovik.confpal.c.activity.title", program.getLocName());
                i.setClass(ProgramDetailActivity.this, MapActivity.class);
                startActivity(i);
            }
        }

        // The same intent is reused, so the location path only runs when the address path did not
        // already start the activity.
        if (!openedWithAddress) {
            Location location = Configuration.findLocationById(program
                    .getLocationId());
            if (location != null) {
                i.putExtra("com.solnovik.confpal.c.activity.location", location);
            }
            i.setClass(ProgramDetailActivity.this, MapActivity.class);
            startActivity(i);
        }
    }

    /**
     * Toggles the schedule bit (value 2) for a logged-in user, saves it, logs it, updates the icon
     * and action item, then syncs in the background. Guests are sent to login with the session
     * attached.
     */
    private void scheduleClick() {
        if (user.getId() > 0) {
            if ((program.getInterests() & 2) > 0) {
                // Subtracting 2 is safe only because the bit was just tested as set. For example,
                // interests 6 becomes 4 and check-in is kept.
                program.setInterests(program.getInterests() - 2);
                // Removal passes only flag 2, while saving passes the whole interests value.
                Configuration.removeFavoriteSession(user.getId(),
                        program.getId(), 2);
                // Both directions log the same action name; the value is -1 for removal and +1 for
                // adding.
                Configuration.logAction("add to schedule", ""
                        + program.getId(), "-1", getDeviceInfo());

                Toast.makeText(
                        ProgramDetailActivity.this,
                        I18nUtil.getStr(ProgramDetailActivity.this,
                                R.string.txt_RemovedFromMySchedule),
                        Toast.LENGTH_LONG).show();

                /* update schedule button */
                ivSchedule.setImageResource(R.drawable.schedule_plus);
                scheduleActionItem.setDname(I18nUtil.getStr(this,
                        R.string.txt_ACTION_SCHEDULE_TEXT_NO));
                scheduleActionItem.setIcon("" + R.drawable.schedule_plus);
            } else {
                // OR sets bit 2 without touching the other bits. For example, 4 becomes 6.
                program.setInterests(program.getInterests() | 2);
                Configuration.saveFavoriteSession(user.getId(),
                        program.getId(), program.getInterests());
                Configuration.logAction("add to schedule", ""
                        + program.getId(), "+1", getDeviceInfo());

                Toast.makeText(
                        ProgramDetailActivity.this,
                        I18nUtil.getStr(ProgramDetailActivity.this,
                                R.string.txt_AddedMySchedule),
                        Toast.LENGTH_LONG).show();

                /* update schedule button */
                ivSchedule.setImageResource(R.drawable.schedule_cut);
                scheduleActionItem.setDname(I18nUtil.getStr(this,
                        R.string.txt_ACTION_SCHEDULE_TEXT_YES));
                scheduleActionItem.setIcon("" + R.drawable.schedule_cut);
            }
            // Runs after the local save so the background sync sends the updated favorites for
            // this user.
            new SynchFavoriteSessions()
                    .execute(user.getId());
        } else {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("com.solnovik.confpal.c.activity.redirect",
                    "programDetail");
            // for redirect after the login activity
            i.putExtra("com.solnovik.confpal.c.activity.program", program);
            i.setClass(this, LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Toggles the check-in bit (value 4) like scheduleClick toggles bit 2. A QR scan is required
     * only to check in, never to undo a check-in.
     */
    private void checkinClick() {
        if (user.getId() > 0) {
            boolean checkinUsingQRCode = Configuration
                    .findBoolConfigByKey("checkinUsingQRCode");
            // With checkinUsingQRCode on and no check-in yet, QRCodeCaptureActivity receives the
            // user and session ids and handles the check-in, so the local toggle is skipped.
            if (checkinUsingQRCode && (program.getInterests() & 4) == 0) {
                Intent i = new Intent();
                i.putExtra("com.solnovik.confpal.c.activity.user_id", user.getId());
                i.putExtra("com.solnovik.confpal.c.activity.session_id", program.getId());
                i.setClass(ProgramDetailActivity.this, QRCodeCaptureActivity.class);
                startActivity(i);
                return;
            }

            if ((program.getInterests() & 4) > 0) {
                // Subtracting 4 is safe because the bit was just tested as set. For example,
                // interests 6 becomes 2.
                program.setInterests(program.getInterests() - 4);
                Configuration.removeFavoriteSession(user.getId(),
                        program.getId(), 4);
                Configuration.logAction("session checkin", ""
                        + program.getId(), "-1", getDeviceInfo());

                Toast.makeText(
                        ProgramDetailActivity.this,
                        I18nUtil.getStr(ProgramDetailActivity.this,
                                R.string.txt_CheckinRemoved), Toast.LENGTH_LONG)
                        .show();

                /* update checkin hard button */
                checkinActionItem.setDname(I18nUtil.getStr(this,
                        R.string.txt_ACTION_CHECKIN_TEXT_NO));
            } else {
                // OR sets the check-in bit while keeping the schedule bit. For example, 2 becomes
                // 6.
                program.setInterests(program.getInterests() | 4);
                Configuration.saveFavoriteSession(user.getId(),
                        program.getId(), program.getInterests());
                Configuration.logAction("session checkin", ""
                        + program.getId(), "+1", getDeviceInfo());

                Toast.makeText(
                        ProgramDetailActivity.this,
                        I18nUtil.getStr(ProgramDetailActivity.this,
                                R.string.txt_CheckinRecorded),
                        Toast.LENGTH_LONG).show();

                /* update checkin hard button */
                checkinActionItem.setDname(I18nUtil.getStr(this,
                        R.string.txt_ACTION_CHECKIN_TEXT_YES));
            }
            // Same background favorites sync as after a schedule change.
            new SynchFavoriteSessions()
                    .execute(user.getId());
        } else {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("com.solnovik.confpal.c.activity.redirect",
                    "programDetail");
            // for redirect after the login activity
            i.putExtra("com.solnovik.confpal.c.activity.program", program);
            i.setClass(this, LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Guests go through login first only when questionRequireLogin is set; all other users open
     * the question board directly with the session.
     */
    private void questionClick() {
        if (user.getId() <= 0
                && Configuration
                        .findBoolConfigByKey("questionRequireLogin")) {
            Intent i = new Intent();
            i.putExtra("com.solnovik.confpal.c.activity.redirect",
                    "questionBoard");
            // for redirect after the login activity
            i.putExtra("com.solnovik.confpal.c.activity.program", program);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setClass(this, LoginActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent();
            i.putExtra("com.solnovik.confpal.c.activity.program", program);
            i.setClass(this, QuestionBoardActivity.class);
            startActivity(i);
        }
    }

    /**
     * Looks up loadTwitterMsgCompleted(Object) by reflection once and caches it. getDeclaredMethod
     * throws NoSuchMethodException if that method's name or parameter type changes.
     */
    public static Method loadTwitterMsgCompletedMethod() throws NoSuchMethodException {

        if (loadTwitterMsgCompletedMethod != null) {

            return loadTwitterMsgCompletedMethod;
        }

        Class<?>[] paramTypes =  {Object.class};
        loadTwitterMsgCompletedMethod =
                ProgramDetailActivity.class.getDeclaredMethod("loadTwitterMsgCompleted", paramTypes);

        return loadTwitterMsgCompletedMethod;
   }

    /**
     * Looks up loadTwitterMsgFailed(ConfpalException) by reflection once and caches it, in the
     * same way as the success callback.
     */
    public static Method loadTwitterMsgFailedMethod() throws NoSuchMethodException {

        if (loadTwitterMsgFailedMethod != null) {

            return loadTwitterMsgFailedMethod;
        }

        Class<?>[] paramTypes =  {ConfpalException.class};

        loadTwitterMsgFailedMethod =
                ProgramDetailActivity.class.getDeclaredMethod("loadTwitterMsgFailed", paramTypes);

        return loadTwitterMsgFailedMethod;
    }

    /**
     * Sessions with id 0 or less are not shared. Reflection or request-setup exceptions are only
     * logged, so a failed tap does nothing visible.
     */
    private void twitterClick() {
        int programId = program.getId();

        if (programId <= 0) {
            return;
        }

        try {

            loadTwitterMsg(programId, ProgramDetailActivity.loadTwitterMsgCompletedMethod(), loadTwitterMsgFailedMethod());

        }catch (Exception e) {

            Log.e(LOG_PREFIX_CONFPAL, "laodTwitterMsg exception: " + e.getMessage());
        }

    }

    /**
     * Sends an asynchronous GET for the share text to the post-info URL for this conference, with
     * media and sessionid parameters. The listener receives this activity and both reflected
     * methods, and one of them is called when the request finishes.
     */
    private void loadTwitterMsg(int programId, Method onSucceeded,
            Method onFailed) {

        String url = Constants.URL_PREFIX_WSPOSTINFO + conference.getId();
        // The arguments 2, message, SimpleMessage.class and -1 are passed to the listener
        // unchanged, together with the two callbacks.
        ConfpalListenerWithMethod requestListener = new ConfpalListenerWithMethod(
                this, 2, "message",
                SimpleMessage.class, -1, onSucceeded,
                onFailed);
        ConfpalParameters params = new ConfpalParameters();
        params.add("media", Constants.MEDIA_TWITTER);
        params.add("sessionid", programId);
        AsyncRunner.request(2, url, params, "GET",
                requestListener);
    }

    // Invoked by reflection when the Twitter message has been loaded
    public void loadTwitterMsgCompleted(Object o) {
        // The result is cast to String; a null message still opens sharing, with empty text.
        String message = (String) o;
        if (message != null) {
            sendToTwitter(message);
        } else {
            sendToTwitter("");
        }
    }

    // Invoked by reflection when loading the Twitter message failed
    public void loadTwitterMsgFailed(ConfpalException e) {
        // A failed fetch is logged and still opens sharing with empty text, so the user can write
        // their own message.
        Log.e(LOG_PREFIX_CONFPAL, "loadTwitterMsgFailed: " + e.getMessage());
        sendToTwitter("");
    }

    /**
     * Sends each action-window entry to the same method its icon uses. The ids match the
     * getActionItem ids in generateView, and ids 5 and 15 both open the map.
     */
    @Override
    protected void actionItemClick(Category actionItem) {
        if (actionItem.getId() == 14) {
            checkinClick();
        } else if (actionItem.getId() == 2) {
            noteClick();
        } else if (actionItem.getId() == 8) {
            scheduleClick();
        } else if (actionItem.getId() == 7) {
            questionClick();
        } else if (actionItem.getId() == 5) {
            mapClick();
        } else if (actionItem.getId() == 15) {
            mapClick();
        } else if (actionItem.getId() == 6) {
        } else if (actionItem.getId() == 11) {
            twitterClick();
        }
    }


    /**
     * When focus returns with slideDownloaded set, the stored row icon is switched to the slide
     * drawable. The flag is then cleared so the swap happens once per download.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus && slideDownloaded) {
            if (slideIconIV != null) {
                slideIconIV.setImageResource(R.drawable.slide);
            }
            slideDownloaded = false;
        }
    }

    /**
     * Runs the favorites sync off the UI thread. params[0] must be the user id as an Integer, as
     * both toggle methods pass it. No result is used, so null is returned.
     */
    public class SynchFavoriteSessions extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            DataLoader.syncFavoriteSessions((Integer) params[0]);
            return null;
        }
    }
}
