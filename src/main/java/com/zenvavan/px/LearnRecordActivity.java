/*
 * Shows the learning records as a pull-to-refresh list that loads pages from the server, and lets
 * the user open or delete records. A slide in direction 2 loads records newer than the first row's
 * learnTime; any other direction loads records older than the last row's. Long-pressing a row
 * opens a pop menu that deletes that record or all records; after a successful delete the list is
 * cleared and reloaded. The shared fields list and oldPostion are set by each load callback and
 * then read by onRefreshComplete to redraw the list and restore the scroll position.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.ConfirmDialog;
import com.zenvavan.px.ui.LearnRecordAdatper;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学习记录页面
 * 
 */
public class LearnRecordActivity extends BaseActivity implements
		View.OnClickListener {
	LearnRecordActivity me = this;
	private PullToRefreshListView listView;
	LearnRecordAdatper adapter = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private boolean refresData = false;

	private PopMenuView<Object> longClickPopMenu = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.learn_record);
		init();
		initLongClick();
		
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, LearnRecordActivity.class);
		context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
	}

	/**
	 * Scroll position that onRefreshComplete restores; every path through reflash sets it before
	 * completion is called.
	 */
	private int oldPostion = 0;

	public void init() {
		// 标题
		findViewById(R.id.cancel).setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.listView);

		adapter = new LearnRecordAdatper(me, list, listView);

		listView.setAdapter(adapter);

		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			public void onSlide(int direction) {
				// Direction 2 asks for newer records; any other value is treated as loading more,
				// older ones.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Rows are offset by the list's header views, so subtracting their count turns the
				// adapter position into an index into list.
				int p = arg2 - listView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem(1,
						"删除学习记录",
						R.drawable.mainmenu_del));
				longClickMenus.add(new MenuItem(2,
						"删除全部学习记录",
						R.drawable.mainmenu_del));

				longClickPopMenu.setData(longClickMenus);
				// The row index and map are stored on the menu so the selection listener can read
				// the chosen row's id later.
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(arg1);
				return true;
			}
			
		});
		
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int p = arg2 - listView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
				CourseContentActivity.showActivity(me,StringUtils.chagneToString(data.get("microId")), R.id.listView);
				
			}
			
		});

		// This same call is used after a successful delete, once the list has been cleared.
		listView.onSlideUp();
	}
	
	private void initLongClick() {
		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {
			public void onItemSelected(View v, int p, MenuItem<Object> result) {
				HashMap<String, Object> item = longClickPopMenu.getMap();
				switch (result.getId()) {
				case 1:
					// Type 0 with the row's id deletes one record; type 1 with a null id deletes
					// all of them.
					deleteRescord(0,StringUtils.chagneToString(item.get("id")));
					break;
				case 2:
					ConfirmDialog cd = new ConfirmDialog(me,
							"您确定要删除全部收藏吗？");
					cd.setOnOkClickListener(new ConfirmDialog.OnOkClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							deleteRescord(1,null);
						}

					});
					cd.showConfirm();
					break;
				}
			}
		});
	}
	
	public void deleteRescord(final int type,final String id){
		new AsyncFormAction(me){

			@Override
			public boolean start() {
				setUrl("http://www.app-server.example/pxs/microlecture/delLearnt.htm");
				addParam("type", type + "");
				addParam("id", id);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
				boolean success = (Boolean) result.get("success");
				if(success){
					// Clearing first makes the next load send a null time, so the list is rebuilt
					// from scratch.
					list.clear();
					listView.onSlideUp();
				}
			}
			
		}.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		}
	}
	/**
	 * Uses the last row's learnTime as the cursor for older records; an empty list sends a null
	 * time.
	 */
	public void onMore(int slide){
		if(list.isEmpty())
			reflash(slide,null);
		else
			reflash(slide,StringUtils.chagneToString(list.get(list.size()-1).get("learnTime")));
	}

	/**
	 * Uses the first row's learnTime as the cursor for newer records; an empty list sends a null
	 * time.
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty())
			reflash(slide, null);
		else
			reflash(slide, StringUtils.chagneToString(list.get(0).get(
					"learnTime")));
	}

	/**
	 * 加载数据
	 */
	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {

			@Override
			public boolean start() {
				setUrl("http://www.app-server.example/pxs/microlecture/findLearntList.htm");
				// Page size is 10 records per request.
				addParam("results", "10");
				addParam("time", time);
				// Sends the second comma-separated field of the stored schoolId, so the stored
				// value must contain a comma.
				addParam("sid", PhoneDAO.getParamValue(
						me, "schoolId").split(",")[1]);
				addParam("direction", slide + "");
				// When super.start returns false, no response callback will end the refresh, so
				// completion is run here with the current position kept; true is returned either
				// way.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}

				return true;
			}

			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// New rows go on top, so the old first visible row moves down by the page size:
				// first visible 3 with 10 new rows gives 13.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// Load-more positions at the first new row while the total stays within the 30
					// also passed to fillData; otherwise 30 - newSize, e.g. 25 old and 10 new
					// gives 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Merges the page into the current rows keyed by "id", with the 30 limit and the
				// slide direction; the returned list replaces the field.
				me.list = ListHelper.fillData(
						me.list, datas, "id",
						30, slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// On failure or error the scroll position is kept and the refresh is still ended.
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();

	}

	/**
	 * Pushes the current list to the adapter, ends the pull animation and jumps to oldPostion, so
	 * callers must set oldPostion first.
	 */
	private void onRefreshComplete(int state) {
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}
}
