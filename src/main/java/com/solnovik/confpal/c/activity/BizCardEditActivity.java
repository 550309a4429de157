/*
 * Builds one EditText per user column when the screen opens, each filled from the signed-in user,
 * and on save collects them back into a JSON object for the server. FIELDS, LABELS and the values
 * array in onCreate are matched by index, so all three must keep the same order and length. save()
 * finds each field by its tag rather than by position. The user the server sends back replaces the
 * inherited user field before the result is set and the screen closes.
 */
package com.solnovik.confpal.c.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.User;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import org.json.JSONObject;

/**
 * Edits the signed-in user's card (the fields ProfileActivity shows). Save sends them to the server,
 * which keeps them, stores the answered user locally and returns to ProfileActivity (request 11000).
 */
public class BizCardEditActivity extends BaseActivity {
	/** The user columns edited, each field tagged with its column. */
	private static final String[] FIELDS = { "first_name", "last_name", "title", "organization", "addr_street1",
			"addr_street2", "addr_city", "addr_state", "addr_zip", "addr_country", "phone", "cellphone", "email1",
			"email2", "url", "linkedin", "twitter", "facebook", "bio" };
	/**
	 * LABELS[i] is the hint for FIELDS[i]; if this array were shorter than FIELDS, the loop in
	 * onCreate would throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] LABELS = { R.string.txt_FirstName, R.string.txt_LastName, R.string.txt_Title,
			R.string.txt_Organization, R.string.txt_Street, R.string.txt_Street2, R.string.txt_City, R.string.txt_State,
			R.string.txt_Zip, R.string.txt_Country, R.string.txt_Phone, R.string.txt_Cellphone, R.string.txt_Email1,
			R.string.txt_Email2, R.string.txt_URL, R.string.txt_LinkedIn, R.string.txt_Twitter, R.string.txt_Facebook,
			R.string.txt_Bio };

	private ViewGroup fields;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.bizcard_edit, R.string.txt_Edit);

		// Listed in the order of FIELDS, so values[i] fills the field tagged FIELDS[i].
		String[] values = { user.getFirstName(), user.getLastName(), user.getTitle(), user.getOrganization(),
				user.getAddrStreet1(), user.getAddrStreet2(), user.getAddrCity(), user.getAddrState(), user.getAddrZip(),
				user.getAddrCountry(), user.getPhone(), user.getCellphone(), user.getEmail1(), user.getEmail2(),
				user.getUrl(), user.getLinkedin(), user.getTwitter(), user.getFacebook(), user.getBio() };
		fields = (ViewGroup) findViewById(R.id.bizCardFields);
		for (int i = 0; i < FIELDS.length; i++) {
			EditText field = new EditText(this);
			// The tag is the column name, which save() uses to find this field again without
			// keeping a reference to it.
			field.setTag(FIELDS[i]);
			field.setHint(I18nUtil.getStr(this, LABELS[i]));
			field.setText(StringUtil.myTrim(values[i]));
			fields.addView(field);
		}

		enableHeaderLeftButton(R.drawable.btn_signin, R.string.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		enableHeaderRightButton(R.drawable.btn_signin, R.string.btn_save, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		JSONObject card = new JSONObject();
		try {
			// Every column becomes a key holding its field's trimmed text, so all nineteen columns
			// are sent each time, whatever their fields hold.
			for (String column : FIELDS)
				card.put(column, StringUtil.getTextStringTrim((EditText) fields.findViewWithTag(column)));
		} catch (Exception e) {
			// only non-finite numbers fail
		}
		// On success the returned user replaces user and RESULT_OK tells the caller to show the
		// saved card; on error the screen stays open with the typed values, so the user can press
		// save again.
		DataLoader.sSaveUserCard(user.getId(), card, new Response.Listener<User>() {
			@Override
			public void onResponse(User saved) {
				user = saved;
				setResult(RESULT_OK);
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				toast(R.string.txt_TIPS_UNSUCCESSFUL);
			}
		});
	}
}
