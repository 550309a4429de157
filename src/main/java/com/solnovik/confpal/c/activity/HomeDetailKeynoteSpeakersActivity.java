/*
 * Lists speakers as tappable rows with photo, name, titles and bio, and opens the attendee detail
 * screen for a tapped row. onCreate sets the title, picks the source list from the intent's
 * content extra, and generateView builds one table row per speaker.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.List;

public class HomeDetailKeynoteSpeakersActivity extends BaseActivity {
	public  static final String LOG_PREFIX_CONFPAL = "HomeDetailKeynote";
    /**
     * Filled once in onCreate before generateView reads it.
     */
    private List<Attendee>      keynoteSpeakers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource title is the default; a non-empty title extra replaces it.
        super.initialize(savedInstanceState, R.layout.home_keynote_speakers,
                R.string.title_home_keynote_speakers);
        String title = null;
        String content = null;
        if (null != thisIntent) {
            title = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.title");
            content = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.content");
        }
        if (StringUtil.isNotEmpty(title)) {
            titleView.setText(title);
        }

        // A non-empty content extra is passed with the user id to load badged attendees; otherwise
        // the keynote speakers are loaded.
        if (StringUtil.isNotEmpty(content)) {
            keynoteSpeakers = Configuration.loadBadgedAttendees(content, user.getId());
        } else {
            keynoteSpeakers = Configuration.loadKeynoteSpeakers();
        }

        generateView();
    }

    /**
     * Adds one TableRow per speaker in list order; an empty list leaves the table empty.
     */
    private void generateView() {
        TableLayout tl = (TableLayout) findViewById(R.id.homeKeynoteSpeakersView);
        int size = keynoteSpeakers.size();
        for (int i = 0; i != size; ++i) {
            final Attendee keynoteSpeaker = keynoteSpeakers.get(i);
            TableRow tableRow = new TableRow(this);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            // The inflated root is cast to LinearLayout to take the fill-width, weighted params,
            // so the line layout's root must be a LinearLayout.
            View row = LayoutInflater.from(HomeDetailKeynoteSpeakersActivity.this).inflate(
                    R.layout.home_keynote_speakers_line, null);
            ((LinearLayout) row).setLayoutParams(layoutParams);

            CustomNetworkImageView iv = (CustomNetworkImageView) row
                    .findViewById(R.id.homeKeynoteSpeakersIV);
            // The photo URL is built from the speaker's user id and the conference id, with the
            // unknown drawable as fallback, fit centered at 240 by 300.
            DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_USERPHOTO
                            + keynoteSpeaker.getUserId() + "&confid=" + conference.getId(), iv,
                    R.drawable.unknown, ImageView.ScaleType.FIT_CENTER, keynoteSpeaker.getPhoto(), 240, 300,
                    null, null
            );
            String name = keynoteSpeaker.getFirstName() + " " + keynoteSpeaker.getLastName();
            TextView tv = (TextView) row.findViewById(R.id.homeKeynoteSpeakersTV);
            tv.setText(name);
            tv = (TextView) row.findViewById(R.id.homeKeynoteSpeakersTV2);
            tv.setText(getUserTitles(keynoteSpeaker));
            tv = (TextView) row.findViewById(R.id.homeKeynoteSpeakersTV3);
            // HTML bios are trimmed and rendered; any other bio is shown as plain text.
            if (StringUtil.isHtml(keynoteSpeaker.getBio())) {
                tv.setText(Html.fromHtml(StringUtil.myTrim(keynoteSpeaker.getBio())));
            } else {
                tv.setText(keynoteSpeaker.getBio());
            }

            // Each listener captures its own final keynoteSpeaker, so a tap opens the speaker for
            // that row, passed whole as an extra.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("com.solnovik.confpal.c.activity.attendee", keynoteSpeaker);
                    intent.setClass(HomeDetailKeynoteSpeakersActivity.this, AttendeeDetailActivity.class);
                    startActivity(intent);
                }
            });
            tableRow.addView(row);
            tl.addView(tableRow);
        }
    }
}
