/*
 * Shows one exhibitor of the current conference and runs the actions a user can take on it.
 * onCreate reloads the exhibitor from the Configuration store together with the user's interest
 * bits, then generateView fills the layout: two network logos, name, sponsor level, booth, contact
 * block, action icons, a description web view and a product table. Each action shown as an icon is
 * also added to groupsAction, which backs the header action window; actionItemClick routes those
 * entries by category id to the same click handlers. Actions that need a signed-in user send a
 * user whose id is zero or less to LoginActivity, with a redirect key and the extras needed to
 * come back. The Twitter share is asynchronous: the response listener calls
 * loadTwitterMsgCompleted or loadTwitterMsgFailed through reflected Method handles.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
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
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Exhibitor;
import com.solnovik.confpal.c.model.Location;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.model.Product;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.SimpleMessage;
import com.solnovik.confpal.c.model.User;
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
 * Relies on state inherited from BaseActivity (thisIntent, titleView, user, conference,
 * groupsAction, favoriteActionItem, noteActionItem), which super.initialize must set up before any
 * of it is read in onCreate.
 */
public class ExhibitorDetailActivity extends BaseActivity {

    /**
     * Tag used for every Log.e call in this class.
     */
    public static final String LOG_PREFIX_CONFPAL = "ExhibitorDetailActivity";
    /**
     * First read from the launching intent, then replaced by the store reload. When it ends up
     * null, nothing below the title is filled in.
     */
    private Exhibitor exhibitor = null;

    /**
     * Kept as a field so favoriteClick can swap the star drawable after a toggle without looking
     * the view up again.
     */
    private ImageView ivFavorite = null;
    /**
     * Kept so onActivityResult can pass it to the base class, which refreshes the note icon after
     * NoteActivity returns.
     */
    private ImageView ivNote = null;
    /**
     * Sent as the icon extra to QrCodeActivity by qrcodeClick.
     */
    private Bitmap mybitmap = null;

