/*
 * Shows a searchable, sortable list of presentations in one expandable group, loaded from
 * Configuration according to the title passed in the intent. showScreen rebuilds the search row
 * and the sort header button, then generateView loads presentations using sortBy and
 * lastSearchString, wraps them in a GroupContainer in groupData and refreshes the adapter. A new
 * search or a new sort choice clears groupData and calls showScreen again, so each pass adds at
 * most one group. Tapping a row hands the presentation to slideDownload and sets slideDownloaded,
 * so the list is redrawn when the window regains focus.
 */
package com.solnovik.confpal.c.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.solnovik.confpal.c.GroupAdapter;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Category;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.ui.DExpandableListView;
import com.solnovik.confpal.c.util.I18nUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class PresentationListActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "PresentationList";
    /**
     * Both keys are passed as sortBy to the Configuration loaders; the popup sets one of them, and
     * SORT_BY_SUBJECT is the starting value.
     */
    public static final String SORT_BY_SESSION_NAME = "s.name";
    public static final String SORT_BY_SUBJECT = "p.subject";

    private DExpandableListView mExpandableListView;
    private PresentationListAdapter mPresentationListAdapter;

    private EditText etSearch;
    /**
     * An empty string means no filter; showScreen writes it back into the freshly created search
     * box so the typed text survives each rebuild.
     */
    private String lastSearchString = "";

    /**
     * The adapter reads this list directly; callers clear it before showScreen because
     * generateView only appends.
     */
    private List<GroupContainer> groupData = new ArrayList<GroupContainer>();
    private String name = null;
    private String sortBy = SORT_BY_SUBJECT;
    /**
     * Set by onOneRowClick and consumed once by onWindowFocusChanged.
     */
    private boolean slideDownloaded = false;

    // sort by
    private ListView lv_groupSort;
    /**
     * Built once in showSortWindow with two entries whose order matches the popup rows: position 0
     * is subject, position 1 is session name.
     */
    private List<Category> groupsSort;
    private PopupWindow popupWindowSort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initialize(savedInstanceState, R.layout.presentation_list, -1);

        // The title is both shown and compared in generateView to pick which presentations to
        // load, so it has to equal one of the two localized slide titles.
        name = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.title");
        titleView.setText(name);
        mPresentationListAdapter = new PresentationListAdapter();
        mExpandableListView = (DExpandableListView) findViewById(R.id.presentationList);
        // The group listener consumes clicks so the single group cannot be collapsed by tapping
        // its header.
        mExpandableListView.setOnGroupClickListener(onGroupClickListener);
        mExpandableListView.setOnChildClickListener(onChildClickListener);
        mExpandableListView.setAdapter(mPresentationListAdapter);

        showScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Refreshes the rows only on the first focus gain after a row tap, so the icons chosen
        // from each presentation's timestamp are redrawn, then clears the flag so later focus
        // changes do nothing.
        if (hasFocus && slideDownloaded) {
            mPresentationListAdapter.notifyDataSetChanged();
            slideDownloaded = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void showScreen() {
        TableLayout tl = (TableLayout) this.findViewById(R.id.presentationListTL);
        // showScreen runs again on every search and sort, so old rows are removed and the search
        // box and button are recreated each time.
        tl.removeAllViews();
        View view = null;

        {
            TableRow tr = new TableRow(this);
            tr.setGravity(Gravity.CENTER);
            TableRow.LayoutParams trLP = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1f);
            trLP.setMargins(20, 5, 20, 5);

            view = new LinearLayout(this);
            ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(trLP);
            etSearch = new EditText(this);
            etSearch.setText(lastSearchString);
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1);
            etSearch.setLayoutParams(lllp);

            final Button btSearch = new Button(this);
            btSearch.setBackgroundResource(R.drawable.btn_search);
            btSearch.setText(I18nUtil.getStr(this, R.string.txt_Search));
            btSearch.setPadding(10, 10, 10, 10);

            btSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = etSearch.getText().toString().trim();

                    // Reloads when the box is empty, which clears any filter, or when the text
                    // differs ignoring case; for example searching "cloud" right after "Cloud"
                    // does nothing.
                    if (str.equals("") || !str.equalsIgnoreCase(lastSearchString)) {
                        lastSearchString = str;
                        groupData.clear();

                        // Only non-empty searches are logged.
                        if (lastSearchString != null && lastSearchString.length() > 0) {
                            Configuration.logAction("slide search", "0", lastSearchString,
                                    BaseActivity.getDeviceInfo());
                        }
                        showScreen();
                    }
                }
            });
            etSearch.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Every Enter event is consumed so the key never reaches the text field, but
                    // the search fires only on the first release, not on key-down or auto-repeat,
                    // giving one search per press.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if ((event.getRepeatCount() == 0)
                                && (event.getAction() == KeyEvent.ACTION_UP)) {
                            btSearch.performClick();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            ((LinearLayout) view).addView(etSearch);
            ((LinearLayout) view).addView(btSearch);

            tr.addView(view);
            tl.addView(tr);
        }

        {// sort by
            TableRow tr = new TableRow(this);
            tr.setGravity(Gravity.CENTER);
            TableRow.LayoutParams trLP = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1f);
            trLP.setMargins(1, 10, 1, 15);

            view = new LinearLayout(this);
            view.setLayoutParams(trLP);
            ((LinearLayout) view).setGravity(Gravity.CENTER);

            // The sort button is offered only when no search is active; during a search the header
            // button is hidden.
            if (lastSearchString == null || lastSearchString.length() == 0) {
                enableHeaderRightButton(R.drawable.btn_signin, I18nUtil.getStr(this, R.string.btn_sortBy),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSortWindow(v);
                            }
                        });
            } else {
                headerRightButton.setVisibility(View.GONE);
            }

            // The dialog opened here is dismissed in generateView, which showScreen calls at its
            // end.
            loadingDialog = getNewLoadingDialog();
            loadingDialog.show();

            tr.addView(view);

            // The sort row is added to the table unless paramForMy is 1.
            if (paramForMy != 1) {
                tl.addView(tr);
            }
        }
        generateView();
    }

    private void generateView() {
        List<Presentation> presentations = null;
        // Picks the loader by comparing the title with the two localized slide titles.
        if (name.equals(I18nUtil.getStr(this, R.string.txt_MyDownloadedSlides))) {
            presentations = Configuration.loadDownloadedPresentations(sortBy, lastSearchString);
        } else if (name.equals(I18nUtil.getStr(this, R.string.txt_AllDownloadableSlides))) {
            presentations = Configuration.loadAllDownloadablePresentations(sortBy, lastSearchString);
        }
        loadingDialog.dismiss();
        TextView notice = (TextView) this.findViewById(R.id.tipTV);
        // With no results and no search, the configured intro tip is shown and the method returns
        // before adding a group, leaving the list empty; with an active search, or if no tip is
        // configured, it falls through and adds a group with no children.
        if (presentations.size() == 0) {
            notice.setVisibility(View.VISIBLE);
            String mySlidesTip = null;
            if (lastSearchString == null || lastSearchString.length() == 0) {
                mySlidesTip = Configuration.findStringConfigByKey("mySlidesIntro");
            }
            if (mySlidesTip != null) {
                notice.setText(Html.fromHtml(mySlidesTip));
                mPresentationListAdapter.notifyDataSetChanged();
                return;
            }
        }
        notice.setVisibility(View.GONE);

        GroupContainer gc = new GroupContainer();
        // The header reads as a search result while a filter is active, otherwise it repeats the
        // screen title.
        if (lastSearchString != null && lastSearchString.length() != 0) {
            gc.setGroupHeader(I18nUtil.getStr(this, R.string.txt_SearchResult));
        } else {
            gc.setGroupHeader(name);
        }
        gc.objectList = presentations;
        gc.setTextColor(Color.BLACK);
        groupData.add(gc);
        mExpandableListView.resetIsFirst();
        mExpandableListView.resetGroupIndex();
        mPresentationListAdapter.notifyDataSetChanged();
        // Only a group with children is expanded, so an empty search result shows just its header.
        if (presentations != null && presentations.size() > 0)
            expandListViewAllNodes();
        loadingDialog.dismiss();
    }

    @SuppressWarnings("deprecation")
    private void showSortWindow(View v) {
        // The popup and its list are built on the first call and reused; the item listener is set
        // again on every show.
        if (popupWindowSort == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.group_list, null);

            lv_groupSort = (ListView) layout.findViewById(R.id.lvGroup);
            groupsSort = new ArrayList<Category>();
            Category cgory = new Category();
            cgory.setId(1);
            cgory.setDname(I18nUtil.getStr(this, R.string.txt_Subject));
            cgory.setSname(PresentationListActivity.SORT_BY_SUBJECT);
            groupsSort.add(cgory);
            cgory = new Category();
            cgory.setId(2);
            cgory.setDname(I18nUtil.getStr(this, R.string.txt_SessionName));
            cgory.setSname(PresentationListActivity.SORT_BY_SESSION_NAME);
            groupsSort.add(cgory);

            GroupAdapter adapter = new GroupAdapter(this, groupsSort);
            lv_groupSort.setAdapter(adapter);
            popupWindowSort = new PopupWindow(layout, getDp(150), LayoutParams.WRAP_CONTENT);
        }
        popupWindowSort.setFocusable(true);
        popupWindowSort.setOutsideTouchable(true);
        popupWindowSort.setBackgroundDrawable(new BitmapDrawable());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Centres the popup horizontally: with a 1080 px wide display and a 300 px popup, xPos is
        // 540 - 150 = 390, offset from the anchor's left edge.
        int xPos = (wm.getDefaultDisplay().getWidth() / 2 - popupWindowSort.getWidth() / 2);
        popupWindowSort.showAsDropDown(v, xPos, 0);

        lv_groupSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (popupWindowSort != null) {
                    popupWindowSort.dismiss();
                }
                // The position indexes groupsSort directly, so the popup rows and the list entries
                // must stay in the same order.
                Category category = groupsSort.get(position);
                sortBy = category.getSname();
                // sort generate View
                groupData.clear();
                showScreen();
            }
        });
    }

    private void expandListViewAllNodes() {
        int count = groupData.size();
        for (int i = 0; i < count; i++) {
            // Groups with no children are skipped.
            if (groupData.get(i).objectList != null && groupData.get(i).objectList.size() > 0)
                mExpandableListView.expandGroup(i);
        }
    }

    private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true consumes the click, so groups stay in the expanded state set by
            // expandListViewAllNodes.
            return true;
        }
    };
    private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Positions index groupData and then that group's list, the same lookup the adapter
            // uses to draw the row.
            Presentation presentation = (Presentation) groupData.get(groupPosition).getObjectList()
                    .get(childPosition);
            onOneRowClick(presentation);
            return true;
        }
    };

    /**
     * Serves groups and children straight from groupData; the SectionIndexer methods return no
     * sections and position 0.
     */
    private class PresentationListAdapter extends BaseExpandableListAdapter implements SectionIndexer {

        @SuppressWarnings("deprecation")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView) {
            View view = convertView;
            if (view == null) {
                view = new LinearLayout(PresentationListActivity.this);
                TextView categoryTextView = new TextView(PresentationListActivity.this);
                // The tag lets a recycled convertView find its header TextView without keeping a
                // reference.
                categoryTextView.setTag("index_al");
                TableRow.LayoutParams trLP = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                trLP.setMargins(0, 0, 0, 0);
                categoryTextView.setLayoutParams(trLP);
                categoryTextView.setTextColor(Color.BLACK);

                categoryTextView.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));

                ((LinearLayout) view).addView(categoryTextView);
            }
            TextView sectionILblTV = (TextView) view.findViewWithTag("index_al");
            // The header text is set on every call, so both new and recycled views show the
            // current group.
            sectionILblTV.setText(groupData.get(groupPosition).groupHeader);
            return view;
        }

        @Override
        public int getGroupCount() {
            return groupData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions double as ids; hasStableIds returns true, so the ids only stay correct
            // while groupData keeps its order between refreshes.
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition).objectList;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                ViewGroup parentView) {
            final Presentation presentation = (Presentation) groupData.get(groupPosition).getObjectList()
                    .get(childPosition);
            return oneItemHolder(groupPosition, childPosition, convertView, presentation, groupData
                    .get(groupPosition).getTextColor());
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupData.get(groupPosition).getObjectList().size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupData.get(groupPosition).getObjectList().get(childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int sectionInx) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int flatListPosition) {
            return 0;
        }
    }

    /**
     * Inflates a row and stores its child views in a ViewHolder tag the first time; recycled rows
     * reuse the tag and only have their text and icons reset. The textColor argument is passed in
     * but not applied.
     */
    private View oneItemHolder(int groupPosition, int childPosition, View v, final Presentation presentation,
            int textColor) {
        final View view;
        final ViewHolder holder;
        if (v == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.program_detail_slide_line, null);
            holder = new ViewHolder();
            holder.subjectTV = (TextView) view.findViewById(R.id.programDetailSlideTV);
            holder.iconIV = (ImageView) view.findViewById(R.id.programDetailSlideIV);
            holder.sessionNameTV = (TextView) view.findViewById(R.id.programDetailSlideContentTV);
            holder.surveyIV = (ImageView) view.findViewById(R.id.programDetailPresentationSurveyIV);
            view.setTag(holder);
        } else {
            view = v;
            holder = (ViewHolder) view.getTag();
        }
        holder.subjectTV.setText(presentation.getSubject());
        holder.sessionNameTV.setText(presentation.getSessionName());
        // A positive timestamp shows the slide icon, otherwise the download icon.
        if (presentation.getTimestamp() > 0) {
            holder.iconIV.setImageResource(R.drawable.slide);
        } else {
            holder.iconIV.setImageResource(R.drawable.download);
        }
        // The survey icon is hidden on every row in this list.
        holder.surveyIV.setVisibility(View.GONE);

        return view;
    }

    private static class ViewHolder {
        TextView subjectTV;
        TextView sessionNameTV;
        ImageView iconIV;
        ImageView surveyIV;
    }

    /**
     * One group of the expandable list: its header text, its presentations and a text color.
     */
    private static class GroupContainer {
        private String groupHeader;
        private List<Presentation> objectList = new ArrayList<Presentation>();// presentationlist
        private int textColor;

        public void setGroupHeader(String groupHeader) {
            this.groupHeader = groupHeader;
        }

        public List<Presentation> getObjectList() {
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
     * Refreshes right away and again on the next focus gain, since slideDownload may leave the
     * screen before the row state changes.
     */
    private void onOneRowClick(final Presentation presentation) {
        slideDownload(presentation, null);
        mPresentationListAdapter.notifyDataSetChanged();
        slideDownloaded = true;
    }

}
