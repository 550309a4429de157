/*
 * Lists the conference program grouped either by tracks or by one configured category type, and
 * sends taps to ProgramListActivity with extras naming the track, category or search. If the
 * defaultAllTracks setting is on and the incoming intent lacks the fromDisplayAllTrackSession
 * flag, onCreate forwards straight to the all-tracks session list and finishes. Otherwise it
 * builds a search bar, the list and, when there is more than one category type, a "list by" popup.
 * onResume fills the list through openNewData(0) while datas is empty, and a pick in the popup
 * rebuilds it for that category type. The adapter and the click handler both read datas, so a
 * row's position is its index in that list.
 */
package com.solnovik.confpal.c.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.MyBaseAdapter;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.TrackTypeGroupAdapter;
import com.solnovik.confpal.c.model.BaseModel;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.CategoryType;
import com.solnovik.confpal.c.model.Track;
import com.solnovik.confpal.c.model.TrackType;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ProgramActivity extends BaseActivity {
	public static final int WEBPAGE = 0;
	public static final int SPONSOR = 1;
	public static final int SPEAKER = 2;
	public static final int PDF = 3;

	/**
	 * Each BaseModel carries one of these in bmSection, and both row drawing and tap handling
	 * branch on it; separator rows ignore taps.
	 */
	public static final int BMSECTION_SEPARATOR = -1;
	public static final int BMSECTION_TRACK = 1;
	public static final int BMSECTION_CATEGORY = 2;
	public static final int BMSECTION_ALL_TRACKS_LABEL = 3;

	public static final String LOG_PREFIX_CONFPAL = "ProgramActivity";

	private ListView programListView = null;
	private ProgramLVAdapter adapter = null;
	List<BaseModel> datas = new ArrayList<BaseModel>();
	private ProgressDialog loadingDialog;
	private EditText etSearch;
	private String lastSearchString = "";

	private PopupWindow popupWindow;
	private List<CategoryType> categoryTypes;
	private ListView lv_group;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.program, R.string.title_tracks);
		String tracksLabel = getTracksLabel();
		if (StringUtil.isNotEmpty(tracksLabel)) {
			titleView.setText(tracksLabel);
		}

		// check if display all track
		if (displayAllTrackSession() && !thisIntent.getBooleanExtra("com.solnovik.confpal.c.activity.fromDisplayAllTrackSession", false)) {
			Intent intent = new Intent();
			intent.putExtra("com.solnovik.confpal.c.activity.trackId", -1);
			intent.putExtra("com.solnovik.confpal.c.activity.name", getAllTracksLabel());
			intent.putExtra("com.solnovik.confpal.c.activity.fromDisplayAllTrackSession", true);
			intent.putExtra("com.solnovik.confpal.c.activity.displayType", 1);
			intent.setClass(ProgramActivity.this, ProgramListActivity.class);
			startActivity(intent);
			// Returning after finish keeps the loading dialog and views below from being set up
			// for a screen that is closing.
			finish();
			return;
		}
		// The dialog is dismissed by the pre-draw listener added further down, on the list's first
		// draw.
		loadingDialog = getNewLoadingDialog(I18nUtil.getStr(ProgramActivity.this, R.string.txt_TIP_Loading));
		loadingDialog.show();

		// search bar
		LinearLayout llSearch = (LinearLayout) findViewById(R.id.programSearchBar);
		llSearch.setGravity(Gravity.CENTER);
		etSearch = new EditText(ProgramActivity.this);
		etSearch.setText(lastSearchString);
		llSearch.addView(etSearch);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		etSearch.setLayoutParams(itemParams);

		final Button btSearch = new Button(ProgramActivity.this);
		btSearch.setBackgroundResource(R.drawable.btn_search);
		btSearch.setText(I18nUtil.getStr(ProgramActivity.this, R.string.txt_Search));
		btSearch.setPadding(10, 10, 10, 10);
		btSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, so input made only of spaces counts as empty and shows the
				// no-input toast.
				String currentSearchString = etSearch.getText().toString().trim();
				lastSearchString = currentSearchString;
				{// search locally
					if (lastSearchString != null
							&& lastSearchString.length() > 0) {
						// The search itself runs in ProgramListActivity, which receives the search
						// text and displayType 1, the same display type used for track lists.
						Intent intent = new Intent();
						intent.putExtra("com.solnovik.confpal.c.activity.lastSearchString", lastSearchString);
						intent.putExtra("com.solnovik.confpal.c.activity.name", I18nUtil.getStr(ProgramActivity.this, R.string.txt_SearchedSessions));
						intent.putExtra("com.solnovik.confpal.c.activity.displayType", 1);
						intent.setClass(ProgramActivity.this, ProgramListActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(ProgramActivity.this,
								I18nUtil.getStr(ProgramActivity.this, R.string.txt_TIPS_SEARCH_NO_INPUT), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every Enter event is consumed, and the search fires only on a first,
				// non-repeated key release, so holding Enter does not start several searches.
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
		llSearch.setFocusable(true);
		llSearch.setFocusableInTouchMode(true);
		llSearch.requestFocus();

		llSearch.addView(btSearch);
		// search bar end

		programListView = (ListView) findViewById(R.id.programView);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onClickItem(position);
			}
		};

		// set click listener
		programListView.setOnItemClickListener(listener);
		// The listener removes itself, so the dialog is dismissed only once, on the first draw
		// after setup.
		programListView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						programListView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						loadingDialog.dismiss();
						return true;
					}
				});

		categoryTypes = Configuration.loadCategoryTypes(ProgramActivity.this, 1);
		// Index 0 of this list always means the track view, so the popup is only offered when at
		// least one category grouping exists beside it.
		if (categoryTypes.size() > 1) {
			enableHeaderRightButton(R.drawable.btn_signin, I18nUtil.getStr(
					ProgramActivity.this, R.string.btn_listBy),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showWindow(v);
						}
					});
		}

	}

	@Override
	public void onResume() {
		checkStatusResource();
		// The list is only built while datas is empty, so returning from a session list keeps
		// whatever grouping was last picked.
		if (datas.size() == 0) {
			openNewData(0); // display the first page
		}
		super.onResume();
	}

	/**
	 * True when defaultAllTracks is stored either as the integer 1 or as boolean true.
	 */
	public static boolean displayAllTrackSession() {
		// check if display all track
		if ((Configuration
				.findIntConfigByKey("defaultAllTracks") == 1) || Configuration
				.findBoolConfigByKey("defaultAllTracks")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Open new data
	 * 
	 * @param realPosition
	 *            : is the selected category from the popup window
	 */
	private void openNewData(int realPosition) {
		// An empty categoryTypes list rejects even index 0, and the list stays unset.
		if (realPosition < 0 || realPosition >= categoryTypes.size() ) {
			return;
		}

		// The same datas list is cleared and refilled rather than replaced, because the adapter
		// and the click handler both read it.
		datas.clear();
		// When an all-tracks label is configured, its row always comes first, stored as a Track
		// marked BMSECTION_ALL_TRACKS_LABEL with the configured colour already converted.
		if (getAllTracksLabel() != null) {
			Track track = new Track();
			track.setBmSection(ProgramActivity.BMSECTION_ALL_TRACKS_LABEL);
			track.setBmText(getAllTracksLabel());
			track.setColor(Configuration.getUIColor(Configuration.findIntConfigByKey("allTracksColor")));
			datas.add(track);
		}

		CategoryType categoryType = categoryTypes.get(realPosition);
		List<Track> tracks = new ArrayList<Track>();
		List<TrackType> trackTypes = new ArrayList<TrackType>();
		// Position 0 is treated as tracks whatever that category type's value is; other positions
		// load categories by the type's value.
		if (realPosition == 0) { //tracks
			// load track
			trackTypes = Configuration.loadTrackTypes();
			// Each track type adds a separator row and then its tracks. For example, type A with
			// two tracks and type B with one, plus the all-tracks label, gives 1 + (1+2) + (1+1) =
			// 6 rows.
			if (trackTypes.size() > 0) {
				for (TrackType trackType : trackTypes) {
					datas.add(BaseModel.getSeperator(trackType.getName()));
					tracks = Configuration.loadTracksForType(trackType
							.getId());
					datas.addAll(tracks);
				}
			} else {
				tracks = Configuration.loadTracks();
				datas.addAll(tracks);
			}
			// The second argument, "0" here and "1" for categories, records which kind of view was
			// opened.
			Configuration.logAction("program view", "0", categoryType.getName(), getDeviceInfo());
		} else {
			// load categories
			List<Category> categories = Configuration.loadCategoriesByType(categoryType.getValue());
			datas.addAll(categories);
			Configuration.logAction("program view", "1", categoryType.getName(), getDeviceInfo());
		}

		titleView.setText(categoryType.getName());
		// A new adapter is made on each rebuild because ProgramLVAdapter takes its row count from
		// datas.size() when it is constructed.
		adapter = new ProgramLVAdapter(ProgramActivity.this, datas);
		programListView.setAdapter(adapter);
		

	}

	private void onClickItem(int position) {

		// The position indexes datas directly, which holds because the adapter's count is
		// datas.size() and the list has no header rows.
		BaseModel item = datas.get(position);
		if (item.getBmSection() == BMSECTION_SEPARATOR) {
			return;
		}
		Intent intent = new Intent();
		if (item.getBmSection() == BMSECTION_TRACK) {
			Track tr = (Track) item;
			intent.putExtra("com.solnovik.confpal.c.activity.trackId", tr.getId());
			intent.putExtra("com.solnovik.confpal.c.activity.name", tr.getName());
			// A track whose type contains "poster", ignoring case, is opened with displayType 5;
			// other tracks use 1 and categories use 2.
			if (tr != null && tr.getTrackType() != null && tr.getTrackType().toLowerCase().indexOf("poster") >= 0) {
				intent.putExtra("com.solnovik.confpal.c.activity.displayType", 5);
			} else {
				intent.putExtra("com.solnovik.confpal.c.activity.displayType", 1);
			}
			Configuration.logAction("program track click", "" + tr.getId(), tr.getName(), getDeviceInfo());
		} else if (item.getBmSection() == BMSECTION_CATEGORY) {
			Category c = (Category) item;
			intent.putExtra("com.solnovik.confpal.c.activity.categoryId", c.getId());
			intent.putExtra("com.solnovik.confpal.c.activity.name", c.getDname());
			intent.putExtra("com.solnovik.confpal.c.activity.displayType", 2);
			Configuration.logAction("program category click", "" + c.getId(), c.getDname(), getDeviceInfo());
		} else { // all tracks
			Track tr = (Track) item;
			intent.putExtra("com.solnovik.confpal.c.activity.trackId", -1);
			intent.putExtra("com.solnovik.confpal.c.activity.name", tr.getBmText());
			intent.putExtra("com.solnovik.confpal.c.activity.displayType", 1);
			Configuration.logAction("program track click", "0", tr.getBmText(), getDeviceInfo());
		}
		// start activity
		intent.setClass(this, ProgramListActivity.class);
		startActivity(intent);
	}

	/**
	 * program list view adapter
	 * 
	 * 
	 */
	public class ProgramLVAdapter extends MyBaseAdapter {
		/**
		 * The count is fixed when the adapter is built. Cached views are turned off because
		 * separator rows hide the normal layout, which fillDataToView does not undo for other row
		 * types.
		 */
		public ProgramLVAdapter(Context context, List<BaseModel> datas) {
			super(context, datas.size(), "program");
			// set useCachedView to false
			setUseCachedView(false);
		}

		@Override
		protected View buildView(int position) {
			// Every row inflates the same layout; fillDataToView then decides which parts of it
			// are shown.
			return inflater.inflate(R.layout.listview_item_withpic, null);
		}

		@Override
		protected void customView(View view, int position) {

		}

		@Override
		protected void fillDataToView(View item, int position) {
			BaseModel model = datas.get(position);
			if (model.getBmSection() == BMSECTION_TRACK) {
				Track tr = (Track) model;
				item.setBackgroundColor(StringUtil.convertToAndroidColor(tr.getColor()));
				TextView homeNameTV = (TextView) item
						.findViewById(R.id.homeNameTV);
				homeNameTV.setText(tr.getName());
				ImageView homePicIV = (ImageView) item
						.findViewById(R.id.listItemLeftIV);
				String iconImg = tr.getIcon();
				// The icon name is looked up as a resource id, and a result of zero or less falls
				// back to the overview drawable.
				int id = getResIdByName(iconImg);
				if (id > 0) {
					homePicIV.setImageResource(id);
				} else {
					// default image.
					homePicIV.setImageResource(R.drawable.overview);
				}
			} else if (model.getBmSection() == BMSECTION_CATEGORY) {
				Category category = (Category) model;
				item.setBackgroundColor(StringUtil.convertToAndroidColor(category
						.getColor()));
				TextView homeNameTV = (TextView) item
						.findViewById(R.id.homeNameTV);
				homeNameTV.setText(category.getDname());
				ImageView homePicIV = (ImageView) item
						.findViewById(R.id.listItemLeftIV);

				String iconImg = category.getIcon();
				int id = getResIdByName(iconImg);
				if (id > 0) {
					homePicIV.setImageResource(id);
				} else {
					// default
					homePicIV.setImageResource(R.drawable.overview);
				}
			} else if (model.getBmSection() == BMSECTION_ALL_TRACKS_LABEL) {
				Track tr = (Track) model;

				TextView itemTV = (TextView) item.findViewById(R.id.homeNameTV);
				itemTV.setText(model.getBmText());
				item.setMinimumHeight(70);
				// This colour is used as it is, because openNewData already converted it with
				// Configuration.getUIColor; track and category rows convert theirs with
				// StringUtil.convertToAndroidColor.
				item.setBackgroundColor(tr.getColor());

				ImageView iconIV = (ImageView) item
						.findViewById(R.id.listItemLeftIV);

				itemTV.setTypeface(Typeface.DEFAULT_BOLD);
				iconIV.setImageResource(R.drawable.agendapop_green);
			} else if (model.getBmSection() == BMSECTION_SEPARATOR) {
				TextView separatorTV = (TextView) item
						.findViewById(R.id.separatorTV);
				separatorTV.setText(model.getBmText());

				LinearLayout normalItemRL = (LinearLayout) item
						.findViewById(R.id.regularListItemWithPicLL);
				// A separator hides the normal row layout and shows only its label on a dark gray
				// background.
				normalItemRL.setVisibility(View.GONE);
				separatorTV.setVisibility(View.VISIBLE);
				item.setBackgroundColor(getResources().getColor(
						R.color.tsdarkgray));
			}
		}
	}
	
	private void showWindow(View parent) {

        // The popup and its adapter are built once on first use and reused, and they show the
        // categoryTypes loaded in onCreate.
        if (popupWindow == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.group_list, null);

            lv_group = (ListView) view.findViewById(R.id.lvGroup);

            TrackTypeGroupAdapter groupAdapter = new TrackTypeGroupAdapter(this,
                    categoryTypes);
            lv_group.setAdapter(groupAdapter);

            popupWindow = new PopupWindow(view, getDp(250),
                    LinearLayout.LayoutParams.WRAP_CONTENT);

        }

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置好参数之后再show
        @SuppressWarnings("deprecation")
		int windowWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        // The offset is half the screen width minus half the popup width. For example, a
        // 1080-pixel screen and a 500-pixel popup give 540 - 250 = 290 pixels from the anchor.
        int xoffInPixels = windowWidth / 2 - popupWindow.getWidth() / 2;
        popupWindow.showAsDropDown(parent, xoffInPixels, 0);
        Configuration.logAction("program click", "0", "Track-Categories", getDeviceInfo());

        // The click listener is set again on every show, replacing the earlier one.
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if(popupWindow != null){
                	popupWindow.dismiss();
                }

                // The position indexes categoryTypes directly because the popup's adapter was
                // built from that same list; openNewData then rebuilds the list for that type.
                Configuration.logAction("program click","0", categoryTypes.get(position).getName(), getDeviceInfo());
                openNewData(position);
            }
        });
    }
}
