/*
 * Shows the signed-in user's contacts, incoming connection requests or outgoing connection
 * requests as table rows, with a name search above them. onCreate reads the starting list type
 * from the intent and fetches contacts through DataLoader behind a loading dialog. It builds the
 * table only when that fetch succeeds, and onResume rebuilds it on every later return.
 * generateView rebuilds the whole table from Configuration's stored data and caches the loaded
 * items in lastDBObjects. The search button filters that cache into searchObjects and calls
 * generateView again, and while lastSearchString is non-empty each rebuild shows those results
 * instead of the stored lists.
 */
package com.solnovik.confpal.c.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.ConnRequest;
import com.solnovik.confpal.c.model.Contact;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactListActivity extends BaseActivity {

    public static final String LOG_PREFIX_CONFPAL = "ContactListActivity";

    public static final int NO_FOR_REQUEST = 0;
    public static final int YES_FOR_REQUEST = 1;

    /**
     * Intent extra key holding the list type to open with: TYPE_CONTACTS, TYPE_INCOMING or
     * TYPE_OUTGOING.
     */
    public static final String TAB_PARAM = "com.solnovik.confpal.c.activity.tabParam"; 
    
    public static final int TYPE_CONTACTS = 0;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;

    /**
     * Items from lastDBObjects whose first or last name contains the search text; shown in place
     * of the stored lists while a search is active.
     */
    private List searchObjects = new ArrayList();
    /**
     * Last submitted search text, trimmed; kept across rebuilds so the search box is refilled and
     * the filtered results stay in effect until another search replaces it.
     */
    private String lastSearchString = "";
    private TextView contactListTipTV;
    
    /**
     * Group shown by the latest generateView call; onResume rebuilds with it.
     */
    private int currentGroup = TYPE_CONTACTS;
    private int connType = TYPE_CONTACTS;
    
    Attendee attendee;
    private EditText etSearch;
    
    /**
     * Lets the first onResume after onCreate skip building, since the fetch callback in onCreate
     * builds the first view.
     */
    private boolean firstRun = true;
    /**
     * Items from the last build made without a search: contacts in A to Z order, or connection
     * requests. A search filters only this list.
     */
    private List lastDBObjects;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initialize(savedInstanceState, R.layout.contact_list, -1);
        String title = I18nUtil.getStr(this, R.string.txt_Contacts);
        // An optional intent extra overrides the default title.
        if(thisIntent.getStringExtra("com.solnovik.confpal.c.activity.title") != null) {
            title = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.title");
        }
        titleView.setText(title);

        //Remove the notice(if the notice was clicked to launch this activity)
        int noticeId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.noticeId", 1);
        // The default of 1 means a launch without the extra still cancels notification id 1; only
        // a non-positive id skips the cancel.
        if(noticeId > 0) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotificationManager != null) {
                mNotificationManager.cancel(noticeId);
            }            
        }
        // A missing extra gives TYPE_CONTACTS. connType is set only here; later group
        // changes update currentGroup, not connType.
        final int tabParam = connType = thisIntent.getIntExtra(TAB_PARAM, TYPE_CONTACTS);
        
        contactListTipTV = (TextView) findViewById(R.id.contactListTipTV);

        int userId = user.getId();
        loadingDialog = getNewLoadingDialog();
        loadingDialog.show();
        // The response list is not used; generateView reads the data it shows from Configuration.
        DataLoader.sloadContact(userId, new Response.Listener<List>() {
            @Override
            public void onResponse(List response) {
                generateView(tabParam);
                loadingDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure no table is built, so the screen stays empty until onResume rebuilds
                // with currentGroup, which is still TYPE_CONTACTS at that point whatever the
                // intent asked for.
                loadingDialog.dismiss();
                Log.e(LOG_PREFIX_CONFPAL, "sLoadContact: " + error.getLocalizedMessage());
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        if(firstRun) {
            firstRun = false;
        } else {
            // Later resumes, such as returning from AttendeeDetailActivity, rebuild the current
            // group from Configuration.
            generateView(currentGroup);
        }
    }

    /**
     * Clears and rebuilds the table for group: a search row first, then the filtered
     * searchObjects, the stored list for the group, or a tip when there is nothing to show. The
     * search button calls it again, so the search row and its listeners are recreated on every
     * rebuild.
     */
    private void generateView(final int group) {
        currentGroup  = group;
        TableLayout contactTable = (TableLayout)findViewById(R.id.contactListTL);
        contactTable.removeAllViews();
        
        String introStr = "";
        
        // User id 0 counts as not logged in: only the tip is shown, with no search row.
        if(user.getId() == 0) {
            contactListTipTV.setVisibility(View.VISIBLE);
            contactListTipTV.setText(R.string.contactNoLogin);
            return ;
        }        
        
        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(20,5,20,5);
        
        LinearLayout searchLayout = new LinearLayout(this);
        searchLayout.setLayoutParams(params);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        // A new EditText is made on each rebuild and refilled with the last search, so the text
        // survives the rebuild.
        etSearch = new EditText(this);
        etSearch.setText(lastSearchString);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        etSearch.setLayoutParams(searchParams);
        searchLayout.addView(etSearch);

        final Button btSearch = new Button(this);
        btSearch.setBackgroundResource(R.drawable.btn_search);
        btSearch.setText(I18nUtil.getStr(this, R.string.txt_Search));
        btSearch.setPadding(10, 10, 10, 10);
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = etSearch.getText().toString().trim();
                // Repeating the same non-empty search, ignoring case, does nothing; searching
                // "Ann" after "ann" returns here without rebuilding.
                if(!input.equals("") && input.equalsIgnoreCase(lastSearchString)) {
                    return;
                }
                lastSearchString = input;
                // An empty box clears lastSearchString before the tip is shown, but the table is
                // not rebuilt, so the full list returns only on the next rebuild, such as in
                // onResume.
                if(lastSearchString == null || lastSearchString.length() <= 0) {
                    Toast.makeText(ContactListActivity.this, I18nUtil.getStr(ContactListActivity.this, R.string.txt_TIPS_SEARCH_NO_INPUT), Toast.LENGTH_LONG).show();                    
                    return;
                }
                
                searchObjects.clear();
                String lastSearchStringlc = lastSearchString.toLowerCase();
                // Each cached item is cast to User and kept when its first or last name contains
                // the text, ignoring case; for "an", a first name "Daniel" or a last name "Morgan"
                // matches. Appending an empty string keeps toLowerCase from being called on a null
                // name.
                if (lastDBObjects != null) {
                    for (int i = 0; i < lastDBObjects.size(); i++) {
                        User user = (User) lastDBObjects.get(i);
                        if (((user.getFirstName() + "").toLowerCase().indexOf(lastSearchStringlc) >= 0)
                                || (((user.getLastName() + "").toLowerCase().indexOf(lastSearchStringlc)) >= 0)) {
                            searchObjects.add(user);
                        }
                    }
                }
                
                // Rebuilds the same group, which now shows searchObjects because lastSearchString
                // is non-empty.
                generateView(group);
            }
        });
        
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter triggers the search once, on key up of a non-repeated press. Every Enter
                // event is consumed so the text field never handles it, while other keys fall
                // through.
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getRepeatCount() == 0) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            btSearch.performClick();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        
        // The layout takes focus itself, so the new EditText is not focused after each rebuild.
        searchLayout.setFocusable(true);
        searchLayout.setFocusableInTouchMode(true);
        searchLayout.requestFocus();
        searchLayout.addView(btSearch);
        tr.addView(searchLayout);
        contactTable.addView(tr);
        
        List list;
        String letter;
        
        if(group == TYPE_CONTACTS) {
            Map<String, List<Contact>> contactsByFirstLetter = null;
            // During a search the map stays null, so the filtered contacts appear below as one
            // section without letter headers.
            if (lastSearchString != null && lastSearchString.length() > 0) {
            } else {
                contactsByFirstLetter = Configuration.loadContactsStartWith(user.getId());
                if(contactsByFirstLetter.size() == 0) {
                    contactListTipTV.setVisibility(View.VISIBLE);
                    introStr = Configuration.findStringConfigByKey("MyContactsIntro");
                    if(introStr != null) {
                        contactListTipTV.setText(Html.fromHtml(introStr, super.getImageGetter(), null));
                    } else {
                        contactListTipTV.setText(R.string.contactNoContact);
                    }
                    return ;
                }                
                lastDBObjects = new ArrayList();
                // Only keys A to Z are read, in order, so lastDBObjects matches the header order;
                // contacts stored under any other key are neither cached nor shown.
                for(int i = 0; i < 26; i++) {
                    list = contactsByFirstLetter.get("" + (char)('A' + i));
                    if(list != null) {
                        lastDBObjects.addAll(list);
                    }
                }
                contactListTipTV.setVisibility(View.GONE);
            }
            if(contactsByFirstLetter == null) {
                displayOneSection(contactTable, searchObjects);
            } else for(int i = 0; i < 26; i++) {
                letter = "" + ((char)('A' + i));
                list = contactsByFirstLetter.get(letter);
                if(list != null) {
                    tr = new TableRow(this);
                    TextView tv = new TextView(this);
                    params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
                    params.setMargins(0,0,0,0);                
                    tv.setLayoutParams(params);
                    tv.setTextColor(Color.BLACK);
                    tv.setText(" " + letter);
                    tv.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));
                    tr.addView(tv);
                    contactTable.addView(tr);
                    
                    displayOneSection(contactTable, list);
                }
            }
        } else {
            // While searching, the filtered requests are shown and the tip is left as it was.
            if (lastSearchString != null && lastSearchString.length() > 0) {
                list = searchObjects;
                introStr = "";
            } else {
                if(group == TYPE_INCOMING) {
                    list = Configuration.loadConnectionRequestsForUser(user.getId());
                    // introStr holds a config key here, looked up only when the list is empty,
                    // with a built-in string as fallback.
                    introStr = "IncomingConnectionRequestsIntro";
                } else {
                    list = Configuration.loadConnectionRequestsFromUser(user.getId());
                    introStr = "OutgoingConnectionRequestsIntro";
                }
                // Cached before the empty check, so a later search filters the current request
                // list, even if it is empty.
                lastDBObjects = list;
                if(list.size() == 0) {
                    contactListTipTV.setVisibility(View.VISIBLE);
                    String str = Configuration.findStringConfigByKey(introStr);
                    if(str != null) {
                        contactListTipTV.setText(Html.fromHtml(str, super.getImageGetter(), null));
                    } else {
                        contactListTipTV.setText(R.string.contactNoConnRequest);
                    }
                    return ;
                }
                contactListTipTV.setVisibility(View.GONE);
            }
            for (int i = 0; i < list.size(); i++) {
                final ConnRequest connRequest = (ConnRequest)list.get(i);
                tr = new TableRow(this);
                View oneLineView = getOneLineView();
                if (connRequest.getPhoto() != null) {
                    CustomNetworkImageView ivPhoto = (CustomNetworkImageView) oneLineView.findViewById(R.id.contactListIV);
                    // The photo is fetched only when the request has one, from the user-photo URL
                    // built from the request id and the conference id.
                    DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_USERPHOTO + connRequest.getId()
                            + "&confid=" + conference.getId(), 
                            ivPhoto, R.drawable.unknown, ImageView.ScaleType.FIT_CENTER, connRequest.getPhoto(), 64, 80, null, null);
                }
                ImageView ivStar = (ImageView) oneLineView.findViewById(R.id.contactListStarIV);
                // The star is made visible only for a positive interests value.
                if (connRequest.getInterests() > 0) {
                    ivStar.setVisibility(View.VISIBLE);
                }
                // The note icon appears when the current user has a note with a non-empty body for
                // this id under object type 1.
                Note note = Configuration.findNoteByObjectIdTypeAndUserId(connRequest.getId(), 1, user.getId());
                if (note != null && StringUtil.isNotEmpty(note.getBody())) {
                    ImageView ivNote = (ImageView) oneLineView.findViewById(R.id.contactListNoteIV);
                    ivNote.setVisibility(View.VISIBLE);
                }

                TextView tv = (TextView) oneLineView.findViewById(R.id.contactListTV);
                // The name is "First Last", plus ", Suffix" when a suffix is set, as in "Ann Lee,
                // PhD".
                String nameStr = connRequest.getFirstName() + " " + connRequest.getLastName();
                if (!StringUtil.isEmpty(connRequest.getSuffix())) {
                    nameStr += ", " + connRequest.getSuffix();
                }
                tv.setText(nameStr);

                TextView tv2 = (TextView) oneLineView.findViewById(R.id.contactListOrgTV);
                // The second line is the organization, then the localized sent-on label and the
                // readable request time.
                tv2.setText(connRequest.getOrganization() + " - " + I18nUtil.getStr(this, R.string.txt_SentOn)
                        + " " + TimeUtil.getReadableDate(connRequest.getRequestTime()));

                tr.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // connType, fixed in onCreate, picks the other party: the sender for
                        // incoming requests, otherwise the recipient. The attendee is loaded at
                        // click time.
                        intent.putExtra("com.solnovik.confpal.c.activity.attendee", 
                                 connType == TYPE_INCOMING ? Configuration.loadAttendeeByUserId(connRequest.getFromUserId(), user.getId()) 
                                                           : Configuration.loadAttendeeByUserId(connRequest.getToUserId(), user.getId()));
                        intent.setClass(ContactListActivity.this, AttendeeDetailActivity.class);
                        startActivity(intent);
                    }
                });

                tr.addView(oneLineView);
                contactTable.addView(tr);
            }
        }
    }
    
    /**
     * Adds one row per contact, each opening AttendeeDetailActivity for the contact's user id. It
     * is used both for each letter section and for flat search results.
     */
    private void displayOneSection(TableLayout contactTable, List<Contact> list) {
        TableRow tr;
        for (int i = 0; i < list.size(); i++) {
            final Contact contact = list.get(i);
            tr = new TableRow(this);
            View oneLineView = getOneLineView();
            if (contact.getPhoto() != null) {
                CustomNetworkImageView ivPhoto = (CustomNetworkImageView) oneLineView.findViewById(R.id.contactListIV);
                // The photo URL uses the contact id, while the click handler below loads the
                // attendee by the contact's user id.
                DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_USERPHOTO + contact.getId()
                        + "&confid=" + conference.getId(), 
                        ivPhoto, R.drawable.unknown, ImageView.ScaleType.FIT_CENTER, contact.getPhoto(), 64, 80, null, null);
            }
            if (contact.getInterests() > 0) {
                ImageView ivStar = (ImageView) oneLineView.findViewById(R.id.contactListStarIV);
                ivStar.setVisibility(View.VISIBLE);
            }

            Note note = Configuration.findNoteByObjectIdTypeAndUserId(contact.getId(), 1, user.getId());
            if (note != null && StringUtil.isNotEmpty(note.getBody())) {
                ImageView ivNote = (ImageView) oneLineView.findViewById(R.id.contactListNoteIV);
                ivNote.setVisibility(View.VISIBLE);
            }

            TextView tv = (TextView) oneLineView.findViewById(R.id.contactListTV);
            tv.setText(getUserNameCredentials(contact));

            TextView tv2 = (TextView) oneLineView.findViewById(R.id.contactListOrgTV);
            tv2.setText(contact.getOrganization());

            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("com.solnovik.confpal.c.activity.attendee", Configuration.loadAttendeeByUserId(contact.getUserId(), user.getId()));
                    intent.setClass(ContactListActivity.this, AttendeeDetailActivity.class);
                    startActivity(intent);
                }
            });

            tr.addView(oneLineView);
            contactTable.addView(tr);
        }
    }

    protected View getOneLineView() {
        // Inflated without a parent, so TableRow layout params are set here to fill the row width
        // with weight 1.
        View v = LayoutInflater.from(this).inflate(R.layout.contact_list_line, null);
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        v.setLayoutParams(params);
        return v;
    }
    
}
