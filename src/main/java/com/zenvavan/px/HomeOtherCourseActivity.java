/*
 * Shows another user's courses in a pull-to-refresh list, fetched from the server in pages of 50
 * for the user whose id and name the launcher passes as extras. The list's slide callback sends
 * state 2 to onRefresh and every other state to onMore. Each of these takes a time cursor from the
 * first or last row and calls reflash. reflash posts the request and, on success, failure or
 * error, sets oldPostion and calls onRefreshComplete, which hands the shared list to the adapter
 * and scrolls back to that position.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.SearchCourseAdapter;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 他人主页课程
public class HomeOtherCourseActivity extends BaseActivity {
		private PullToRefreshListView listView;
		/**
		 * Lets the anonymous listeners and request classes below refer to this activity without
		 * qualifying it.
		 */
		HomeOtherCourseActivity me = this;
		homeCourseAdatper attAdapt = null;
		SearchCourseAdapter seaCouAdapt = null;
		/**
		 * Shared row list; a successful load replaces it with the result of ListHelper.fillData,
		 * so the adapter has to be handed the new reference each time.
		 */
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		private boolean refresData = false;
		private String userId ="";
		private TextView title;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_course);
		// Replaces the empty default; this id is sent as uid on every load.
		userId =getIntent().getStringExtra("userId");
		
		init();
	}
	
	public static void showActivity(Activity context,String userId,String userName) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.setClass(context, HomeOtherCourseActivity.class);
		// The extras set here are read back in onCreate and init; the activity is started for a
		// result under RequestCode.HOME_STATISTACS.
		context.startActivityForResult(intent,RequestCode.HOME_STATISTACS);
	}
	
	public void init() {
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		title=(TextView)findViewById(R.id.title);
		// Title is the passed user name followed by "的课程" ("'s courses").
		title.setText(getIntent().getStringExtra("userName")+"的课程");
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		seaCouAdapt = new SearchCourseAdapter(me, listView,list);
		listView.setAdapter(seaCouAdapt);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int state) {
				// 2 = 下拉刷新, 其他 = 加载更多
				if (state == 2) {
					me.onRefresh(state);
				} else {
					me.onMore(state);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click positions count header views, so subtracting them gives the index into
				// list; with one header, tapping the first course reports 1, which becomes 0.
				position -= listView.getHeaderViewsCount();
				HomeOtherActivity.show(me,StringUtils.chagneToString(list.get(position).get("id")),view.getId());
			}
		});
		
		listView.onSlideUp();
	}
	
	/**
	 * Pages older rows by sending the string_time of the last row as the cursor; with no rows yet
	 * the time is sent as null.
	 */
	public void onMore(final int slide) {
		if (list.isEmpty()) {
			reflash(slide,null);
		} else {
			this.reflash(slide,StringUtils.chagneToString(list.get(list.size()-1).get("string_time")));
		}
	}
	
	/**
	 * Uses the first (newest) row's string_time, so a refresh asks for what comes before the
	 * current top of the list.
	 */
	public void onRefresh(final int slide) {// 下拉刷新
		
		if (list.isEmpty()) {
			reflash(slide,null);
		} else {
			this.reflash(slide,StringUtils.chagneToString(list.get(0).get("string_time")));
		}
	}
	
	/**
	 * Scroll position that onRefreshComplete restores after every load outcome.
	 */
	private int oldPostion=0;
	private void reflash(final int slide,final String time) {
		new AsyncFormAction(me) {
			public boolean start() {
				setUrl("http://www.course-host.example/pxs/microlecture/findCourseInfoByUserId.htm");
				// Page size is 50; direction carries the slide state, 2 for a pull-down, as text.
				addParam("results", "50");
				addParam("time",time);
				addParam("direction",slide+"");
				addParam("uid", userId);
				// When super.start() returns false, the current scroll position is kept and
				// onRefreshComplete still runs, so the list leaves its refreshing state; start
				// itself returns true either way.
				if (!super.start()) {
					oldPostion=listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			};
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String,Object>> datas = (ArrayList<HashMap<String,Object>>)result.get("data");
				// Refreshed rows go above the current ones, so the first visible position is
				// shifted by their count to keep the same row on screen: viewing row 3 with 5 new
				// rows gives 8.
				if(slide==2){
					oldPostion=listView.getFirstVisiblePosition()+datas.size();
				}else{
					int oldSize = me.list.size();
					int newSize = datas.size();
					// Load-more jumps to where the new rows begin: 20 old plus 10 new gives 20.
					// Past 50 it uses 50 minus the new count: 40 old plus 20 new gives 30.
					if(oldSize+newSize<=50){
						oldPostion=oldSize;
					}else{
						oldPostion=50-newSize;
					}
				}
				me.list=ListHelper.fillData(me.list, datas,"long_id",100,slide);
				me.onRefreshComplete(slide);
			}
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion=listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
			@Override
			protected void error(HashMap<String, Object> result) {
				// Same recovery as failure, but without calling the superclass handler.
				oldPostion=listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}
	/**
	 * The list reference is set again before notifying, because reflash may have replaced it; the
	 * selection is applied last, after the refresh indicator is cleared.
	 */
	private void onRefreshComplete(int state) {
		seaCouAdapt.setData(list);
		seaCouAdapt.notifyDataSetChanged();
		this.listView.onRefreshComplete();
		this.listView.setSelection(oldPostion);
	}
	/**
	 * Row adapter for attention_item rows: icon, name and a "取消关注" (unfollow) button. Its remark
	 * button deletes the attention and reloads; its mail button opens a chat with that user.
	 */
	private class homeCourseAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public homeCourseAdatper(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);
			// Each row is inflated anew; convertView is not reused.
			View view = mInflater.inflate(R.layout.attention_item, parent,
					false);
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			ZenvavanContext.loadIcon(me, listView, iv, PXUtils
					.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data
							.get("id")))), position);
			((TextView) view.findViewById(R.id.title)).setText(StringUtils
					.chagneToString(data.get("name")));
			((TextView) view.findViewById(R.id.textView)).setText("取消关注");
			view.findViewById(R.id.imageView).setVisibility(View.GONE);
			// The action area is made INVISIBLE, keeping its space, unless the page's userId is
			// the signed-in user's id.
			if(!userId.equals(PXUtils.getUid(me))){
				view.findViewById(R.id.layout).setVisibility(View.INVISIBLE);
			}
			 view.findViewById(R.id.remark).setOnClickListener(
					 new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 new AsyncFormAction(me) {
								 public boolean start() {
									 setUrl("http://www.course-host.example/pxs/base/base/deleteAttention.htm");
									 addParam("attenId", StringUtils.chagneToString(data.get("id")));
									 return super.start();
								 };
								 
								 public void handle(HashMap<String, Object> result) {
								 	MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
								 	// After a successful delete the list is emptied, so onMore(1)
								 	// reloads from the start with a null time cursor.
								 	if(StringUtils.chagneToString(result.get("success")).equals("true")){
								 	 refresData=true;
								     list.clear();
								 	 onMore(1); 
								 	}
								 }
							 }.start();
						 }
			 		});
			 view.findViewById(R.id.mail).setOnClickListener(
					 new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 ChatActivity.showByUid(me,R.id.listView,StringUtils.chagneToString(data.get("id")));
						 }
				});
			return view;
		}
	}
}
