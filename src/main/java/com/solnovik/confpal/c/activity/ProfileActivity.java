/*
 * Shows one user's contact card: a text block with name, title, organization, address, phones,
 * emails and social handles, plus a bio, a photo and a button that opens a QR code screen.
 * onCreate sets up the base layout and fills the card only when the inherited user field is
 * non-null. In that case it also adds an Edit header button that opens BizCardEditActivity with
 * request code 11000, and a Close button that finishes the screen. When that request returns,
 * onActivityResult redraws the card from the same user field.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

public class ProfileActivity extends BaseActivity {
	public static final String LOG_PREFIX_CONFPAL = "ProfileActivity";

	private TextView info, bio;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title is set on the next line directly rather than through this call's title
		// argument.
		super.initialize(savedInstanceState, R.layout.profile, -1);
		titleView.setText(I18nUtil.getStr(ProfileActivity.this, R.string.btn_settings));
		// Without a user, neither the card nor either header button is set up, leaving only the
		// bare layout.
		if (user != null) {
			displayContactInfo(user);
			enableHeaderRightButton(R.drawable.btn_signin, I18nUtil.getStr(ProfileActivity.this, R.string.txt_Edit), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(ProfileActivity.this, BizCardEditActivity.class);
					// The request code has to match the case in onActivityResult, or returning
					// from the editor will not redraw the card.
					startActivityForResult(it, 11000);
				}
			});

			enableHeaderLeftButton(R.drawable.btn_signin, -1, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ProfileActivity.this.finish();
				}
			});
			headerLeftButton.setText(I18nUtil.getStr(ProfileActivity.this, R.string.btn_close));

		}

	}

	/**
	 * The card is rebuilt from scratch on each call, so it can be called again after editing.
	 */
	private void displayContactInfo(final User user) {
		if (user == null) {
			return;
		}
		info = (TextView) findViewById(R.id.bizCardInfo);
		// Clearing first stops a second call from appending a second copy of every line.
		info.setText("");
		// Only the name line goes through Html.fromHtml to get bold text, and first and last names
		// are joined without myTrim.
		info.append(Html.fromHtml("<b>" + user.getFirstName() + " " + user.getLastName() + "</b>"));
		info.append("\n" + StringUtil.myTrim(user.getTitle()));
		info.append("\n" + StringUtil.myTrim(user.getOrganization()));
		// City, state and zip are passed as they are, while the street and country parts are
		// trimmed first.
		info.append("\n" + StringUtil.getFullAddress(StringUtil.myTrim(user.getAddrStreet1()), StringUtil.myTrim(user.getAddrStreet2()), user.getAddrCity(), user.getAddrState(), user.getAddrZip(), StringUtil.myTrim(user.getAddrCountry())));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_Phone) + ": " + StringUtil.myTrim(user.getPhone()));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_Cellphone) + ": " + StringUtil.myTrim(user.getCellphone()));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_Email1) + ": " + StringUtil.myTrim(user.getEmail1()));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_Email2) + ": " + StringUtil.myTrim(user.getEmail2()));
		info.append("\n" + "URL: " + StringUtil.myTrim(user.getUrl()));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_LinkedIn) + ": " + StringUtil.myTrim(user.getLinkedin()));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_Twitter) + ": " + StringUtil.myTrim(user.getTwitter()));
		info.append("\n" + I18nUtil.getStr(ProfileActivity.this, R.string.txt_Facebook) + ": " + StringUtil.myTrim(user.getFacebook()));
		bio = (TextView) findViewById(R.id.bizCardBio);
		// The bio is parsed as HTML only when StringUtil.isHtml accepts it; otherwise it is shown
		// as trimmed plain text.
		if (StringUtil.isHtml(user.getBio())) {
			bio.setText(Html.fromHtml(StringUtil.myTrim(user.getBio())));
		} else {
			bio.setText(StringUtil.myTrim(user.getBio()));
		}
		CustomNetworkImageView userThumbnail = (CustomNetworkImageView) findViewById(R.id.bizCardPhotoIV);
		// The photo URL is URL_PREFIX_FILE_USERPHOTO followed by the user id and an "&confid="
		// parameter, so the prefix must end ready for the id; R.drawable.unknown and the 240 by
		// 300 size go along with it.
		DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_USERPHOTO + user.getId() + "&confid=" + conference.getId(), userThumbnail, R.drawable.unknown, ImageView.ScaleType.FIT_CENTER, user.getPhoto(), 240, 300, null, null);
		
		Button button = (Button) findViewById(R.id.bizCardMyQrcode);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing QrCodeActivity
				// in the task instead of stacking another copy on top.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("com.solnovik.confpal.c.activity.code", generateQRCodeString(2, user.getId()));
				it.putExtra("com.solnovik.confpal.c.activity.name", getUserFullName(user));
				it.setClass(ProfileActivity.this, QrCodeActivity.class);
				startActivity(it);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the editor's request code is handled, and resultCode is not checked, so the card is
		// redrawn whether the editor saved or was cancelled.
		switch (requestCode) {
		case 11000:
			displayContactInfo(this.user);
			break;
		}
	}
}
