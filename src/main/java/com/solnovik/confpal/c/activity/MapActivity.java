/*
 * Takes the address from the address extra, or else from the Location, whose name then becomes the
 * title. It shows that address, or a no-address text, and reveals the open button only when there
 * is an address. The button hands the address to a maps app as a geo: query.
 */
package com.solnovik.confpal.c.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Location;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

/**
 * Shows a place, given as an address with a title (extras "address", "title") or as a Location
 * (extra "location", possibly null), or none at all, and hands its address to the phone's maps app.
 */
public class MapActivity extends BaseActivity {
	private String address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.map, R.string.txt_Map);

		address = thisIntent.getStringExtra(EXTRA + "address");
		String title = paramTitle;
		Location location = (Location) thisIntent.getSerializableExtra(EXTRA + "location");
		// The address extra wins; the Location is used only when that extra is empty, and then its
		// name replaces the title.
		if (StringUtil.isEmpty(address) && location != null) {
			address = location.getMapAddress();
			title = location.getName();
		}
		((TextView) findViewById(R.id.mapTitle)).setText(StringUtil.myTrim(title));
		((TextView) findViewById(R.id.mapAddress)).setText(StringUtil.isNotEmpty(address) ? address
				: I18nUtil.getStr(this, R.string.txt_NoMapAddress));

		View open = findViewById(R.id.mapOpen);
		open.setVisibility(StringUtil.isNotEmpty(address) ? View.VISIBLE : View.GONE);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The geo:0,0?q= form asks the maps app to search for the text rather than go
					// to a coordinate. Uri.encode escapes spaces and punctuation, so "1 Main St"
					// is sent as "1%20Main%20St".
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
				} catch (ActivityNotFoundException e) {
					toast(R.string.txt_TIPS_UNSUCCESSFUL);
				}
			}
		});
	}
}
