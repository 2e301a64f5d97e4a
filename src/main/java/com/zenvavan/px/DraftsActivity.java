/*
 * Shows a drafts screen whose rows are five hard-coded maps, each with a "content" and a "time"
 * string. onCreate hides the title bar, sets the layout and calls init. init makes the cancel
 * button close the screen, fills draList, binds it through the inner draftsAdapter and attaches
 * the item click and long-click listeners. For each position, the adapter inflates a drafts_item
 * row and fills its two text views from that map's "content" and "time" values.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraftsActivity extends BaseActivity{
	DraftsActivity me = this;
	draftsAdapter draAdapt = null;
	ArrayList<HashMap<String,Object>> draList = new ArrayList<HashMap<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, since window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drafts);
		init();
	}
	
	/**
	 * Starts this screen with an explicit Intent from the given activity.
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();	
		intent.setClass(context, DraftsActivity.class);
		context.startActivity(intent);
	}
	
	public void init(){
		// Finishing the activity closes the drafts screen and returns to whatever screen is
		// beneath it on the back stack.
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// getView reads only the "content" and "time" keys, so any other key added to these maps
		// is not shown.
		HashMap<String,Object> map1 = new HashMap<String, Object>();
		map1.put("content", "阿斯达在小擦大擦拭大王大深成指的洼地");
		map1.put("time", "1985-5-6 21:00:00");
		draList.add(map1);	
		
		HashMap<String,Object> map2 = new HashMap<String, Object>();
		map2.put("content", "测试程序后天然呆");
		map2.put("time", "1985-5-6 21:00:00");
		draList.add(map2);	
		
		HashMap<String,Object> map3 = new HashMap<String, Object>();
		map3.put("content", "自行车待发送热管的分公司东方闪电");
		map3.put("time", "1985-5-6 21:00:00");
		draList.add(map3);	
		
		HashMap<String,Object> map4 = new HashMap<String, Object>();
		map4.put("content", "师大附小成放松点分析称v型让世人");
		map4.put("time", "1985-5-6 21:00:00");
		draList.add(map4);
		
		HashMap<String,Object> map5 = new HashMap<String, Object>();
		map5.put("content", "阿斯达在小擦大擦指的洼地");
		map5.put("time", "1985-5-6 21:00:00");
		draList.add(map5);
		
		ListView listView = (ListView) findViewById(R.id.listView);
		draAdapt = new draftsAdapter(draList);
		listView.setAdapter(draAdapt);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			
			// Returning false tells the list that the long press was not handled here.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			        int position, long id) {
				return false;
			}
		});
	}
	/**
	 * 草稿的适配器
	 */
	private class draftsAdapter extends BaseAdapter {
		
		/**
		 * mData may be null; getCount treats that as an empty list.
		 */
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;
		public draftsAdapter(List<HashMap<String, Object>> mData) {
			super();
			this.mData = mData;
			// getLayoutInflater belongs to the enclosing activity, which this non-static inner
			// class can reach.
			this.mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// With the five drafts built in init, this returns 5, so getView is asked for
			// positions 0 to 4.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			
			HashMap<String, Object> data = mData.get(position);
			
			
			// Passing parent with attachToRoot false gives the row layout parameters suited to the
			// list without adding it to the list, since the ListView attaches the returned view
			// itself.
			view = mInflater.inflate(R.layout.drafts_item, parent, false);
			TextView content = (TextView) view.findViewById(R.id.content);
			// Map values are typed Object, so each one goes through StringUtils.chagneToString
			// before it is set as text.
			content.setText(StringUtils.chagneToString(data.get("content")));
			TextView time =(TextView) view.findViewById(R.id.time);
			time.setText(StringUtils.chagneToString(data.get("time")));
			
			return view;
		}
		
	}
	
	
}
