/*
 * Shows attendees in an expandable list grouped under capital letters A to Z. Above the list are a
 * search row and, depending on the category in the launching intent, a header button to join or
 * leave a member group or to filter by track. showScreen clears and rebuilds the header rows, then
 * calls generateView, which loads a letter-keyed map from Configuration, copies it into groupData
 * and refreshes the list. The adapter, the child-click listener and the alphabet indexer all read
 * groupData. Searches, track choices and join or leave responses all call showScreen again, so
 * lastSearchString, selectedCategory and extraQueryString carry the filters between rebuilds.
 */
package com.solnovik.confpal.c.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.GroupActionAdapter;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attendee;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Group;
import com.solnovik.confpal.c.model.GroupActions;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.ui.AlphabetIndexerBar;
import com.solnovik.confpal.c.ui.DExpandableListView;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendeeListActivity extends BaseActivity {
	public final static String LOG_PREFIX_CONFPAL = "AttendeeListActivity";
	
	private EditText etSearch;
	
	/** key is name start with */
	private Map<String, List<Attendee>> attendeeMaps = new HashMap<String, List<Attendee>>();

	/**
	 * Search text kept across rebuilds. Each showScreen creates a new EditText seeded from it, and
	 * generateView passes it to the Configuration loaders as the name filter.
	 */
	private String lastSearchString = "";

	/**
	 * Category read from the intent in onCreate, 0 when absent, and reused by actionItemClick to
	 * rebuild. Categories 6 and 7 pick their own loaders in generateView. Category 1 adds a track
	 * filter button. Category 2 shows a tip when its result is empty on the paramForMy 1 path.
	 */
	int toGroupCategory;
	private int currentGroup = 0;

	/**
	 * Recreated on every showScreen for category 6, to show the group description under the title
	 * row.
	 */
	private TextView tvGroupDesc;
	
	/**
	 * Rebuilds the whole header for the given category and then reloads the list. A new loading
	 * dialog is shown first and stored in loadingDialog, and generateView dismisses it on each of
	 * its exits, so the two must run together in this order. Callers pass the group name and
	 * description again because the title rows are rebuilt from them each time.
	 */
	private void showScreen(final int groupCategory, final String groupName,final String groupDesc) {
		currentGroup = groupCategory;
		
		loadingDialog = getNewLoadingDialog();
		loadingDialog.show();
		
		TableLayout attendeeTable = (TableLayout) findViewById(R.id.attendeeListTL);
		// The table is rebuilt on every call, so the old title, description and search rows are
		// removed first. Without this, each search or join would stack another copy of them.
		attendeeTable.removeAllViews();
		
		// Member group view. The group id comes from the intent and is -1 when missing. The header
		// button depends on login and membership: a guest gets a login prompt, a non-member gets a
		// join button, and a member gets either an actions popup or a plain leave button.
		if(groupCategory == 6){
			final int groupId = thisIntent.getIntExtra(
					"com.solnovik.confpal.c.activity.member_group", -1);
			int loginUserId = user.getId();
			//it is a logged in user
			if (loginUserId > 0) {
				if (Configuration.findUserGroupMember(loginUserId, groupId) == null) {//not join the group
					enableHeaderRightButton(
							R.drawable.btn_signin, 
							R.string.btn_JoinGroup, 
							0,
							new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
						
									// The group's enrollment policy is read at click time. Policy
									// 1 sends a join request to the server, and policy 2 only
									// explains that the group is invitation-only. Any other
									// policy, or no group found, makes the click do nothing.
									Group chatGroup = Configuration.loadChatGroup(groupId);
									if(chatGroup != null && chatGroup.getEnrollmentPolicy() == 1){//policy on 
										DataLoader.groupMemeberAction(
											"join",
											user.getId(), 
											groupId, 
											new Response.Listener<Boolean>() {
												@Override
												public void onResponse(Boolean response) {
													String msg="";
													if (response) {
														// After a successful join the member map is reloaded
														// without a search filter. The showScreen call below
														// then looks up membership again, swaps the join
														// button for the member buttons, and reloads the map
														// through generateView.
														attendeeMaps = Configuration
																.loadAttendeesInGroup(
																		user.getId(),
																		groupId,
																		null);
														 msg = I18nUtil
																.getStr(AttendeeListActivity.this,
																		R.string.txt_TIPS_JOINED_GROUP);
														 
													}else{
														//join the group failure
														msg = I18nUtil.getStr(AttendeeListActivity.this,
																R.string.txt_TIPS_UNSUCCESSFUL);
													}
													Toast.makeText(AttendeeListActivity.this, msg,
															Toast.LENGTH_LONG).show();
													showScreen(groupCategory, groupName,groupDesc);
												}
											}, 
											new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													//join the group failure
													String msg = I18nUtil.getStr(AttendeeListActivity.this,
															R.string.txt_TIPS_UNSUCCESSFUL);
													// A network error gets the same message as a refused
													// join, and the screen is rebuilt either way.
													Toast.makeText(AttendeeListActivity.this, msg,
															Toast.LENGTH_LONG).show();
													showScreen(groupCategory, groupName,groupDesc);
												}
										});
									}else if(chatGroup != null && chatGroup.getEnrollmentPolicy() == 2){//join by invite only
										AlertDialog.Builder builder = new AlertDialog.Builder(AttendeeListActivity.this);
										builder.setTitle(null);
										builder.setMessage(I18nUtil.getStr(AttendeeListActivity.this,
												R.string.txt_GroupIsInvitationOnly));
										builder.setPositiveButton(R.string.btn_ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
										builder.show();
									}
								}
							}
					);
				} else {//join in the group
					// With messaging enabled, members get an actions button that opens a popup
					// offering leave and chat. Without it, the button leaves the group directly.
					if(Configuration.findBoolConfigByKey("supportMessaging")){
						enableHeaderRightButton(
								R.drawable.btn_signin,
								I18nUtil.getStr(this, R.string.btn_actions),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										showWindow(v,groupId);
									}
								});
					}else{
						enableHeaderRightButton(
								R.drawable.btn_signin, I18nUtil.getStr(this, R.string.btn_LeaveGroup),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										DataLoader.groupMemeberAction(
												"leave",
												user.getId(),
												groupId,
											new Response.Listener<Boolean>() {
												@Override
												public void onResponse(Boolean response) {
													String msg="";
													if (response) {
														// As with joining, a successful leave reloads the
														// map unfiltered. The rebuild below looks up
														// membership again, so the header shows the join
														// button once more.
														attendeeMaps = Configuration
																.loadAttendeesInGroup(
																		user.getId(),
																		groupId,
																		null);
														 msg = I18nUtil
																.getStr(AttendeeListActivity.this,
																		R.string.txt_TIPS_LEFT_GROUP);
													}else{
														msg = I18nUtil.getStr(AttendeeListActivity.this,
																R.string.txt_TIPS_UNSUCCESSFUL);
													}
													Toast.makeText(AttendeeListActivity.this, msg,
															Toast.LENGTH_LONG).show();
													// refresh member page
													showScreen(groupCategory, groupName,groupDesc);
												}
											}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													String msg = I18nUtil.getStr(AttendeeListActivity.this,
															R.string.txt_TIPS_UNSUCCESSFUL);
													Toast.makeText(AttendeeListActivity.this, msg,
															Toast.LENGTH_LONG).show();
													showScreen(groupCategory, groupName,groupDesc);
												}
											});
										}
										});
					}
				}
			}else{
				// Guests get a button that only explains that login is needed. Confirming opens
				// LoginActivity with a redirect marker plus this group's id, name and description
				// and the current user id.
				enableHeaderRightButton(
						R.drawable.btn_signin, 
						R.string.btn_JoinOrLeaveGroup, 
						0,
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(AttendeeListActivity.this);
								builder.setTitle(null);
								builder.setMessage(I18nUtil.getStr(AttendeeListActivity.this, R.string.txt_LoginToJoinGroup));
								builder.setPositiveButton(R.string.btn_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												dialog.dismiss();
												// go to login, then come back to join the group
												Intent intent = new Intent();
												intent.putExtra(
														"com.solnovik.confpal.c.activity.redirect",
														"redirectJoinGroup");
												intent.putExtra(
														"com.solnovik.confpal.c.activity.member_group",
														groupId);
												intent.putExtra("com.solnovik.confpal.c.activity.group_desc", groupDesc);
												intent.putExtra("com.solnovik.confpal.c.activity.group_name", groupName);
												intent.putExtra("com.solnovik.confpal.c.activity.userid", user.getId());
												intent.setClass(
														AttendeeListActivity.this,
														LoginActivity.class);
												startActivity(intent);
											}
										});
								builder.show();
							}
					}
				);
			}

			//add group name title
			TableRow titleTR = new TableRow(this);
			TextView titleTV = new TextView(this);
			TableRow.LayoutParams titleTRLP = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			titleTRLP.setMargins(0, 0, 0, 0);
			titleTV.setLayoutParams(titleTRLP);
			// The leading space keeps the group name off the row's left edge, since the margins
			// are zero.
			titleTV.setText(" " + groupName);
			titleTV.setTextColor(Color.BLACK);
			titleTV.setBackgroundColor(getResources().getColor(
					R.color.tsdarkgray));
			titleTR.addView(titleTV);

			attendeeTable.addView(titleTR);

			//add desc
			TableRow descTR = new TableRow(this);
			descTR.setGravity(Gravity.CENTER);
			TableRow.LayoutParams group_llp = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			group_llp.setMargins(20, 5, 20, 5);

			// The description sits inside a horizontal LinearLayout so it gets the 20-pixel side
			// margins of group_llp within the table row.
			LinearLayout groupLL = new LinearLayout(this);
			groupLL.setOrientation(LinearLayout.HORIZONTAL);
			groupLL.setLayoutParams(group_llp);
			tvGroupDesc = new TextView(this);
			tvGroupDesc.setText(groupDesc);
			tvGroupDesc.setTextAppearance(this, R.style.commonTxtStyle);
			groupLL.addView(tvGroupDesc);
			descTR.addView(groupLL);

			attendeeTable.addView(descTR);
		}
		else if (groupCategory == 1) {// add filter by track
			// Track filter. groupsAction is cleared and refilled on each rebuild, so repeated
			// rebuilds do not duplicate choices. It holds a synthetic "All" entry followed by the
			// tracks that have speakers. The button shows the chosen track's name, or the generic
			// label when nothing or the id-0 entry is selected.
			groupsAction.clear();
			Category allTrackCat = new Category();
			allTrackCat.setDname("All");
			allTrackCat.setColor(Configuration
					.findIntConfigByKey("allTracksColor"));
			allTrackCat.setIcon("agendapop_green");
			groupsAction.add(allTrackCat);
			List<Category> tracks = Configuration
					.loadTracksWithSpeakersAsCategories();
			groupsAction.addAll(tracks);
			String trackStr = I18nUtil.getStr(this, R.string.btn_filter_by_track);
			if (selectedCategory != null && selectedCategory.getId() != 0)
				trackStr = selectedCategory.getDname();
			enableHeaderRightButton(
					R.drawable.btn_signin, 
					trackStr, 
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showWindowAction(v);
						}
					});
		}
		
		// The search row is built anew each time: a new EditText and Search button, with the text
		// restored from lastSearchString.
		TableRow searchTR = new TableRow(this);
		searchTR.setGravity(Gravity.CENTER);

		TableRow.LayoutParams searchTRLP = new TableRow.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		searchTRLP.setMargins(20, 5, 20, 0);
		LinearLayout searchLL = new LinearLayout(this);
		searchLL.setOrientation(LinearLayout.HORIZONTAL);
		searchLL.setLayoutParams(searchTRLP);
		etSearch = new EditText(this);
		etSearch.setText(lastSearchString);
		searchLL.addView(etSearch);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		etSearch.setLayoutParams(lp);

		final Button btSearch = new Button(this); 
		btSearch.setBackgroundResource(R.drawable.btn_search);
		btSearch.setText(I18nUtil.getStr(this, R.string.txt_Search));
		btSearch.setPadding(10, 10, 10, 10);
		btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the trimmed text, so a query of only spaces is empty and is not logged.
				// groupData is then cleared and the whole screen rebuilt with the new filter.
				String keyword = etSearch.getText().toString().trim();
				lastSearchString = keyword;
				groupData.clear();

				if (lastSearchString != null && lastSearchString.length() > 0) {
					Configuration.logAction("attendee search", "0",
							lastSearchString, getDeviceInfo());
				}
				
				showScreen(groupCategory, groupName,groupDesc);
			}
		});
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both key down and key up, so it is never typed into the
				// field. The search runs only on key up with repeat count 0, so one press gives
				// one search.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getRepeatCount() == 0
							&& event.getAction() == KeyEvent.ACTION_UP) {
						btSearch.performClick();
					}
					return true;
				}
				return false;
			}
		});
		// The row container takes focus so the newly created EditText does not receive it on each
		// rebuild.
		searchLL.setFocusable(true); 
		searchLL.setFocusableInTouchMode(true); 
		searchLL.requestFocus(); 
		searchLL.addView(btSearch);
		searchTR.addView(searchLL);

		attendeeTable.addView(searchTR);

		// A null selectedCategory means no track was chosen, and it is passed on as id 0.
		if (selectedCategory != null)
			generateView(groupCategory,selectedCategory.getId());
		else
			generateView(groupCategory,0);
	}

	/**
	 * Picks the loader by category. Category 6 loads members of the intent's group, or an empty
	 * map when the id is -1. Category 7 loads attendees with the intent's badge. Any other
	 * category uses loadAttendeesStartWith with the track fragment in extraQueryString. Each
	 * loader call also receives lastSearchString, and the result replaces attendeeMaps before
	 * groupData is rebuilt.
	 */
	private void generateView(final int groupCategory,final int categoryId) {

		if (groupCategory == 6) {
			int groupId = thisIntent.getIntExtra(
					"com.solnovik.confpal.c.activity.member_group", -1);
			if (groupId != -1)
				attendeeMaps = Configuration.loadAttendeesInGroup(
						user.getId(), groupId, 
						lastSearchString);
			else
				attendeeMaps = new HashMap<String, List<Attendee>>();
		}
		else if(groupCategory == 7){
			String badge = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.badge");
			//load sort name and name==badge
			attendeeMaps = Configuration.loadAttendeesWithBadge(user.getId(), badge, lastSearchString);
		}
		else {
			attendeeMaps = Configuration.loadAttendeesStartWith(user
					.getId(), groupCategory, extraQueryString, lastSearchString);
		}
		// When the map is empty on this path, the tip is shown and the method returns early, so it
		// must tell the adapter of the cleared groupData and dismiss the loading dialog itself. The
		// final dismiss below is never reached.
		if (paramForMy == 1) {
			// Only category 2 on the paramForMy 1 path shows the MyFavoritePeopleIntro text when
			// nothing is found, rendered as HTML with the image getter. A non-empty result hides
			// the tip again.
			if (groupCategory == 2) {
				TextView tipTV = (TextView) AttendeeListActivity.this
						.findViewById(R.id.tipTV);
				if (attendeeMaps.size() == 0) {
					tipTV.setVisibility(View.VISIBLE);
					String tip = Configuration
							.findStringConfigByKey("MyFavoritePeopleIntro");
					if (tip != null)
						tipTV.setText(Html.fromHtml(tip,
								AttendeeListActivity.this.getImageGetter(), null));
					mExpandableListAdapter.notifyDataSetChanged();
					loadingDialog.dismiss();
					return;
				} else
					tipTV.setVisibility(View.GONE);
			}
		}
	
		// groupData is emptied before refilling so letters from the previous load do not remain.
		groupData.clear();
		Map<String, List<Attendee>> attendees = attendeeMaps;
		// Walks the fixed letters A to Z rather than the map's keys, which keeps the groups in
		// alphabetical order even though a HashMap has none. For index 2, 65 + 2 is 'C'. Letters
		// without a list are skipped, so no empty headers appear, and any key outside "A" to "Z"
		// is never shown. Each group holds the same list object as attendeeMaps; it is not copied.
		for (int index = 0; index < 26; index++) {
			String mIndex = ""+(char) (65 + index);
			List<Attendee> indexList = attendees.get(mIndex);
			if (indexList != null) {
				GroupContainer mgContainer = new GroupContainer();
				mgContainer.index = mIndex;
				mgContainer.objectList = indexList;
				groupData.add(mgContainer);
		    }
		}

		// The list view's own state is reset before the adapter is told of the new groups.
		// Expanding comes last because it needs the new group count.
		mExpandableListView.resetIsFirst();
		mExpandableListView.resetGroupIndex();
		mExpandableListAdapter.notifyDataSetChanged();
		expandListViewAllNodes();
		
		// Closes the dialog that showScreen opened.
		loadingDialog.dismiss();
	}

	/**
	 * Custom list that shows groupData. onCreate sets it up before the first showScreen.
	 */
	private DExpandableListView mExpandableListView;

	/** list for object */
	private List<GroupContainer> groupData = new ArrayList<GroupContainer>();
	private AlphabetIndexerBar mAlphabetIndexerBar;

	private ExpandableListAdapter mExpandableListAdapter;

	/**
	 * One letter header and the attendees under it. groupData holds these in A-to-Z order.
	 */
	private static class GroupContainer {
		private String index;
		private List<Attendee> objectList = new ArrayList<Attendee>();

		public List<Attendee> getObjectList() {
			return objectList;
		}
	}

	/**
	 * Presents groupData to the list: each GroupContainer is a group labelled by its letter, and
	 * each attendee is a child row.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter
			implements SectionIndexer {

		public ExpandableListAdapter() {
		}

		/**
		 * A new header view is built only when none is recycled. The tag "index_al" finds its
		 * TextView in either case, so a recycled header gets this position's letter.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			View dv = convertView;
			if (convertView == null) {
				LinearLayout layout = new LinearLayout(AttendeeListActivity.this);
				dv = layout;
				TextView textView = new TextView(AttendeeListActivity.this);
				textView.setTag("index_al");
				TableRow.LayoutParams gDefaultPaddingLayoutParams = new TableRow.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				gDefaultPaddingLayoutParams.setMargins(0, 0, 0, 0);
				textView.setLayoutParams(gDefaultPaddingLayoutParams);
				textView.setTextColor(Color.BLACK);
				textView.setBackgroundColor(getResources().getColor(
						R.color.tsdarkgray));
				layout.addView(textView);
			}

			// set the index letter
			TextView tv_index = (TextView) dv.findViewWithTag("index_al");
			tv_index.setText(groupData.get(groupPosition).index);

			return dv;

		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupData.get(groupPosition).index;
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		/**
		 * Looks up the attendee by group and child position in groupData, and getAttendeeView
		 * builds the row.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			Attendee attendee = groupData.get(groupPosition).getObjectList().get(childPosition);

			return getAttendeeView(groupPosition, childPosition,	convertView, attendee);				
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupData.get(groupPosition).getObjectList().get(childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupData.get(groupPosition).getObjectList().size();
		}

		/**
		 * Ids are the positions themselves; for children, the position within the group.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

	/**
	 * Inflates a new row on every call and does not reuse convertView. Name and titles come from
	 * helper methods. The star shows when the attendee's interests count is above 0. The note icon
	 * shows when the current user has a type 1 note on this attendee's user id with a non-empty
	 * body. The photo is requested only when the attendee has a photo value, from a URL built with
	 * the user id and conference id; otherwise the unknown image stays.
	 */
	private View getAttendeeView(int position, int childPosition, View convertView, Attendee attendee) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.attendee_list_line, null);
		CustomNetworkImageView attendeeListIV = (CustomNetworkImageView) view
				.findViewById(R.id.attendeeListIV);
		TextView attendeeListTV = (TextView) view
				.findViewById(R.id.attendeeListTV);
		TextView attendeeListTitleTV = (TextView) view
				.findViewById(R.id.attendeeListTitleTV);
		ImageView starIV = (ImageView) view
				.findViewById(R.id.attendeeListStarIV);
		ImageView noteIV = (ImageView) view
				.findViewById(R.id.attendeeListNoteIV);
		attendeeListTV.setText(getUserNameCredentials(attendee));
		String userTitles = getUserTitles(attendee);
		
		attendeeListTitleTV.setText(userTitles);
		
		starIV.setVisibility(View.GONE);
		if(attendee.getInterests()>0)
			starIV.setVisibility(View.VISIBLE);
		
		Note note = Configuration.findNoteByObjectIdTypeAndUserId(attendee.getUserId(), 1, user.getId());
		if (note != null && StringUtil.isNotEmpty(note.getBody()))
			noteIV.setVisibility(View.VISIBLE);

		attendeeListIV.setDefaultImageResId(R.drawable.unknown);
		if (!StringUtil.isEmpty(attendee.getPhoto()))
			DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_USERPHOTO + attendee.getUserId()
					+ "&confid=" + conference.getId(),
					attendeeListIV, R.drawable.unknown, attendee.getPhoto(), 64,
					80);

		return view;
	}

	/**
	 * Opens the detail screen for the tapped attendee and returns true to mark the click handled.
	 */
	private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Attendee attendee = groupData.get(groupPosition).getObjectList().get(childPosition);
			onOneRowClick(attendee);
			return true;
		}
	};

	/**
	 * Returning true consumes header taps, so the list never collapses a letter group that
	 * expandListViewAllNodes opened.
	 */
	private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			return true;
		}
	};

	/**
	 * The Attendee goes in as an intent extra, so it must be Serializable or Parcelable for
	 * putExtra to accept it.
	 */
	private void onOneRowClick(Attendee attendee) {
		Intent intent = new Intent();
		intent.putExtra("com.solnovik.confpal.c.activity.attendee", attendee);
		intent.setClass( AttendeeListActivity.this, AttendeeDetailActivity.class);
		AttendeeListActivity.this.startActivity(intent);
	}
	
	/**
	 * Scrolls to the group whose letter matches the indexer touch, ignoring case, so "m" finds
	 * group "M". A blank index goes to the first group. A letter with no group leaves the position
	 * unchanged and shows a short toast.
	 */
	private AlphabetIndexerBar.OnIndexerChangedListener mOnIndexerChangedListener = new AlphabetIndexerBar.OnIndexerChangedListener() {

		@Override
		public void onIndexerChanged(String index) {
			// empty index: go back to the top
			if (index.trim().length() == 0) {
				mExpandableListView.setSelectedGroup(0);
				mExpandableListView.resetIsFirst();
				return;
			}
			int currentSize = groupData.size();
			boolean success = false;
			// The loop does not stop at a match, but letters are unique in groupData, so at most
			// one group is selected.
			for (int i = 0; i < currentSize; i++) {
				if (groupData.get(i).index.equalsIgnoreCase(index)) {
					mExpandableListView.setSelectedGroup(i);
					mExpandableListView.resetIsFirst();
					success = true;
				}
			}

			String tips = "No attendee name start with "
					+ index;
			// not found
			if (!success) {
				Toast.makeText(AttendeeListActivity.this, tips, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	
	// VIEW HOLD CLASS 记录position
	private static class ViewHolder {
		int groupPosition;
		int childPosition;
		ImageView attendeeListIV;
		TextView attendeeListTV;
		TextView attendeeListTitleTV;
		ImageView attendeeListStarIV;
		ImageView attendeeListNoteIV;
	}

	// popup with the actions of a group
	private List<GroupActions> groupActions;
	private ListView lv_group;
	private PopupWindow popupWindow;
	/**
	 * Shows the member actions popup under the anchor: action 1 leaves the group and action 2
	 * opens the group chat. Because the window is focusable, outside-touchable and has a
	 * background drawable, a touch outside it closes it.
	 */
	private void showWindow(View view,final int groupId) {
		
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popUpView = layoutInflater.inflate(R.layout.group_list, null); // inflating
																				// popup
																				// layout
			lv_group = (ListView) popUpView.findViewById(R.id.lvGroup);
			// The actions and the popup are built only on the first call and reused afterwards, so
			// their group id stays the one passed that first time.
			groupActions = new ArrayList<GroupActions>();
			
			GroupActions group1 = new GroupActions();
			group1.setId(1);
			group1.setAction(1);
			group1.setName(I18nUtil.getStr(this, R.string.btn_LeaveGroup));
			group1.setGroupId(groupId);
			groupActions.add(group1);
			
			GroupActions group2 = new GroupActions();
			group2.setId(2);
			group2.setAction(2);
			group2.setName(I18nUtil.getStr(this, R.string.btn_ChatWithGroup));
			group2.setGroupId(groupId);
			groupActions.add(group2);
			
			GroupActionAdapter mGroupAdapter = new GroupActionAdapter(
					AttendeeListActivity.this, groupActions);
			lv_group.setAdapter(mGroupAdapter);

			popupWindow = new PopupWindow(
					popUpView,
					getDp(150), 
					ViewGroup.LayoutParams.WRAP_CONTENT			// Creating the PopupWindow
			);						
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); // Set
																	// an
																	// empty
																	// background
		WindowManager wm=(WindowManager)AttendeeListActivity.this
		            .getSystemService(Context.WINDOW_SERVICE);
		// The x offset is counted from the anchor's left edge. On a 1080-pixel-wide display with a
		// 300-pixel popup it is 540 - 150 = 390. getWidth returns the getDp(150) width given at
		// construction.
		int width_view  = wm.getDefaultDisplay().getWidth();   
		int len=width_view/2-popupWindow.getWidth()/2;
		popupWindow.showAsDropDown(view,len, 0);

		// The listener is set again on each showing. Either action first closes the popup and
		// reloads the group by its stored id. Leaving rebuilds the screen as category 6 with that
		// group's name and description after the response or error. Chat passes the group's name,
		// id and since value to ChatMsgActivity.
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				
				GroupActions clickedGA = groupActions.get(position);
				
				final Group group = Configuration.loadGroupById(clickedGA.getGroupId());
				if (clickedGA.getAction() == 1) {
					DataLoader.groupMemeberAction(
							"leave",
							user.getId(),
							group.getId(),
						new Response.Listener<Boolean>() {
							@Override
							public void onResponse(Boolean response) {
								String msg="";
								if (response) {
									attendeeMaps = Configuration
											.loadAttendeesInGroup(
													user.getId(),
													group.getId(),
													null);
									 msg = I18nUtil
											.getStr(AttendeeListActivity.this,
													R.string.txt_TIPS_LEFT_GROUP);
								}else{
									msg = I18nUtil.getStr(AttendeeListActivity.this,
											R.string.txt_TIPS_UNSUCCESSFUL);
								}
								Toast.makeText(AttendeeListActivity.this, msg,
										Toast.LENGTH_LONG).show();
								// refresh member page
								showScreen(6,group.getName(),group.getDescription());
							}
							
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							
								String msg = I18nUtil.getStr(AttendeeListActivity.this,
										R.string.txt_TIPS_UNSUCCESSFUL);
								Toast.makeText(AttendeeListActivity.this, msg,
										Toast.LENGTH_LONG).show();

								showScreen(6,group.getName(),group.getDescription());
							}
						});
				}else if(clickedGA.getAction() == 2){
					Intent intent = new Intent();
					intent.putExtra("com.solnovik.confpal.c.activity.name", group.getName());
					intent.putExtra("com.solnovik.confpal.c.activity.chat_group_id", group.getId());
					intent.putExtra("com.solnovik.confpal.c.activity.sync_time", group.getSince());
					intent.setClass(AttendeeListActivity.this,
							ChatMsgActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	/* filter the list by the selected track */
	@Override
	protected void actionItemClick(Category cat) {

		// Stores the chosen track and turns it into the fragment passed to loadAttendeesStartWith.
		// Id 0 clears it, and id 12 gives " AND tr.id=12 ". %d formats an int, so only digits
		// reach the fragment. The screen is then rebuilt for the launch category.
		selectedCategory = cat;
		
		if (selectedCategory.getId() == 0)
			extraQueryString = "";
		else
			extraQueryString = String.format(" AND tr.id=%d ", selectedCategory.getId());


		showScreen(toGroupCategory,groupName,groupDesc);
	}

	/**
	 * Null means no track was chosen, and the list then loads with id 0 and an empty
	 * extraQueryString.
	 */
	Category selectedCategory = null;//all
	private String extraQueryString = "";
	private String groupName;
	private String groupDesc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When initialize fails, the activity stops setting up here, so no list or data is loaded.
		if (false == super.initialize(savedInstanceState,
				R.layout.attendee_list2, -1))
			return;
		
		// The group category, name and description come from the launch intent. They are kept in
		// fields so later rebuilds can pass them to showScreen.
		toGroupCategory = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.group",0);
		
		groupName = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.group_name");
		groupDesc = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.group_desc");
		String title = paramTitle != null ? paramTitle : "";
		
		titleView.setText(title);

		// Adapter, click listeners and indexer are wired before the first showScreen, because
		// generateView notifies the adapter and expands the list's groups.
		mExpandableListAdapter = new ExpandableListAdapter();

		mExpandableListView=(DExpandableListView)findViewById(R.id.areas_list);
		mExpandableListView.setOnGroupClickListener(onGroupClickListener);
		mExpandableListView.setOnChildClickListener(onChildClickListener);
		mExpandableListView.setAdapter(mExpandableListAdapter);

		mAlphabetIndexerBar = (AlphabetIndexerBar) findViewById(R.id.indexerBar);
		mAlphabetIndexerBar.setOnIndexerChangedListener(mOnIndexerChangedListener);

		/** load data **/
		showScreen(toGroupCategory,groupName,groupDesc);
	}

	private void expandListViewAllNodes()
	{
		// Opens every letter group after each load. The count is read once; groupData does not
		// change during the loop.
		for (int i = 0, count = this.groupData.size(); i < count; i++)
		{
			this.mExpandableListView.expandGroup(i);
		}
	}
}