    /**
     * Static caches shared by all instances. They are filled lazily by the accessor methods of the
     * same names, so each reflective lookup runs once per process.
     */
    private static Method loadTwitterMsgCompletedMethod;
    private static Method loadTwitterMsgFailedMethod;

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initialize(savedInstanceState, R.layout.exhibitor_detail, -1);
        // If the extra is absent, the screen keeps the generic exhibitor title and gets no header
        // action button.
        exhibitor = (Exhibitor) thisIntent.getSerializableExtra("com.solnovik.confpal.c.activity.exhibitor");
        titleView.setText(I18nUtil.getStr(this, R.string.txt_Exibitor));
        if (exhibitor != null) {
            titleView.setText(exhibitor.getName());
            // reload the exhibitor together with the current user's interests
            exhibitor = Configuration.loadExhibitorById(exhibitor.getId(), user.getId());
            // generateView returns at once on a null exhibitor. The null check after it must stay
            // before logAction, which dereferences the exhibitor.
            generateView();
            // An exhibitor the store doesn't hold shows only the title.
            if (exhibitor == null)
                return;
            //logging
            Configuration.logAction("exhibitor view", exhibitor.getId()+"", exhibitor.getName(), getDeviceInfo());
            // The header button opens the action window, which lists the entries generateView put
            // in groupsAction. Those entries exist only because generateView runs before this
            // point.
            enableHeaderRightButton(R.drawable.btn_signin, R.string.btn_actions, 0, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showWindowAction(v);
                }
            });
        }
    }

    /**
     * The order matters: the scroll view is hidden first, each section is filled, and the view is
     * shown again on the last line. Each action section adds its category to groupsAction only
     * when its icon is made usable, so the header menu and the icon row offer the same set of
     * actions.
     */
    private void generateView() {
        if (exhibitor == null) return;

        //hide main content until image is loaded
        findViewById(R.id.exhibitorDetailSV).setVisibility(View.GONE);

        // Show Image
        CustomNetworkImageView exhibitorLogoImageView = (CustomNetworkImageView)findViewById(R.id.exhibitorDetailIV);
        // The URL is the images prefix, the conference id, "&name=" and the path-encoded logo file
        // name; the image is requested at 500 by 500. The success listener makes the scroll view
        // visible on any non-null response, and the error listener does nothing.
        DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_IMAGES + conference.getId() + "&name=" + StringUtil.encodeUTF8ForPath(exhibitor.getLogo()), exhibitorLogoImageView, 0, ImageView.ScaleType.FIT_CENTER, exhibitor.getLogo(), 500, 500, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    findViewById(R.id.exhibitorDetailSV).setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });

        CustomNetworkImageView exhibitorATAIV = (CustomNetworkImageView)findViewById(R.id.exhibitorDetailATAIV);
        // The membership-level logo follows the same URL pattern as the main logo, requested at
        // 200 by 200, with the same visibility listener.
        DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_IMAGES + conference.getId() + "&name=" + StringUtil.encodeUTF8ForPath(exhibitor.getMembershipLevelLogo()), exhibitorATAIV, 0, ImageView.ScaleType.FIT_CENTER, exhibitor.getMembershipLevelLogo(), 200, 200, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    findViewById(R.id.exhibitorDetailSV).setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });

        // Exhibitor Name
        ((TextView)findViewById(R.id.exhibitorDetailNameTV)).setText(StringUtil.myTrim(exhibitor.getName()));

        // Sponsor Level
        ((TextView)findViewById(R.id.exhibitorDetailSponsorLevelTV)).setText(StringUtil.myTrim(exhibitor.getSponsorLevelName()));

        // Booth
        TextView exhibitorBoothTV = (TextView)findViewById(R.id.exhibitorDetailBoothTV);
        // An empty booth number sets the view to a height of 1 and makes it INVISIBLE instead of
        // GONE, so it still takes a one-pixel slot in the layout.
        if (StringUtil.isEmpty(exhibitor.getBoothNum())) {
            exhibitorBoothTV.setHeight(1);
            exhibitorBoothTV.setVisibility(View.INVISIBLE);
        }
        else {
            // The localized booth label is joined directly to the booth number; no separator is
            // added here.
            exhibitorBoothTV.setText(I18nUtil.getStr(this, R.string.txt_Booth) + exhibitor.getBoothNum());
        }

        // Address
        // Append default http to URL if it's not there.
        TextView exhibitorAddressTV = (TextView)findViewById(R.id.exhibitorDetailAddressTV);
        String myUrl = StringUtil.myTrim(exhibitor.getUrl());
        if (StringUtil.isNotEmpty(myUrl)) {
            String href = (StringUtil.isAUrl(myUrl) ? myUrl : "http://" + myUrl);
            String aUrl = String.format("<a href=\"%s\">%s</a>", href, myUrl);
            // Address, phone and link are joined with HTML line breaks, and Html.fromHtml turns
            // them into a styled Spanned so the anchor becomes a URLSpan.
            exhibitorAddressTV.setText(Html.fromHtml(String.format("%s<br />%s<br />%s"
                    , StringUtil.myTrim(exhibitor.getAddress())
                    , StringUtil.myTrim(exhibitor.getPhone())
                    , aUrl)));
            exhibitorAddressTV.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            // LinkMovementMethod makes the spans in this TextView respond to taps; without it the
            // anchor would render but not open.
            exhibitorAddressTV.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // The URL variable is reused here to hold the HTML for just address and phone. The
            // autolink mask is set before setText in this branch, so phone numbers and web
            // addresses in the text are linkified when it is set.
            myUrl = String.format("%s<br />%s<br />"
                    , StringUtil.myTrim(exhibitor.getAddress())
                    , StringUtil.myTrim(exhibitor.getPhone()));
            exhibitorAddressTV.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            exhibitorAddressTV.setText(Html.fromHtml(myUrl));
        }

        // ACTION TABLE: Favorite(favoriteActionItem), Notes(noteActionItem), Mail, Connection Request, Map, Survey, Meeting, Twitter
        groupsAction.clear();

        // FAVORITE
        favoriteActionItem = getActionItem(1);
        groupsAction.add(favoriteActionItem);
        ivFavorite = (ImageView) findViewById(R.id.exhibitorDetailIconFavorite);
        // Bit 1 of the interests value marks a favorite. For example, interests 3 has it set and 2
        // does not. In the not-favorite branch the ImageView keeps the drawable from the layout
        // and only its description changes.
        if ( (exhibitor.getInterests()& 1) > 0 ) {
            ivFavorite.setImageResource(R.drawable.star_cut);
            ivFavorite.setContentDescription(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_YES));
            favoriteActionItem.setDname(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_YES));
            favoriteActionItem.setIcon(""+R.drawable.star_cut);
        }
        else {
            favoriteActionItem.setDname(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_NO));
            ivFavorite.setContentDescription(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_NO));
            favoriteActionItem.setIcon(""+R.drawable.star_plus);
        }
        ivFavorite.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favoriteClick();
                    }
                }
        );

        // NOTES
        ivNote = (ImageView) findViewById(R.id.exhibitorDetailIconNote);
        // The hideMyTab flag removes notes from both the icon row and the action list.
        if (!Configuration.findBoolConfigByKey("hideMyTab")) {
            noteActionItem = getActionItem(2);
            groupsAction.add(noteActionItem);
            Note note;
            // Type 3 is the object-type code for exhibitors. The same code is used for
            // NoteActivity, onActivityResultForNote, survey lookup and the scorecard.
            note = Configuration.findNoteByObjectIdTypeAndUserId(exhibitor.getId(), 3, user.getId());
            // A note that exists but has an empty body still shows the blank note icon.
            if (note != null && StringUtil.isNotEmpty(note.getBody())) {
                ivNote.setImageResource(R.drawable.note);
                noteActionItem.setIcon("" + R.drawable.note);
            } else {
                noteActionItem.setIcon("" + R.drawable.note_blank);
            }
            ivNote.setContentDescription(I18nUtil.getStr(this, R.string.txt_WriteNotes));
            ivNote.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noteClick();
                        }
                    }
            );
        } else {
            ivNote.setVisibility(View.GONE);
        }

        // The contact is looked up once. Both mail and the connection request need a positive
        // contact user id and a user found in the store.
        final User contact = Configuration.findUserById(exhibitor.getContactUserId());

        // MAIL
        ImageView ivMail = (ImageView) findViewById(R.id.exhibitorDetailIconMail);
        if (exhibitor.getContactUserId() > 0 && contact!=null ) {
            groupsAction.add(getActionItem(3));
            ivMail.setContentDescription(I18nUtil.getStr(this, R.string.txt_SendEmail));
            ivMail.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mailClick();
                        }
                    }
            );
        }
        else {
            ivMail.setVisibility(View.GONE);
        }

        // CONTACT
        ImageView ivContact = (ImageView) findViewById(R.id.exhibitorDetailIconContact);
        if (exhibitor.getContactUserId() > 0 && contact!=null ) {
            ivContact.setContentDescription(I18nUtil.getStr(this, R.string.txt_SendConnectionRequest));
            groupsAction.add(getActionItem(4));
            ivContact.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contactClick();
                        }
                    }
            );
        }
        else {
            ivContact.setVisibility(View.GONE);
        }

        // MAPS
        final Location location = Configuration.findLocationById(exhibitor.getLocationId());
        ImageView ivMap = (ImageView) findViewById(R.id.exhibitorDetailIconMap);
        // The map icon is hidden first and shown only when a Location record exists for the
        // exhibitor's location id.
        ivMap.setVisibility(View.GONE);
        if (location != null) {
            ivMap.setVisibility(View.VISIBLE);
            String mapAddress = Configuration.findMapAddressByLocationId(exhibitor.getLocationId());
            // A map address counts only if it is non-empty and is not the literal text "null" in
            // any case. It selects category 15 (navigation); otherwise category 5 (map) is used.
            // Both lead to mapClick.
            if (mapAddress != null && mapAddress.length() > 0 && !mapAddress.equalsIgnoreCase("null")) {
                groupsAction.add(getActionItem(15));
                ivMap.setContentDescription(I18nUtil.getStr(this, R.string.txt_Navigation));
            } else {
                groupsAction.add(getActionItem(5));
                ivMap.setContentDescription(I18nUtil.getStr(this, R.string.txt_Map));
            }
            ivMap.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mapClick();
                        }
                    }
            );
        }

        // SURVEY
        ImageView ivSurvey = (ImageView) findViewById(R.id.exhibitorDetailIconSurvey);
        // A positive id means a survey of type 3 exists for this exhibitor. It is captured as
        // final so the click listener can pass it on.
        final int exhibitSurveyId = Configuration.getSurveyId(
                Configuration.findSurveyOfType(3, exhibitor.getId())
        );
        if (exhibitSurveyId > 0) {
            groupsAction.add(getActionItem(6));
            ivSurvey.setContentDescription(I18nUtil.getStr(this, R.string.txt_Survey));
            ivSurvey.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            surveyClick(exhibitSurveyId);
                        }
                    }
            );
        }
        else {
            ivSurvey.setVisibility(View.GONE);
        }

        // MEETING
        ImageView ivMeeting = (ImageView) findViewById(R.id.exhibitorDetailIconMeeting);
        // The meeting action is shown unless the noExhibitorMeeting flag is set.
        if (!Configuration.findBoolConfigByKey("noExhibitorMeeting")) {
            groupsAction.add(getActionItem(9));
            ivMeeting.setContentDescription(I18nUtil.getStr(this, R.string.txt_MeetingRequest));
            ivMeeting.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            meetingClick();
                        }
                    }
            );
        }
        else {
            ivMeeting.setVisibility(View.GONE);
        }

        //  SOCIAL MEDIA
        if (!Configuration.findBoolConfigByKey("disableSocialSharing")) {
            //TWITTER
            groupsAction.add(getActionItem(11));
            ImageView ivTwitter = (ImageView) findViewById(R.id.exhibitorDetailIconTwitter);
            ivTwitter.setContentDescription(I18nUtil.getStr(this, R.string.txt_ShareonTwitter));
            ivTwitter.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            twitterClick();
                        }
                    }
            );
        }
        else {
            findViewById(R.id.exhibitorDetailIconTwitter).setVisibility(View.GONE);
        }

        // Description
        WebView myWebView = (WebView)findViewById(R.id.exhibitorDetailDescWV);
        loadWebViewContent(myWebView, exhibitor.getDescription());

        // Products (Product Lines)
        List<Product> products = Configuration.loadProductsForExhibitor(exhibitor.getId());
        // The table is built only for a non-empty product list: one bold header row, then one
        // inflated product_line view per product.
        if ( products!= null && products.size() > 0 ) {
            // set up the product line table
            final TableLayout productLineTL = (TableLayout) findViewById(R.id.exhibitorDetailTL);
            TableRow lineTR = new TableRow(this);
            TextView label = new TextView(this);
            // Width MATCH_PARENT with weight 1.0 lets the header label fill the whole row.
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f);
            label.setPadding(0, 10, 0, 10);
            params.setMargins(0, 0, 0, 0);
            label.setLayoutParams(params);
            label.setTextColor(Color.BLACK);
            label.setText(I18nUtil.getStr(this, R.string.txt_ProductsServices));
            label.setTextSize(15);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));
            lineTR.addView(label);
            productLineTL.addView(lineTR);

            // Product lines
            for (int i=0; i<products.size(); i++) {
                final Product product = products.get(i);
                final TableRow tr = new TableRow(this);
                // The inflater comes from the application context and inflates with a null parent,
                // so the view is attached only by the addView call below.
                LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View productLineView= vi.inflate(R.layout.product_line, null);

                WebView productLineWV = (WebView)productLineView.findViewById(R.id.productLineWV);
                // The product name is bold with the summary on the next line. Both are put into
                // the HTML as they are.
                loadWebViewContent(productLineWV, String.format("<b>%s</b><br />%s", product.getName(), product.getSummary()));

                // Tapping a product opens ProductDetailActivity with the Product as a serializable
                // extra.
                productLineView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("com.solnovik.confpal.c.activity.product", product);
                        intent.setClass(ExhibitorDetailActivity.this, ProductDetailActivity.class);
                        startActivity(intent);
                    }
                });

                productLineTL.addView(productLineView);
                // An empty TableRow is added after each product view.
                productLineTL.addView(tr);
            }
        }

        // show main content after all setup
        findViewById(R.id.exhibitorDetailSV).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegates to the base class with the label "Exhibitor", the note icon, the exhibitor id
        // and type 3, so a note saved in NoteActivity (request code 10000) is reflected in the
        // icon.
        super.onActivityResultForNote(requestCode, resultCode, "Exhibitor", ivNote, exhibitor.getId(), 3);
    }

    /**
     * Signed-in users toggle bit 1 of interests, persist the change, update the star and action
     * entry, then sync favorites. Others go to login with redirect "exhibitorDetail" and the
     * exhibitor, so the screen can be reopened.
     */
    private void favoriteClick() {
        if (user.getId() > 0) {
            // user login
            if ((exhibitor.getInterests() & 1) > 0) {
                // Subtracting 1 clears bit 1 only because the branch already knows it is set: 3
                // becomes 2. Removal passes 1, while saving passes the full interests value.
                exhibitor.setInterests(exhibitor.getInterests() - 1);
                Configuration.removeFavoriteExhibitor(user.getId(), exhibitor.getId(), 1);
                Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_RemovedFromMyFavorite), Toast.LENGTH_LONG).show();
                ivFavorite.setImageResource(R.drawable.star_plus);
                favoriteActionItem.setDname(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_NO));
                favoriteActionItem.setIcon("" + R.drawable.star_plus);
            } else {
                // OR-ing with 1 sets the favorite bit without touching other interest bits: 2
                // becomes 3.
                exhibitor.setInterests(exhibitor.getInterests() | 1);
                Configuration.saveFavoriteExhibitor(user.getId(), exhibitor.getId(), exhibitor.getInterests());
                Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_AddedToMyFavorite), Toast.LENGTH_LONG).show();
                ivFavorite.setImageResource(R.drawable.star_cut);
                favoriteActionItem.setDname(I18nUtil.getStr(this, R.string.txt_ACTION_FAVORITE_TEXT_YES));
                favoriteActionItem.setIcon("" + R.drawable.star_cut);
            }
            // Runs after either branch, so the store change for this user is synced whichever way
            // the toggle went.
            DataLoader.syncFavoriteExhibitor(user.getId());
        }
        else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.solnovik.confpal.c.activity.redirect", "exhibitorDetail");
            intent.putExtra("com.solnovik.confpal.c.activity.exhibitor", exhibitor);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Request code 10000 routes the NoteActivity result back through onActivityResult. The
     * signed-out path sends the same extras to LoginActivity with redirect "noteView".
     */
    private void noteClick() {
        if (user.getId() > 0) {
            // user login
            Intent intent = new Intent();
            intent.putExtra("com.solnovik.confpal.c.activity.objectId", exhibitor.getId());
            intent.putExtra("com.solnovik.confpal.c.activity.type", 3);
            intent.putExtra("com.solnovik.confpal.c.activity.noteAuthorId", user.getId());
            intent.putExtra("com.solnovik.confpal.c.activity.title", exhibitor.getName());
            intent.setClass(this, NoteActivity.class);
            startActivityForResult(intent, 10000);
        }
        else {
            // user not login mode
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.solnovik.confpal.c.activity.redirect", "noteView");
            intent.putExtra("com.solnovik.confpal.c.activity.objectId", exhibitor.getId());
            intent.putExtra("com.solnovik.confpal.c.activity.type", 3);
            intent.putExtra("com.solnovik.confpal.c.activity.noteAuthorId", user.getId());
            intent.putExtra("com.solnovik.confpal.c.activity.title", exhibitor.getName());
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds an ACTION_SEND intent of type text/html through a chooser. The recipient is the
     * contact's email, or an empty string when the contact or its email is missing. The subject is
     * "Hello " followed by the exhibitor name.
     */
    private void mailClick() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        email.setType("text/html");
        User contact = Configuration.findUserById(exhibitor.getContactUserId());
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{(contact!=null && StringUtil.isNotEmpty(contact.getEmail())) ? contact.getEmail() : ""});
        email.putExtra(Intent.EXTRA_SUBJECT, "Hello " + exhibitor.getName());
        startActivity(Intent.createChooser(email, I18nUtil.getStr(this, R.string.txt_SendEmail)));
    }

    /**
     * When the base class reports direct contact mode, a connection request with a localized
     * greeting is sent at once. Otherwise signed-in users open BizCardActivity for the contact,
     * and others go to login with redirect "contactAction" and the same contact.
     */
    private void contactClick() {
        // Contact Exhibitor
        if (getDirectContacted()) {
            sendDirectConnRequest("connect", exhibitor.getContactUserId()
                    , I18nUtil.getStr(this, R.string.txt_NiceMeetingYou)
            );

        }
        else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final User contact = Configuration.findUserById(exhibitor.getContactUserId());
            if (user.getId() > 0) {
                //Login mode
                intent.putExtra("com.solnovik.confpal.c.activity.attendee", contact);
                intent.setClass(this, BizCardActivity.class);
            } else {
                //Not-login mode
                intent.putExtra("com.solnovik.confpal.c.activity.redirect", "contactAction");
                intent.putExtra("com.solnovik.confpal.c.activity.attendee", contact);
                intent.setClass(this, LoginActivity.class);
            }
            startActivity(intent);
        }
    }

    /**
     * Picks the most specific target. A valid map address for a nonzero location id opens
     * MapActivity in address mode and returns. Failing that, when no Location is found and the
     * exhibitor has an address, that address is used. Otherwise the Location object is passed.
     */
    private void mapClick() {
        Intent intent = new Intent();
        if (exhibitor.getLocationId()!=0) {
            String mapAddress = Configuration.findMapAddressByLocationId(exhibitor.getLocationId());
            if (mapAddress != null && mapAddress.length() > 0 && !mapAddress.equalsIgnoreCase("null")) {
                //map address found, show it on the map
                intent.putExtra("com.solnovik.confpal.c.activity.address", mapAddress);
                intent.putExtra("com.solnovik.confpal.c.activity.title", exhibitor.getName());
                intent.setClass(this, MapActivity.class);
                startActivity(intent);
                return;
            }
        }
        Location location = Configuration.findLocationById(exhibitor.getLocationId());
        if (location == null && exhibitor.getAddress()!=null && exhibitor.getAddress().length()>0) {
            intent.putExtra("com.solnovik.confpal.c.activity.address", exhibitor.getAddress());
            intent.putExtra("com.solnovik.confpal.c.activity.title", exhibitor.getName());
        }
        else {
            intent.putExtra("com.solnovik.confpal.c.activity.location", location);
        }
        intent.setClass(this, MapActivity.class);
        startActivity(intent);
    }

    private void meetingClick() {
        // A user id of zero or less is treated as signed out and sent to login with redirect
        // "redirectExhibitorMeeting" and the exhibitor.
        if (user.getId() <= 0) {
            // Not login mode
            Intent intent = new Intent();
            intent.putExtra("com.solnovik.confpal.c.activity.exhibitor", exhibitor);
            intent.putExtra("com.solnovik.confpal.c.activity.redirect", "redirectExhibitorMeeting");
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
        else {
            // Login mode
            Intent intent = new Intent();
            intent.putExtra("com.solnovik.confpal.c.activity.exhibitor", exhibitor);
            intent.setClass(this, MyMeetingActivity.class);
            startActivity(intent);
        }
    }

    private void surveyClick(final int exhibitSurveyId) {

        // Only when surveyRequireLogin is set and the user is signed out does this show a dialog.
        // Its OK button passes the survey id, object id, type 3 and title to LoginActivity under
        // redirect "redirectSurvey".
        if (Configuration.findBoolConfigByKey("surveyRequireLogin")
                && user.getId()<=0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ExhibitorDetailActivity.this);
            dialog.setTitle(null);
            dialog.setMessage(I18nUtil.getStr(this, R.string.txt_LoginToFillSurvey));
            dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // create the intent
                    Intent intent = new Intent();
                    intent.putExtra("com.solnovik.confpal.c.activity.redirect", "redirectSurvey");
                    intent.putExtra("com.solnovik.confpal.c.activity.survey_id", exhibitSurveyId);
                    intent.putExtra("com.solnovik.confpal.c.activity.survey_obj_id", exhibitor.getId());
                    intent.putExtra("com.solnovik.confpal.c.activity.survey_obj_type", 3);
                    intent.putExtra("com.solnovik.confpal.c.activity.no_title_prefix", false);
                    intent.putExtra("com.solnovik.confpal.c.activity.survey_title", exhibitor.getName());
                    intent.setClass(ExhibitorDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();

        }
        else {
            // get the existing scorecard (if any)
            Scorecard temp = new Scorecard();
            temp.setSurveyId(exhibitSurveyId);
            temp.setUserId(user.getId());
            temp.setObjectId(exhibitor.getId());
            temp.setObjectType(3);
            Scorecard result = DataLoader.findScorecard(temp);
            if (result == null) {
                result = temp;
            }

            // create the intent
            Intent intent = new Intent();
            intent.putExtra("com.solnovik.confpal.c.activity.scorecard", result);
            intent.putExtra("com.solnovik.confpal.c.activity.title", exhibitor.getName());
            intent.setClass(this, SurveyPageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Handles entries chosen from the header action window by category id. Ids with no branch here
     * are ignored.
     */
    @Override
    protected void actionItemClick(final Category category) {
        // overwrite this method

        if (category.getId() == 1) {
            // FAVORITE
            if ( (exhibitor.getInterests()& 1) > 0 ) {
                category.setIcon("" + R.drawable.star_plus);
            }else{
                category.setIcon("" + R.drawable.star_cut);
            }
            favoriteClick();
        }

        else if (category.getId() == 2) {
            // NOTE
            Note note = Configuration.findNoteByObjectIdTypeAndUserId(exhibitor.getId(), 3, user.getId());
            // The icon reflects the note as stored now. NoteActivity's result later refreshes
            // ivNote through onActivityResult.
            if (note != null && StringUtil.isNotEmpty(note.getBody())) {
                category.setIcon("" + R.drawable.note);
            }else{
                category.setIcon("" + R.drawable.note_blank);
            }
            noteClick();
        }

        else if (category.getId() == 3) {
            // MAIL
            mailClick();
        }

        else if (category.getId() == 4) {
            // Contact Exhibitor
            contactClick();
        }

        else if (category.getId() == 5) {
            mapClick();
        }

        else if ( category.getId() == 15) {
            mapClick();
        }

        else if (category.getId() == 6) {
            // The survey id is looked up again here with the same query generateView uses, so this
            // path does not depend on the listener's captured value.
            int exhibitSurveyId = Configuration.getSurveyId(
                    Configuration.findSurveyOfType(3, exhibitor.getId())
            );
            surveyClick(exhibitSurveyId);
        }

        else if (category.getId() == 9) {
            meetingClick();
        }

        else if (category.getId() == 10) {
            qrcodeClick();
        }

        else if (category.getId() == 11) {
            twitterClick();
        }
    }

    private void qrcodeClick() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The code string comes from the base class, with 1 and the exhibitor id as arguments.
        intent.putExtra("com.solnovik.confpal.c.activity.code", generateQRCodeString(1, exhibitor.getId()));
        intent.putExtra("com.solnovik.confpal.c.activity.name", exhibitor.getName());
        intent.putExtra("com.solnovik.confpal.c.activity.icon", mybitmap);
        intent.setClass(this, QrCodeActivity.class);
        startActivity(intent);
    }

    /**
     * Looks up the declared method by name with a single Object parameter and caches it. Renaming
     * loadTwitterMsgCompleted or changing its parameter type makes this throw
     * NoSuchMethodException.
     */
    public static Method loadTwitterMsgCompletedMethod() throws NoSuchMethodException {
        if (loadTwitterMsgCompletedMethod != null) {
            return loadTwitterMsgCompletedMethod;
        }
        loadTwitterMsgCompletedMethod = ExhibitorDetailActivity.class.getDeclaredMethod(
                "loadTwitterMsgCompleted", new Class[]{Object.class});
        return loadTwitterMsgCompletedMethod;
    }

    /**
     * Same lazy cached lookup for loadTwitterMsgFailed, which must keep a single ConfpalException
     * parameter.
     */
    public static Method loadTwitterMsgFailedMethod() throws NoSuchMethodException {
        if (loadTwitterMsgFailedMethod != null) {
            return loadTwitterMsgFailedMethod;
        }
        loadTwitterMsgFailedMethod = ExhibitorDetailActivity.class.getDeclaredMethod(
                "loadTwitterMsgFailed", new Class[]{ConfpalException.class});
        return loadTwitterMsgFailedMethod;
    }

    /**
     * Does nothing for an exhibitor id of zero or less. A failure to resolve either method is
     * caught and logged, so no request is sent in that case.
     */
    private void twitterClick() {
        int exhibitorId = exhibitor.getId();

        if ( exhibitorId <= 0 ) {
            return;
        }

        try{
            loadTwitterMsg(exhibitorId, loadTwitterMsgCompletedMethod(), loadTwitterMsgFailedMethod());
        }
        catch (Exception e) {
            Log.e(LOG_PREFIX_CONFPAL, "laodTwitterMsg exception: " + e.getMessage());
        }
    }

    /**
     * Sends a GET to the post-info URL for this conference, with the media type for Twitter and
     * the exhibitor id as parameters. The listener is bound to this activity and calls the
     * completed or failed Method with the result.
     */
    private void loadTwitterMsg(final int exhibitorId, final Method completedMethod, final Method failedMethod) {

        //load twitter message for sending to twitter app
        String myUrl = Constants.URL_PREFIX_WSPOSTINFO + conference.getId();

        final ConfpalListenerWithMethod myResponseListener = new ConfpalListenerWithMethod<String>
                (this, 2,"message",SimpleMessage.class,-1, completedMethod, failedMethod);

        final ConfpalParameters logParams = new ConfpalParameters();
        logParams.add("media", Constants.MEDIA_TWITTER);
        logParams.add("exhid", exhibitorId);

        AsyncRunner.request(
                2, myUrl, logParams, "GET", myResponseListener
        );
    }

    /**
     * The response arrives as a String. A null message is replaced by an empty string, so the base
     * class's sendToTwitter is called in either case.
     */
    public void loadTwitterMsgCompleted(Object response) {
        final String message = (String)response;

        if ( message != null ) {
            sendToTwitter(message);
        }
        else {
            sendToTwitter( "" );
        }
    }

    /**
     * A failed load is logged and the share still goes ahead, with empty text.
     */
    public void loadTwitterMsgFailed(ConfpalException e) {
        Log.e(LOG_PREFIX_CONFPAL, "loadTwitterMsgFailed: " + e.getMessage());
        sendToTwitter("");
    }

}
