/*
 * Shows a searchable, pull-to-refresh list of micro-lecture entries for the course whose id came
 * in the launching intent, and checks on a row tap whether the user has bought that course. The
 * slide listener sends direction 2 to onRefresh and every other direction to onMore. Both take a
 * time anchor from the newest or oldest row, or the current time when the list is empty, and pass
 * it to reflash, which posts a paged request. Each response is merged into the shared list field
 * through ListHelper.fillData with a limit of 30. onRefreshComplete then gives the list to the
 * adapter and restores the scroll position kept in oldPostion. The search button stores the typed
 * name, clears the list and loads again.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyOrderMicroActivity extends BaseActivity{

	/**
	 * Lets the anonymous listeners and request objects reach the activity, where `this` would mean
	 * the inner class.
	 */
	private MyOrderMicroActivity me=this;
	private OrderMicroAdapter order;
	private PullToRefreshListView mListView;
	private Intent intent;
	/**
	 * Shared with the adapter, but handle replaces it with a new reference, so onRefreshComplete
	 * hands it back through setData each time.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private EditText editText;
	/**
	 * Sent as the name parameter on every request; it stays empty until the search button copies
	 * the field text into it.
	 */
	private String name="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order_micro);
		init();
	}
	
	public static void showActivity(Activity context,Intent intent){
		intent.setClass(context, MyOrderMicroActivity.class);
		context.startActivity(intent);
	}

	public void init(){
		intent=getIntent();
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.button).setOnClickListener(clickListener);
		editText=(EditText)findViewById(R.id.keys);
		// Keeps the keyboard hidden when the screen opens, even though the search field is on it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mListView=(PullToRefreshListView)findViewById(R.id.listView);
		order=new OrderMicroAdapter(me, list);
		mListView.setAdapter(order);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// direction 2 is a pull-down refresh, anything else loads more
				if(direction==2){
					me.onRefresh(direction);
				}else{
					me.onMore(direction);
				}
			}
		});
		mListView.onSlideUp();
	}
	
	/**
	 * Anchors on the last row's bmchTime so the request continues from the end of the list; an
	 * empty list falls back to the current time formatted by PXUtils.df.
	 */
	public void onMore(int slide){
		if (list.isEmpty()) { 
			this.reflash(slide, PXUtils.df.format(new Date()));
		}else{
			this.reflash(slide,StringUtils.chagneToString(list.get(list.size()-1).get("bmchTime")));
		}
	}
	
	/**
	 * Same as onMore, but anchors on the first row's bmchTime.
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) { 
			this.reflash(slide, PXUtils.df.format(new Date()));
		}else{
			this.reflash(slide,StringUtils.chagneToString(list.get(0).get("bmchTime")));
		}
	}
	
	/**
	 * Asks for 30 rows around the anchor time in the given direction, filtered by courseId from
	 * the launching intent and by the search name.
	 */
	private void reflash(final int slide,final String time){
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.lecture-platform.example/pxs/mobile/weicourse/findListByCourseId.htm");
				addParam("results", "30");
				addParam("time", time);
				addParam("direction", slide + "");
				addParam("courseId", intent.getStringExtra("courseId"));
				addParam("name", name);
				// When super.start() returns false no response callback follows, so the refresh
				// header is closed here; start still reports true.
				if(!super.start()){
					oldPostion=mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas=(ArrayList<HashMap<String,Object>>) result.get("data");
				// Direction 2 keeps the current first visible row plus the row count before the
				// merge, e.g. first visible 3 with 20 rows gives 23. Otherwise both sizes are read
				// from the same list, so with 20 rows the sum is 40, above 30, and the position
				// becomes 10.
				if(slide==2){
					oldPostion=mListView.getFirstVisiblePosition()+list.size();
				}else{
					int oldSize=me.list.size();
					int newSize=list.size();
					if(oldSize+newSize<=30){
						oldPostion=oldSize;
					}else{
						oldPostion=30-newSize;
					}
				}
				// Merged using "id" as the key, with the limit 30 and the slide direction; the
				// result replaces me.list.
				me.list = ListHelper.fillData(me.list,datas, "id", 30, slide);
				me.onRefreshComplete(slide);
			}
			
			protected void failure(HashMap<String,Object> result) {
				super.failure(result);
				// Lets the base class handle the failure first, then closes the refresh with the
				// current row kept.
				oldPostion=mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			};
			
			@Override
			protected void error(HashMap<String, Object> result) {
				// Unlike failure, this does not call the base class before closing the refresh.
				oldPostion=mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.button:
				name=StringUtils.chagneToString(editText.getText());
				// Clearing first makes onMore take the empty branch, so the search starts from the
				// current time.
				me.list.clear();
				me.onMore(1);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Row index restored by setSelection; start, handle, failure and error each set it before
	 * calling onRefreshComplete.
	 */
	private int oldPostion=0;

	/**
	 * Data is set before notifyDataSetChanged so the list redraws the new rows, and the selection
	 * is applied last so it lands on the updated content.
	 */
	private void onRefreshComplete(int state) {
		order.setData(list);
		order.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
	
	class OrderMicroAdapter extends BaseAdapter{

		private List<HashMap<String, Object>> mData;  
	    private LayoutInflater mInflater;
	    
		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public OrderMicroAdapter(Activity me,List<HashMap<String, Object>> mData) {
			this.mData = mData;
			this.mInflater = me.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null list shows zero rows instead of throwing.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The ViewCache stored as the tag saves repeated findViewById calls when a row view is
			// recycled.
			ViewCache cache;
			if(convertView==null){
				cache=new ViewCache();
				convertView=mInflater.inflate(R.layout.my_order_micro_item, parent,false);
				cache.icon=(ImageView)convertView.findViewById(R.id.icon);
				cache.title=(TextView)convertView.findViewById(R.id.title);
				cache.teacher=(TextView)convertView.findViewById(R.id.teacher);
				cache.lable=(TextView)convertView.findViewById(R.id.lable);
				cache.content=(TextView)convertView.findViewById(R.id.content);
				convertView.setTag(cache);
			}else{
				cache=(ViewCache)convertView.getTag();
			}
			final HashMap<String, Object> data=mData.get(position);
			ZenvavanContext.loadIcon(me, mListView, cache.icon, (String)data.get("bmchCover"), position);
			cache.title.setText((String)data.get("bmchTitle"));
			cache.teacher.setText((String)data.get("nickname"));
			cache.lable.setText((String)data.get("bmchLable"));
			cache.content.setText("简介："+(String)data.get("bmchDescribe"));
			// A new listener is attached on each bind so that it captures this row's data map.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the purchase of the intent's course for the user id from
					// PXUtils.getUid.
					new AsyncFormAction(me, R.id.cancel) {
						@Override
						public boolean start() {
							setUrl("http://www.lecture-platform.example/pxs/microlecture/isBuyCourse.htm");
							addParam("bcinId", intent.getStringExtra("courseId"));
							addParam("buinId", PXUtils.getUid(me));
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							// Nothing happens unless success is "true" and payStatus is "0" or
							// "1"; "0" opens the buy screen for the course, and "1" opens the
							// content screen for this row's bmchId.
							if(StringUtils.chagneToString(result.get("success")).equals("true")){
								// payStatus 0: not yet bought, 1: bought
								if(StringUtils.chagneToString(result.get("payStatus")).equals("0")){
									Intent in=new Intent();
									in.putExtra("courseId", intent.getStringExtra("courseId"));
									BuyCourseContentActivity.showActivity(me, in);
								}else if(StringUtils.chagneToString(result.get("payStatus")).equals("1")){
									CourseContentActivity.showActivity(me, StringUtils.chagneToString(data.get("bmchId")),R.id.textView);
								}
							}
						}
					}.start();
				}
			});
			return convertView;
		}
		
		class ViewCache{
			private ImageView icon;
			private TextView title;
			private TextView lable;
			private TextView teacher;
			private TextView content;
		}
	}
}
