/*
 * Builds a plain list of announcement texts from the local store once, at creation, and cancels
 * the notification whose id came in the intent. Nothing is refreshed while the screen stays open.
 */
package com.solnovik.confpal.c.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Announcement;
import com.solnovik.confpal.c.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference's announcements, newest first; once shown none counts as new. Extra noticeId: the
 * notification that opened the screen, which is cancelled.
 */
public class AnnouncementActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the noticeId extra, the cancel that follows uses id 0.
		initialize(savedInstanceState, R.layout.announcement, R.string.title_announcements);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(thisIntent.getIntExtra(EXTRA + "noticeId", 0));

		// Each row is one string of three lines: the title, then the creation date and time, then
		// the body, shown in the platform's single-text row.
		List<String> rows = new ArrayList<String>();
		for (Announcement a : Configuration.loadAnnouncements())
			rows.add(a.getTitle() + "\n" + TimeUtil.getReadableDate(a.getCreated()) + ", "
					+ TimeUtil.getReadableTime(a.getCreated()) + "\n" + a.getBody());
		((ListView) findViewById(R.id.announcementList))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
