/*
 * Shows a pull-to-refresh list of notices loaded from a remote service in requests of 10 rows.
 * Sliding the list calls onRefresh or onMore, which take a timestamp from the first or last row
 * and pass it to reflash. reflash posts the request, merges the reply into datas through
 * ListHelper.fillData with a limit of 30, and sets oldPostion, after which onRefreshComplete
 * rebinds the adapter and scrolls to that position. Long-pressing a row opens a one-item menu
 * whose delete action posts the row's infoId and, on success, clears the list and reloads it.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.NoticeAdapter;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NoticeActivity extends BaseActivity {

	NoticeActivity me = this;
	private PullToRefreshListView mListView;
	NoticeAdapter adapter = null;
	/**
	 * Scroll position applied by onRefreshComplete; every path through reflash sets it before
	 * onRefreshComplete runs.
	 */
	private int oldPostion;
	ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	
	private PopMenuView<Object> longClickPopMenu=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice);
		init();
		initLongClick();
		////////存储时间////////////
		HashMap<String, Long> oldNotifyEntity=SysNotifyDao.getNotify(me, "1");
		HashMap<String, Long> newNotifyEntity=SysNotifyDao.getNotify(me, "2");
		// Only when record "1" exists, its sysMsgTime is replaced with the one from record "2" and
		// saved back under "1".
		if(oldNotifyEntity!=null){
			oldNotifyEntity.put("sysMsgTime", newNotifyEntity.get("sysMsgTime"));
			SysNotifyDao.insertNotify(me, oldNotifyEntity, "1");
		}
	}

	/**
	 * 显示一个Activity
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, NoticeActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);

		adapter = new NoticeAdapter(me, mListView, datas);
		mListView.setAdapter(adapter);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// 2: 刷新最新数据, 其他: 加载更多
				if (direction == 2)
					me.onRefresh(direction);
				else
					me.onMore(direction);
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// The position counts header views, so the header count is subtracted to get the
				// index into datas.
				int p = position - mListView.getHeaderViewsCount();
				HashMap<String, Object> data  = datas.get(p);

				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "删除", R.drawable.mainmenu_del));
				
				// The row index and row map are stored on the popup so that the selection listener
				// can read the row back through getMap.
				longClickPopMenu.setData(longClickMenus);
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(view);
				
				return true;
			}
			
		});
		
		mListView.onSlideUp();
	}
	@SuppressWarnings("unchecked")
	private void initLongClick(){
		longClickPopMenu = new PopMenuView<Object>(me);

		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {

			@Override
			public void onItemSelected(View v, int p,
					final MenuItem<Object> result) {
				// This is the row map stored by the long-click handler.
				final HashMap<String, Object> item=(HashMap<String, Object>) longClickPopMenu.getMap();

				switch (result.getId()) {
				case 1:
					new AsyncFormAction(me) {
						@Override
						public boolean start() {
							setUrl("http://www.lecture-service.example/pxs/base/UserInformController/deleteInform.htm");
							addParam("infoId", StringUtils.chagneToString(item.get("infoId")));

							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							if(StringUtils.chagneToString(result.get("success")).equals("true")){
								// After a delete the list is emptied, so onMore(1) finds no rows
								// and asks for notices up to the current time.
								datas.clear();
								adapter.notifyDataSetChanged();
								me.onMore(1);
							}
						}
					}.start();
					break;
				}
			}

		});
	}
	
	public void onMore(int slide) {
		Date time = null;
		// The anchor time is the last row's createtime, which must be a Long in milliseconds, or
		// the current time when the list is empty.
		if(datas.isEmpty()){
			time = new Date();
			reflash(slide,PXUtils.df.format(time));
		}
		else{
			time=new Date(((Long)datas.get(datas.size() - 1).get("createtime")).longValue());
			reflash(slide,PXUtils.df.format(time));
		}
	}

	public void onRefresh(int slide) {
		Date time = null;
		// Same as onMore, except the anchor is the first row's createtime.
		if(datas.isEmpty()){
			time = new Date();
			reflash(slide,PXUtils.df.format(time));
		}
		else{
			time=new Date(((Long)datas.get(0).get("createtime")).longValue());
			reflash(slide,PXUtils.df.format(time));
		}
	}

	private void reflash(final int slide,final String time) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.lecture-service.example/pxs/base/UserInformController/getInform.htm");
				addParam("direction", slide+"");
				addParam("time", time);
				addParam("results", "10");

				// When super.start() returns false the list is still completed at its current
				// position. This override always returns true.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// This local list hides the field, so the field is reached through me.datas.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				if(slide==2)
					oldPostion=mListView.getFirstVisiblePosition()+datas.size();
				else{
					int oldSize=me.datas.size();
					int newSize=datas.size();
					if(oldSize+newSize<=30){
						oldPostion=oldSize;
					}
					else{
						oldPostion=30-newSize;
					}
				}
				// The merged list replaces the field's reference, and rows are matched on
				// "topicId".
				me.datas=ListHelper.fillData(me.datas, datas, "topicId", 30, slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				// Unlike failure, this does not call the superclass handler, but it still
				// completes the list.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * 加载数据完成后处理相应方法
	 */
	private void onRefreshComplete(int state) {
		// The adapter is given the list again because reflash may have replaced the datas
		// reference.
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	/**
	 * 顶级View的点击监听
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				// Opens MainActivity with the argument 3 and closes this screen.
				MainActivity.show(me, 3);
				me.finish();
				break;
			default:
				break;
			}
		};
	};
}
