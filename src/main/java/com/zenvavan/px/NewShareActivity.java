/*
 * Shows a pull-to-refresh list of shared topics fetched from a remote service, and opens a topic's
 * URL when its row is tapped. init wires the list, adapter and listeners. Each slide then calls
 * onRefresh or onMore, which take a time boundary from the current items and pass it to reflash.
 * reflash posts the request, merges the returned rows into datas through ListHelper.fillData, and
 * sets oldPostion. onRefreshComplete then pushes the data to the adapter and restores the scroll
 * position.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.OtherHomeAdapter;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NewShareActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	NewShareActivity me=this;
	OtherHomeAdapter adapter=null;
	private ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String,Object>>();
	/**
	 * List index that onRefreshComplete selects after each load, so the view keeps the reader's
	 * place.
	 */
	private int oldPostion=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_share);
		
		init();
	}
	
	/**
	 * 显示一个Activity
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, NewShareActivity.class);
		context.startActivity(intent);
	}
	
	public void init(){
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Click positions count header rows, so those are removed first; with one header,
				// a tap at position 1 reads datas index 0.
				int p = position - mListView.getHeaderViewsCount();
				HashMap<String, Object> item=datas.get(p);
				String url=(String) item.get("url");
				PXUtils.paserUrl(me, url, R.id.title);
			}

		});
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// 2: 刷新最新数据, 其他: 加载更多
				if(direction==2)
					me.onRefresh(direction);
				else
					me.onMore(direction);
			}
		});
		
		adapter=new OtherHomeAdapter(me.getApplicationContext(), datas);
		adapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				switch(index){
				case 0:
					HomeOtherActivity.show(me, (String) obj[0], R.id.icon);
					break;
				case 1:
					HomeOtherActivity.show(me, (String) obj[0], R.id.icon);
					break;
				}
				
			}
		});
		adapter.setOnLoadImgListener(new OnLoadImgListener() {
			@Override
			public void onLoadImg(ImageView view, String url, int position,
					Object... params) {
				ZenvavanContext.loadIcon(me,mListView,view, url, position);
			}
		});
		mListView.setAdapter(adapter);
		// Called last, so the adapter and all listeners are attached before any slide begins.
		mListView.onSlideUp();
	}
	
	/**
	 * Loads older rows. The boundary is the createtime of the last item, read as a Long
	 * millisecond value, or the current time when the list is empty; it is formatted with
	 * PXUtils.df.
	 */
	public void onMore(int slide) {
		Date time = null;
		if(datas.isEmpty()){
			time = new Date();
		}
		else{
			time=new Date(((Long)datas.get(datas.size() - 1).get("createtime")).longValue());
		}
		reflash(slide,PXUtils.df.format(time));
	}

	/**
	 * Loads newer rows, using the first item's createtime as the boundary and falling back to the
	 * current time on an empty list.
	 */
	public void onRefresh(int slide) {
		Date time = null;
		if(datas.isEmpty()){
			time = new Date();
		}
		else{
			time=new Date(((Long)datas.get(0).get("createtime")).longValue());
		}
		reflash(slide,PXUtils.df.format(time));
	}
	private void reflash(final int slide,final String time) {
		new AsyncFormAction(me) {		
			@Override
			public boolean start() {
				setUrl("http://www.lecture-service.example/pxs/topic/TopicController/getShareTopicListByAndroid.htm");
				addParam("direction", slide+"");
				addParam("time", time);
				addParam("results", "30");
				
				// When the request does not start, the current scroll position is kept and the
				// pull indicator is still closed, so the list does not stay in its loading state.
				if (!super.start()) {
					oldPostion=mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// This local list shadows the field, so the field is reached through me.datas
				// below.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// A refresh adds rows above the view, so the position moves down by their count:
				// first visible 3 with 10 new rows gives 13.
				if(slide==2)
					oldPostion=mListView.getFirstVisiblePosition()+datas.size();
				else{
					int oldSize=me.datas.size();
					int newSize=datas.size();
					// For older rows the view goes to the first new row. That is index oldSize
					// while the total fits in 30, and 30 minus the new count past that: 20 old
					// plus 5 new gives 20, while 28 old plus 5 new gives 25.
					if(oldSize+newSize<=30){
						oldPostion=oldSize;
					}
					else{
						oldPostion=30-newSize;
					}
				}
				// Merge keyed on topicId, with a cap of 30 and the slide direction.
				me.datas=ListHelper.fillData(me.datas, datas, "topicId", 30, slide);
				me.onRefreshComplete(slide);				
			}
			
			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion=mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
			@Override
			protected void error(HashMap<String, Object> result) {
				// Like failure, this keeps the current scroll position and closes the indicator,
				// but it does not call the superclass handler.
				oldPostion=mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

		}.start();
	}

	/**
	 * 加载数据完成后处理相应方法
	 * @param state
	 */
	private void onRefreshComplete(int state){
		// The adapter gets the merged list before it is notified, and the selection is set after
		// the indicator closes, so it lands on the updated rows.
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			default:
				break;
			}
		};
	};
}
