/*
 * Shows a pullable list of answer records fetched page by page from a server and keeps at most 30
 * rows. A slide on the list calls onRefresh or onMore, and these pass the slide direction and a
 * courseTime cursor to reflash. reflash posts a form request. Each outcome (handle, failure,
 * error, or a request that fails to start) sets oldPostion and then calls onRefreshComplete.
 * onRefreshComplete gives the adapter the current list, redraws it and scrolls back to oldPostion.
 * The list field, oldPostion and the adapter are shared by these paths, so oldPostion must be set
 * before onRefreshComplete runs.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class AnswerRecordActivity  extends BaseActivity implements View.OnClickListener{

	private PullToRefreshListView listView;//显示
	/**
	 * Used in the anonymous listeners and the request object, where plain this would refer to the
	 * inner instance.
	 */
	AnswerRecordActivity me = this;
	AnswerRecordAdatper adapter = null;
	/**
	 * The rows shown. handle replaces this reference with the result of ListHelper.fillData, so
	 * the adapter must be given the new list through setData.
	 */
	ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	private PopMenuView<Object> longClickPopMenu = null;//功能窗体
	/**
	 * The row to select after each load. It is set by reflash's callbacks and read by
	 * onRefreshComplete.
	 */
	private int oldPostion = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_record);
		init();
	}

	public static void showActivity(Activity context){
		Intent intent = new Intent();
		intent.setClass(context, AnswerRecordActivity.class);
		// The caller receives the result under RequestCode.HOME_STATISTACS in onActivityResult.
		context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
	}
	
	public void init(){
		findViewById(R.id.cancel).setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new AnswerRecordAdatper(list);
		listView.setAdapter(adapter);
		longClickPopMenu = new PopMenuView<Object>(me);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			
			@Override
			public void onSlide(int direction) {
				// Direction 2 is handled as a refresh. Every other value loads more rows.
				if(direction==2){
					me.onRefresh(direction);
				}else{
					me.onMore(direction);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Raw positions include header rows, so subtracting the header count indexes list.
				// For example, with one header, position 3 becomes row 2.
				position = position - listView.getHeaderViewsCount();
				HashMap<String, Object> data=list.get(position);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1,"删除收藏",R.drawable.mainmenu_del));
				longClickMenus.add(new MenuItem<Object>(2,"删除全部收藏",R.drawable.mainmenu_del));
				longClickPopMenu.setData(longClickMenus);
				longClickPopMenu.setIndex(position);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(view);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		listView.onSlideUp();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel:
			me.finish();
			break;
		}
		
	}
	public void onMore(int slide){//加载更多
		if(list.isEmpty()){
			reflash(slide,null);
		}else{
			// Uses the courseTime of the last row as the cursor for older rows. With an empty list
			// the cursor is null.
			reflash(slide,StringUtils.chagneToString(list.get(list.size() - 1).get("courseTime")));
		}
	}
	public void onRefresh(int slide){//刷新
		if(list.isEmpty()){
			reflash(slide,null);
		}else{
			// Uses the courseTime of the first row as the cursor for newer rows.
			reflash(slide,StringUtils.chagneToString(list.get(0).get("courseTime")));
		}
	}

	private void reflash(final int slide , final String time){
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.training-portal.example/pxs/mobile/exercis/myAnwserList.htm");
				addParam("results", "10");
				addParam("time", time);
				// The server id is the second comma-separated part of the stored schoolId value. A
				// value without a comma throws here.
				addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
				addParam("direction", slide + "");
				boolean b = super.start();
				// If the request does not start, the list stays where it is and the pull state
				// still ends. start reports true in both cases.
				if (!b) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				// After a refresh, the new rows sit above the old ones. Adding their count keeps
				// the same row in view: first visible 3 plus 10 new gives 13.
				if(slide==2){
					oldPostion = listView.getFirstVisiblePosition()+datas.size();
				}else{
					int oldSize = me.list.size();
					int newSize = datas.size();
					// When loading more, the view jumps to the first appended row. If the 30-row
					// cap trims the list, the offset shrinks to match: old 25 plus new 10 is 35,
					// so the selection is 30-10=20. Old 12 plus new 8 gives 12.
					if(oldSize+newSize<=30){
						oldPostion = oldSize;
					}else{
						oldPostion = 30-newSize;
					}
				}
				me.list = ListHelper.fillData(me.list,datas,"id",30,slide); // 最多30个数据
				me.onRefreshComplete(slide);
			}
			
			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
			// Like failure, this keeps the scroll position. It does not call the superclass
			// handler.
			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			};
		}.start();
	}
	
	/**
	 * The state argument is not read. Selection happens after notifyDataSetChanged so that it
	 * applies to the new rows.
	 */
	private void onRefreshComplete(int state) {
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}
	
	public class AnswerRecordAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String,Object>> mData;

		public AnswerRecordAdatper(List<HashMap<String,Object>> mData) {
			this.mData = mData;
			mInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Needed because handle swaps in a new list instance rather than filling the old one.
		 */
		public void setData(List<HashMap<String,Object>> mData) {
			this.mData = mData;
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String,Object> data = mData.get(position);
			ViewCache cache;
			// The holder is reused only when the recycled view carries a tag. Otherwise the row is
			// inflated and its views are looked up again.
			if (convertView != null && convertView.getTag() != null) {
				cache = (ViewCache) convertView.getTag();
			} else {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.answer_record_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
				cache.correct = (TextView) convertView.findViewById(R.id.correct);
				cache.complete = (TextView) convertView.findViewById(R.id.complete);
				cache.complete1 = (TextView) convertView.findViewById(R.id.complete1);
			}
			ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("courseCover")), position);
			cache.title.setText((String)data.get("courseTitle"));
			cache.teacher.setText((String)data.get("courseTeacher"));
			// Rates appear only for type "1". Other types hide all three rate views, because
			// recycled rows may have shown them.
			if(StringUtils.chagneToString(data.get("type")).equals("1")){
				cache.correct.setVisibility(View.VISIBLE);
				cache.complete.setVisibility(View.VISIBLE);
				cache.correct.setText("正确率:"+data.get("correct")+"%");
				// A complete value of exactly 100 is shown in complete1 instead of complete. The
				// value must parse as a float or this line throws.
				if(Float.parseFloat(data.get("complete").toString())==100){
					cache.complete1.setText("完成率:"+data.get("complete")+"%");
					cache.complete.setVisibility(View.GONE);
					cache.complete1.setVisibility(View.VISIBLE);
				}else{
					cache.complete.setText("完成率:"+data.get("complete")+"%");
					cache.complete1.setVisibility(View.GONE);
					cache.complete.setVisibility(View.VISIBLE);
				}
			}else{
				cache.correct.setVisibility(View.GONE);
				cache.complete.setVisibility(View.GONE);
				cache.complete1.setVisibility(View.GONE);
			}
			// Each bind sets a new listener, so a recycled row opens the detail for its current
			// courseId.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnswerRecordDetailedActivity.showActivity(me, StringUtils.chagneToString(data.get("courseId")));
				}
			});
			return convertView;
		}
	}
	/**
	 * Holds a row's view references so they are not looked up again on each bind.
	 */
	static class ViewCache {

		private ImageView icon; // 图标
		private TextView title; // 课程标题
		private TextView teacher; // 老师
		private TextView correct;
		private TextView complete;
		private TextView complete1;
		
	}
	
	
}
