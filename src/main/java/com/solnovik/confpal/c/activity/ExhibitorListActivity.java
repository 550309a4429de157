/*
 * Shows a searchable, sortable list of exhibitors under group headers in an expandable list, and
 * opens an exhibitor's detail screen on tap. onCreate picks the title, group and category,
 * attaches the adapter and calls showScreen. showScreen rebuilds the search and sort rows and may
 * add a featured group, then generateView loads the main list and refreshes the adapter. The
 * search button and the sort popup each clear groupData and call showScreen again, so
 * lastSearchString, sortBy, lastGroup and groupData carry state across redraws, and the adapter
 * reads groupData directly on every draw.
 */
package com.solnovik.confpal.c.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.GroupAdapter;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Exhibitor;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.ui.DExpandableListView;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The InflateParams lint warning is suppressed because the row layouts and the sort popup layout
 * are inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class ExhibitorListActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "ExhibitorListActivity";
    private EditText etSearch;
	private ListView lv_groupSort;
	private List<Category> groupsSort;
	private PopupWindow popupWindowSort;
    /**
     * Trimmed text of the last accepted search; empty means no search, which offers the sort
     * button, allows the featured group and skips search logging.
     */
    private String lastSearchString = "";
	/**
	 * Group last passed to showScreen; the sort popup redraws with it and generateView loads with
	 * it and checks it for the group-2 tip.
	 */
	private int lastGroup  = 0;
	/**
	 * Starts at -1, but onCreate always overwrites it with the intent extra, which defaults to 0.
	 */
	private int categoryId = -1;
    private String curTitle = "";
	/**
	 * Passed to the loader as the sort column; the sort popup sets it to either "name" or
	 * "booth_num".
	 */
	private String sortBy = "name"; // sort column
    /**
     * Groups the adapter shows, in order. showScreen and generateView only append to it, so each
     * redraw after the first must clear it beforehand or the same groups appear twice.
     */
    private List<GroupContainer> groupData = new ArrayList<GroupContainer>();
    private DExpandableListView  mExpandableListView;
    private ExhibitorListAdapter mExhibitorListAdapter;
    /**
     * Header text for the main exhibitor group; it goes through the same overrides as curTitle.
     */
    private String name = null;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.exhibitor_list, -1);
		
		// Title precedence: the string resource, then the exhibitsCalled config value if set, then
		// paramTitle if set, so the last one present wins.
		name = I18nUtil.getStr(this, R.string.txt_Exibitors);
	    curTitle = I18nUtil.getStr(this, R.string.txt_Exibitors);
		String exhibitsCalled = Configuration.findStringConfigByKey("exhibitsCalled");
        if (null != exhibitsCalled) {
        	curTitle = exhibitsCalled;
        	name = exhibitsCalled;
        }
		// Defaults to group 0; generateView shows a tip for an empty group 2, and group 4 can show
		// only the featured exhibitors.
		int group = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.group",           0);
		if (null != paramTitle) {
			curTitle = paramTitle;
			name = paramTitle;
		}
		categoryId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.category",  0);
        titleView.setText(name);
        // The meetings shortcut is offered only when the user id is positive.
        if (user.getId() > 0) {
	        enableHeaderLeftButton(R.drawable.handshake, -1, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ExhibitorListActivity.this, MyMeetingActivity.class);
		        	startActivity(intent);
				}
			});
        }
        mExhibitorListAdapter = new ExhibitorListAdapter();
        mExpandableListView = (DExpandableListView) findViewById(R.id.exhiborList);
        mExpandableListView.setOnGroupClickListener(onGroupClickListener);
        mExpandableListView.setOnChildClickListener(onChildClickListener);
        mExpandableListView.setAdapter(mExhibitorListAdapter);
        // The adapter is attached while groupData is still empty; the list fills once generateView
        // calls notifyDataSetChanged.
        showScreen(group);
	}

	/**
	 * Rebuilds the header rows, shows the loading dialog and may add the featured group before
	 * handing off to generateView, which dismisses the dialog. The search button and the sort
	 * popup re-enter it with the same group.
	 */
	private void showScreen(final int group) {
		titleView.setText(curTitle);
		lastGroup = group;
		TableLayout tl = (TableLayout) findViewById(R.id.exhibitorListTL);
		// Removes the rows from the previous call so repeated redraws don't stack extra search and
		// sort boxes.
		tl.removeAllViews();
		
		// search box
		TableRow tableRow = new TableRow(this);
		tableRow.setGravity(Gravity.CENTER);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		layoutParams.setMargins(20, 5, 20, 5);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(layoutParams);
		etSearch = new EditText(this);
		// Restores the previous search so the box keeps its text after a redraw.
		etSearch.setText(lastSearchString);
        LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
        etSearch.setLayoutParams(etLayoutParams);
        
		final Button btSearch = new Button(this);
		btSearch.setBackgroundResource(R.drawable.btn_search);
		btSearch.setText(I18nUtil.getStr(this, R.string.txt_Search));
        btSearch.setPadding(10, 10, 10, 10);
		btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shouldSearchString = etSearch.getText().toString().trim();
				// An empty search always redraws, even if the last one was also empty; a non-empty
				// one redraws only when it differs ignoring case, so after searching "expo",
				// submitting "EXPO" does nothing.
				if (shouldSearchString.equals("") 
						|| false == shouldSearchString.equalsIgnoreCase(lastSearchString)) {
	    			lastSearchString = shouldSearchString;
	    			groupData.clear();
					// Only non-empty searches are logged; clearing the box redraws without a log
					// entry.
					if (null != lastSearchString && lastSearchString.length() > 0) {
                        Configuration.logAction("exhibitor search", "0", lastSearchString,
								getDeviceInfo());
					}
					showScreen(group);
				}
			}
		});
        etSearch.setOnKeyListener(new View.OnKeyListener() { 
            @Override 
            public boolean onKey(View v, int keyCode, KeyEvent event) { 
                // Enter fires the search once, on key up with no repeats; returning true for every
                // Enter event keeps the edit box from handling Enter itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {  
	                   if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) { 
	                       btSearch.performClick();
	                   }
	                   return true;
	               }  
	               return false; 
            } 
        }); 
		ll.setFocusable(true);
		ll.setFocusableInTouchMode(true);
		// The focusable container takes focus, so focus starts on it rather than on the search
		// box.
		ll.requestFocus();
		ll.addView(etSearch);
		ll.addView(btSearch);
		tableRow.addView(ll);
		tl.addView(tableRow);
		
		// sort box
		tableRow = new TableRow(this);
		tableRow.setGravity(Gravity.CENTER);
		layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		layoutParams.setMargins(1, 10, 1, 15);
		ll = new LinearLayout(this);
		ll.setLayoutParams(layoutParams);
		ll.setGravity(Gravity.CENTER);
        
        // sort button
        if (null == lastSearchString || lastSearchString.length() == 0) {
        	// Sort is offered only while no search text is set.
        	enableHeaderRightButton(R.drawable.btn_signin, 
        			I18nUtil.getStr(this, R.string.btn_sortBy), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSortWindow(v);
					}
    			}
        	);
        }
        // Both exits of generateView dismiss this dialog, so every path through showScreen reaches
        // it.
        loadingDialog = getNewLoadingDialog();
        loadingDialog.show();
		
		tableRow.addView(ll);
		// When paramForMy is 1, the sort row and the featured group are both skipped.
		if (paramForMy != 1) {
			tl.addView(tableRow);
			// Featured exhibitors lead groups 0 and 4 only when the featuredExhibitors config is
			// on and no search is active; a null result adds no group. Red text sets them apart
			// from the black main group.
			if ((0 == group || 4 == group) && Configuration.findBoolConfigByKey("featuredExhibitors") && lastSearchString.length() == 0) {
				groupData.clear();
	            List<Exhibitor> children = Configuration.loadFeaturedExhibitorsForUser(user.getId());
	            if (null != children) {
	                GroupContainer gc = new GroupContainer();
	                gc.setGroupHeader(I18nUtil.getStr(this, R.string.txt_FeaturedExhibitors));
	                gc.objectList = children;
	                gc.setTextColor(Color.RED);
	                groupData.add(gc);
	            }
			}
		}

		generateView(group);
    }
    
    /**
     * Loads the main list with the current group, category, sort column and search text, appends
     * it unless the featured group replaces it, then refreshes the list and expands every group.
     */
    private void generateView(final int group) {
        List<Exhibitor> exhibitorList = Configuration.loadExhibitorsForUser(user.getId(), lastGroup, categoryId, sortBy, lastSearchString);
        
        // For group 2 with no results, only the intro tip is shown, and the method returns before
        // any group is added, once the adapter is told of the cleared groupData.
        if (2 == lastGroup) {
        	TextView tipTV = (TextView) findViewById(R.id.tipTV);
        	if (0 == exhibitorList.size()) {
        		tipTV.setVisibility(View.VISIBLE);
                String content = Configuration.findStringConfigByKey("MyFavoriteExhibitorsIntro");
                if (null != content) {
                	tipTV.setText(Html.fromHtml(content, ExhibitorListActivity.super.getImageGetter(), null));
                }
                mExhibitorListAdapter.notifyDataSetChanged();
        		loadingDialog.dismiss();
        		return;
        	} else {
        		tipTV.setVisibility(View.GONE);
        	}
        }
        
        // The main group is skipped only for group 4 with featured exhibitors on and no search, so
        // that case shows only the featured group; group 4 with a search of "solar" still adds the
        // main group.
        if (4 != group || false == Configuration.findBoolConfigByKey("featuredExhibitors") || (null != lastSearchString && lastSearchString.length() != 0)) {
            GroupContainer gc = new GroupContainer();
            gc.setGroupHeader(name);
            gc.objectList = exhibitorList;
            gc.setTextColor(Color.BLACK);
            groupData.add(gc);
        }
        mExpandableListView.resetIsFirst(); // 刷新此控件
        mExpandableListView.resetGroupIndex();
        mExhibitorListAdapter.notifyDataSetChanged();
        // Expanding comes after notifyDataSetChanged so the list already knows the new group
        // count.
        expandListViewAllNodes();

        loadingDialog.dismiss();
    }

    /**
     * 所有分组都展开
     */
    private void expandListViewAllNodes() {
        // Groups are opened one by one from 0; because group clicks are consumed, they stay open.
        int groupCount = groupData.size();
        for (int i = 0; i != groupCount; ++i) {
            mExpandableListView.expandGroup(i);
        }
    }
    
    /**
     * Builds the two-entry sort popup on first use and shows it below the header button; picking
     * an entry sets sortBy and redraws with the same group.
     */
    private void showSortWindow(View attachView) {
		if (null == popupWindowSort) {
			View vGroupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.group_list, null);
			lv_groupSort = (ListView) vGroupView.findViewById(R.id.lvGroup);
			// Each entry's Sname is the sort column handed to the loader, and its Dname is the
			// label shown in the list.
			groupsSort = new ArrayList<Category>();
			Category category = new Category();
			category.setId(1);
			category.setDname(I18nUtil.getStr(ExhibitorListActivity.this, R.string.txt_Name));
			category.setSname("name");
			groupsSort.add(category);
			category = new Category();
			category.setId(2);
			category.setDname(I18nUtil.getStr(ExhibitorListActivity.this, R.string.txt_BoothNumber));
			category.setSname("booth_num");
			groupsSort.add(category);

			GroupAdapter groupAdapter = new GroupAdapter(
					ExhibitorListActivity.this, groupsSort);
			lv_groupSort.setAdapter(groupAdapter);
			// The popup is 150 dp wide and as tall as its list.
			popupWindowSort = new PopupWindow(vGroupView, getDp(150),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		popupWindowSort.setFocusable(true);
		popupWindowSort.setOutsideTouchable(true);
		// A background drawable is set so outside touches can dismiss the popup. The offset below
		// is half the screen width less half the popup width: on a 1080 px screen with a 450 px
		// popup it is 540 - 225 = 315 px.
		popupWindowSort.setBackgroundDrawable(new BitmapDrawable());

		// 减去半个窗体的宽度
		int xoff = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 2
				- popupWindowSort.getWidth() / 2;

		// 使窗体的中心点位于父控件的底部中心位置
		popupWindowSort.showAsDropDown(attachView, xoff, 0);
		// Setting the listener on every show replaces the one from the previous show.
		lv_groupSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				if (null != popupWindowSort) {
					popupWindowSort.dismiss();
				}

				Category category = groupsSort.get(position);
	            sortBy = category.getSname();
    			// Without this clear, the old groups would remain alongside the re-sorted ones.
    			groupData.clear();
				showScreen(lastGroup);
			}
		});
	}

	/**
	 * One header in the expandable list: its title, the exhibitors under it and the text color
	 * used for their names.
	 */
	private static class GroupContainer {
        private String              groupHeader;
        private List<Exhibitor>       objectList = new ArrayList<Exhibitor>();
        private int                 textColor;

        public void setGroupHeader(String groupHeader) {
            this.groupHeader = groupHeader;
        }

        public List<Exhibitor> getObjectList() {
            return objectList;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    /**
     * Consuming every group click keeps the list from collapsing groups.
     */
    private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView view, View v, int groupPosition, long id) {
        	return true;
        }
    };

    private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView view, View v, int groupPosition,
                int childPosition, long id) {
            // Positions index straight into groupData, the same list the adapter reports from.
            Exhibitor c = groupData.get(groupPosition).getObjectList().get(childPosition);
            onOneRowClick(c);
            return true;
        }
    };
  
    /**
     * Serves groupData to the list view, reading every count and item from it on demand, so
     * changes to groupData show after the next notifyDataSetChanged.
     */
    private class ExhibitorListAdapter extends BaseExpandableListAdapter
            implements SectionIndexer // 如果用到了间隔索引，就实现此接口
    {
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // The header view is built once and reused; its tag lets a reused view find its
            // TextView again.
            if (null == convertView) {
            	LinearLayout  ll = new LinearLayout(ExhibitorListActivity.this);
                convertView = ll;
                
                TextView tvHeader = new TextView(ExhibitorListActivity.this);
                tvHeader.setTag("index_al");
                LinearLayout.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                tvHeader.setLayoutParams(layoutParams);
                tvHeader.setTextColor(Color.BLACK);
                tvHeader.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));
                ll.addView(tvHeader);
            }
            TextView tv = (TextView)convertView.findViewWithTag("index_al");
            // A group with no exhibitors gets a blank header instead of its title.
            if (0 < groupData.get(groupPosition).objectList.size()) {
                tv.setText(groupData.get(groupPosition).groupHeader);
            } else {
                tv.setText("");
            }
            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition).objectList;
        }

        @Override
        public int getGroupCount() {
            return groupData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are simply their positions.
            return groupPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
    		Exhibitor c = groupData.get(groupPosition).getObjectList().get(childPosition);
            // Each group passes its own text color, so featured names draw red and the rest black.
            return getExhibitorView(groupPosition, childPosition, convertView, c, groupData.get(groupPosition).getTextColor());
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupData.get(groupPosition).getObjectList().get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupData.get(groupPosition).getObjectList().size();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Section indexing is stubbed: every lookup maps to 0 and there are no sections.
         */
        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Inflates a new row on each call, leaving convertView unused, and fills in the name, favorite
     * star, booth, note icon and logo for one exhibitor.
     */
    private View getExhibitorView(int groupPosition, int childPosition, View convertView, Exhibitor c, int textColor) {
    	View row = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.exhibitor_list_line, null);
		TextView tv = (TextView)row.findViewById(R.id.exhibitorListTV);
		ImageView starIV = (ImageView)row.findViewById(R.id.exhibitorListStarIV);
		TextView boothTV = (TextView)row.findViewById(R.id.exhibitorListBoothTV);
		final CustomNetworkImageView iv = (CustomNetworkImageView)row.findViewById(R.id.exhibitorListIV);
		ImageView niv = (ImageView)row.findViewById(R.id.exhibitorListNoteIV);
		tv.setText(c.getName());
		tv.setTextColor(textColor);
		// bit 1 of interests marks a favorite
		if ((c.getInterests() & 1) > 0) {
			// For example, interests of 5 (binary 101) shows the star, while 4 (binary 100) hides
			// it.
			starIV.setVisibility(View.VISIBLE);
		} else {
			starIV.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(c.getBoothNum())) {
			// The booth number is appended directly to the booth label text.
			boothTV.setText(I18nUtil.getStr(this, R.string.txt_Booth) + c.getBoothNum());
			boothTV.setVisibility(View.VISIBLE);
		} else {
			boothTV.setVisibility(View.GONE);
		}
		
		// note type 3 is an exhibitor note
		Note note = Configuration.findNoteByObjectIdTypeAndUserId(c.getId(),
				3, user.getId());
		// The note icon is only ever made visible here; otherwise it keeps the visibility from the
		// row layout.
		if (null != note && StringUtil.isNotEmpty(note.getBody())) {
			niv.setVisibility(View.VISIBLE);
		}

		// INVISIBLE rather than GONE keeps the logo's space in the row until a logo is requested.
		iv.setVisibility(View.INVISIBLE);
		if (!StringUtil.isEmpty(c.getLogo())) {
            // The image URL joins the file prefix, the conference id and the encoded logo name;
            // the raw logo name is passed separately and the image is requested at 64 by 64.
            DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_IMAGES + conference.getId()
                    + "&name=" + StringUtil.encodeUTF8ForPath(c.getLogo()),
                    iv, 0, c.getLogo(), 64, 64);
            iv.setVisibility(View.VISIBLE);
		}
		
		return row;
	}
    
    private void onOneRowClick(Exhibitor exhibitor) {
		Intent intent = new Intent();
		// The whole exhibitor goes into the intent, so Exhibitor must be Serializable or
		// Parcelable.
		intent.putExtra("com.solnovik.confpal.c.activity.exhibitor", exhibitor);
		intent.setClass(ExhibitorListActivity.this, ExhibitorDetailActivity.class);
        startActivity(intent);
	}
}
