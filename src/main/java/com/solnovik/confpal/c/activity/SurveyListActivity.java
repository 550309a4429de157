/*
 * Lists the indicators of one survey, whose scorecard arrives in the intent, and shows each
 * indicator's saved score or comment beneath its body. onCreate reads the scorecard and title and
 * attaches the adapter. onResume fills the indicator list once, swaps in the stored scorecard when
 * one is found and reloads its answers, then refreshes the list. Tapping a row opens
 * SurveyPageActivity for that indicator; the header button posts scorecards through DataLoader.
 */
package com.solnovik.confpal.c.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Scorecard;
import com.solnovik.confpal.c.model.ScorecardAnswer;
import com.solnovik.confpal.c.model.SurveyIndicator;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SurveyListActivity extends BaseActivity {
	public static final String LOG_PREFIX_CONFPAL = "SurveyListActivity";

	private ListView listView = null;
	private InfoQnaLVAdapter adapter = null;
	/**
	 * Filled only while empty, so returning from SurveyPageActivity does not append the indicators
	 * again.
	 */
	private List<SurveyIndicator> list = new ArrayList<SurveyIndicator>();
	private Scorecard scorecard = null; 
	/**
	 * Stays null until a scorecard with a positive id is seen; getView reads it to build each
	 * row's tip.
	 */
	private List<ScorecardAnswer> sas = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.infoqna_list, -1);
		
		{
			// Submit sends every stored scorecard under getUniqueDeviceId(). The toast appears right
			// after the call, and no result is checked here.
			enableHeaderRightButton(R.drawable.btn_signin, I18nUtil.getStr(this,R.string.txt_Submit),(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String deviceId = getUniqueDeviceId();
					DataLoader.sendScorecards(deviceId);
					Toast.makeText(SurveyListActivity.this, I18nUtil.getStr(SurveyListActivity.this,R.string.txt_SurveySubmitted),
							Toast.LENGTH_LONG).show();
				}
			}));		
		} 
		String title = I18nUtil.getStr(this,R.string.txt_Survey);
		if (thisIntent != null) {
			scorecard = (Scorecard) thisIntent.getSerializableExtra("com.solnovik.confpal.c.activity.scorecard");
			String infoTitle = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.title");
			if (StringUtil.isNotEmpty(infoTitle)) {
				// Example: an intent title "Day 1" gives the localized survey word followed by " -
				// Day 1".
				title = title + " - " + infoTitle;
			}
		}
		titleView.setText(title);

		AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onClickItem(position);
			}
		};
		listView = (ListView) this.findViewById(R.id.infoQnaListView);
		listView.setOnItemClickListener(l);
		adapter = new InfoQnaLVAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public  void onResume() {
		
		checkStatusResource();
		
		boolean needRefresh = false;
		if (list.size() == 0) {
			// Without a scorecard in the intent nothing is loaded and the list stays empty.
			if (scorecard != null) {
				int surveyId = scorecard.getSurveyId();
				list.addAll(DataLoader.loadSurveyIndicators(surveyId));
				needRefresh=true;
			}
		}
		if (scorecard!=null) {
			// When findScorecard returns a stored match it replaces the intent's copy; the id
			// check below then decides whether answers load, so a scorecard with id 0 shows no
			// tips.
			Scorecard card = DataLoader.findScorecard(scorecard);
			if (card!=null) {
				scorecard = card;
			}
			if (scorecard.getId()>0) {
				sas = DataLoader.loadScorecardAnswers(scorecard.getId());
				// The list is redrawn only when indicators were just added or answers exist.
				if (sas.size()>0) needRefresh=true;
			}
		}
		if (needRefresh) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	private void onClickItem(int position){
		Intent intent = new Intent();
		// Position indexes into list, so it must come from the adapter built over that same list.
		intent.putExtra("com.solnovik.confpal.c.activity.position", position);
		intent.putExtra("com.solnovik.confpal.c.activity.surveyIndicator",list.get(position));
		intent.putExtra("com.solnovik.confpal.c.activity.scorecard",scorecard);
		intent.setClass(SurveyListActivity.this, SurveyPageActivity.class);
		startActivity(intent);
	}

	static class ViewHolder {
        WebView info;
        TextView tips;
    }
	
	private class InfoQnaLVAdapter extends BaseAdapter {

		private Context context = null;

		public InfoQnaLVAdapter(Context context) {
			this.context = context;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			
			// A fresh row is inflated on every call instead of reusing the passed-in view, so no
			// tip or click state carries over between rows.
			view = LayoutInflater.from(context).inflate(R.layout.listview_wv_tv_item, null);
			
            ViewHolder holder = new ViewHolder();
            view.setTag(holder);

			holder.info = (WebView) view.findViewById(R.id.homeNameWV);
			holder.tips = (TextView) view.findViewById(R.id.homeNameTipTV);
			
            loadWebViewContent(holder.info, list.get(position).getBody());
            
            String tip="";
        	// Only the first answer whose indicator id matches is used: a positive score wins over
        	// the comment. For example, score 4 with comment "good" shows "4", score 0 with "good"
        	// shows "good", and neither leaves the tip hidden.
        	if (sas!=null && sas.size()>0) { // to display rating and comments
	        	for (ScorecardAnswer sa:sas) {
	        		if (sa.getIndicatorId()==list.get(position).getIndicatorId()) {
	        			if (sa.getScoreInt()>0) {
	        				tip += ""+sa.getScoreInt();
	        			} else if (StringUtil.isNotEmpty(sa.getComment())) {
	        				tip += ""+sa.getComment();
	        			}
	        			break;
	        		}
	        	}	        		
        	}
    		if (StringUtil.isEmpty(tip)) {
    			holder.tips.setVisibility(View.GONE);
    		} else {
    			holder.tips.setVisibility(View.VISIBLE);
    			holder.tips.setText(tip);
    		}
        	
            // Rows get their own click listener as well as the list's item listener; both lead to
            // onClickItem with the same position.
            view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SurveyListActivity.this.onClickItem(position);
				}
			});
			return view;
		}
	}
}
