/*
 * Builds a menu as two parallel lists: labels feeds the ListView adapter, and intents feeds the
 * click handler, which starts intents.get(position). onResume clears and refills both each time,
 * using Configuration's groups, badges, configs and surveys and whether a user is signed in, then
 * sets a new adapter. Both add overloads append to the two lists together, which keeps their
 * indexes aligned. They return the intent so that callers can chain their extras onto it.
 */
package com.solnovik.confpal.c.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Group;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.Survey;
import com.solnovik.confpal.c.util.I18nUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen the splash opens (also without a loaded conference): one entry for each screen
 * that nothing else opens, started with the extras it reads. The splash's ad extras are ignored.
 */
public class HomeActivity extends BaseActivity {
	/** The entries' labels and the screens they open, in the same order. */
	private final List<String> labels = new ArrayList<String>();
	/**
	 * Index i holds the screen for labels.get(i); only add() should append to either list, or taps
	 * would open the wrong screen.
	 */
	private final List<Intent> intents = new ArrayList<Intent>();
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.home, R.string.app_name);
		listView = (ListView) findViewById(R.id.homeLV);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position matches the intent because the adapter was built over labels, which are
				// filled in step with intents.
				startActivity(intents.get(position));
			}
		});
	}

	/** The entries are built on every resume, as signing in changes them. */
	@Override
	protected void onResume() {
		super.onResume();
		// Without a conference, the app name set by initialize stays as the title.
		if (conference != null)
			titleView.setText(conference.getName());
		// Both lists are cleared first so entries do not pile up with each resume.
		labels.clear();
		intents.clear();
		add(R.string.txt_Program, ProgramActivity.class);
		// AttendeeListActivity receives "group" 1 here, 2 with forMy for favourites, 6 with a
		// member group and 7 with a badge, as the entries below show.
		add(R.string.txt_Attendees, AttendeeListActivity.class).putExtra(EXTRA + "group", 1);
		add(R.string.txt_MyFavoritePeople, AttendeeListActivity.class).putExtra(EXTRA + "group", 2)
				.putExtra(EXTRA + "forMy", 1);
		add(R.string.title_home_keynote_speakers, HomeDetailKeynoteSpeakersActivity.class);
		// each group's members, and who wears each badge (as a list and A-Z)
		for (Group group : Configuration.loadGroups())
			add(group.getName(), AttendeeListActivity.class).putExtra(EXTRA + "group", 6)
					.putExtra(EXTRA + "member_group", group.getId()).putExtra(EXTRA + "group_name", group.getName())
					.putExtra(EXTRA + "group_desc", group.getDescription());
		for (String badge : Configuration.loadBadges()) {
			// Each badge gives two entries: a HomeDetailKeynoteSpeakersActivity page with the
			// badge as its content, and an attendee list filtered by that badge, titled by
			// formatting the badge into txt_AttendeesWithBadge.
			add(badge, HomeDetailKeynoteSpeakersActivity.class).putExtra(EXTRA + "content", badge);
			add(String.format(I18nUtil.getStr(this, R.string.txt_AttendeesWithBadge), badge), AttendeeListActivity.class)
					.putExtra(EXTRA + "group", 7).putExtra(EXTRA + "badge", badge);
		}
		// the conference's own name for exhibitors, which the list also shows
		String exhibitsCalled = Configuration.findStringConfigByKey("exhibitsCalled");
		// If the exhibitsCalled config is missing, the label falls back to txt_Exibitors.
		add(exhibitsCalled != null ? exhibitsCalled : I18nUtil.getStr(this, R.string.txt_Exibitors), ExhibitorListActivity.class);
		add(R.string.txt_MyFavoriteExhibitors, ExhibitorListActivity.class).putExtra(EXTRA + "group", 2)
				.putExtra(EXTRA + "forMy", 1);
		// PresentationListActivity tells the two lists apart by these titles
		add(R.string.txt_MyDownloadedSlides, PresentationListActivity.class).putExtra(EXTRA + "forMy", 1);
		add(R.string.txt_AllDownloadableSlides, PresentationListActivity.class);
		add(R.string.txt_Contacts, ContactListActivity.class).putExtra(ContactListActivity.TAB_PARAM, ContactListActivity.TYPE_CONTACTS);
		add(R.string.txt_IncomingRequests, ContactListActivity.class).putExtra(ContactListActivity.TAB_PARAM, ContactListActivity.TYPE_INCOMING);
		add(R.string.txt_OutgoingRequests, ContactListActivity.class).putExtra(ContactListActivity.TAB_PARAM, ContactListActivity.TYPE_OUTGOING);
		add(R.string.txt_MySchedule, MyScheduleActivity.class);
		add(R.string.txt_MyCheckedInSessions, MySessionActivity.class);
		// MyNotesListActivity's types: 1 sessions, 2 people, 3 exhibitors
		int[] noteKinds = { R.string.txt_Sessions, R.string.txt_Attendees, R.string.txt_Exibitors };
		// type runs from 1 to 3 and picks noteKinds[type - 1]; for example, type 2 formats
		// txt_Attendees into txt_MyNotesFrom. Adding a kind needs both the array and the bound
		// changed.
		for (int type = 1; type <= 3; type++) {
			String label = String.format(I18nUtil.getStr(this, R.string.txt_MyNotesFrom),
					I18nUtil.getStr(this, noteKinds[type - 1]));
			add(label, MyNotesListActivity.class).putExtra(EXTRA + "type", type);
		}
		// the conference survey (kind 6), when there is one
		Survey survey = Configuration.findSurveyOfType(6, 0);
		if (survey != null) {
			// The scorecard carries the survey id, the user id (0 for a guest) and object type 6.
			Scorecard card = new Scorecard();
			card.setSurveyId(survey.getSurveyId());
			card.setUserId(user.getId());
			card.setObjectType(6);
			// The intent is kept so it can be retargeted below. setClass only swaps the screen to
			// LoginActivity, so the label, the scorecard and the title extras go along with it.
			Intent entry = add(R.string.txt_Survey, SurveyListActivity.class).putExtra(EXTRA + "scorecard", card)
					.putExtra(EXTRA + "title", survey.getDescription());
			// a guest signs in first where surveys need it, and then goes on to the survey
			if (user.getId() == 0 && Configuration.findBoolConfigByKey("surveyRequireLogin"))
				entry.setClass(this, LoginActivity.class).putExtra(EXTRA + "redirect", "redirectSurvey")
						.putExtra(EXTRA + "survey_id", survey.getSurveyId()).putExtra(EXTRA + "survey_obj_type", 6)
						.putExtra(EXTRA + "survey_title", survey.getDescription());
		}
		// Chat appears only for a signed-in user (id above 0) and only when supportMessaging is
		// set.
		if (user.getId() > 0 && Configuration.findBoolConfigByKey("supportMessaging"))
			add(R.string.title_chats, ChatListActivity.class);
		if (user.getId() > 0)
			add(R.string.txt_MyProfile, ProfileActivity.class);
		else
			add(R.string.txt_SignIn, LoginActivity.class);
		// A fresh adapter over labels is built on every resume; the ListView itself is reused.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	/**
	 * Resolves the label resource, then delegates, so both overloads append in the same way.
	 */
	private Intent add(int labelRes, Class<?> screen) {
		return add(I18nUtil.getStr(this, labelRes), screen);
	}

	/** Adds an entry; its intent carries the label as the screen's title. */
	private Intent add(String label, Class<?> screen) {
		Intent intent = new Intent(this, screen);
		// The title is put before the caller chains its own extras, so a caller's own title
		// replaces it, as the survey entry's description does.
		intent.putExtra(EXTRA + "title", label);
		labels.add(label);
		intents.add(intent);
		return intent;
	}
}
