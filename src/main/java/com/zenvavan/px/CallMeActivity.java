/*
 * Shows a pull-to-refresh list of the user's topic mentions, loaded from the server in pages
 * anchored on an item's createtime. A slide in direction 2 anchors on the first item; any other
 * direction anchors on the last item, or on the current time when the list is empty. Each response
 * is merged into datas by ListHelper.fillData, keyed on topicId with a cap of 30.
 * onRefreshComplete then hands the list to the adapter and scrolls to the position saved in
 * oldPostion. A long press opens a menu whose delete action calls the server, then clears and
 * reloads the list.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.OtherHomeAdapter;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallMeActivity extends BaseActivity {

	CallMeActivity me = this;

	private PullToRefreshListView mListView;

	private OtherHomeAdapter adapter = null;

	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String,Object>>();

	private PopMenuView<Object> longClickPopMenu = null;

	public static void showActivity(Activity context) {
		Intent intent = new Intent(context, CallMeActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_me);
		init();
		initLongClick();


		// Copies the hTime stored under notify key "2" into the record under key "1" and saves it
		// back.
		HashMap<String, Long> oldNotifyEntity = SysNotifyDao.getNotify(me, "1");
		HashMap<String, Long> newNotifyEntity = SysNotifyDao.getNotify(me, "2");
		if (oldNotifyEntity != null) {
			oldNotifyEntity.put("hTime", newNotifyEntity.get("hTime"));
			SysNotifyDao.insertNotify(me, oldNotifyEntity, "1");
		}
		
	}

	public void init() {
		this.findViewById(R.id.cancel).setOnClickListener(onClickListener);
		((TextView) this.findViewById(R.id.title)).setText("@我的");

		// 下拉刷新listView
		mListView = (PullToRefreshListView) findViewById(R.id.listView);

		adapter = new OtherHomeAdapter(me.getApplicationContext(), datas);
		adapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {

			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				switch (index) {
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
			public void onLoadImg(ImageView view, String uri, int position, Object... params) {
				ZenvavanContext.loadIcon(me, mListView, view, uri, position);
			}
		});

		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions from the pull-to-refresh list count its header views, so they are
				// shifted to index into datas.
				int index  = position - mListView.getHeaderViewsCount();
				String url = String.valueOf(datas.get(index).get("url"));
				PXUtils.paserUrl(me, url, R.id.listview);
			}
		});

		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int direction) {

				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});

		// Called after the slide listener is set, so any slide it fires already reaches onRefresh
		// or onMore.
		mListView.onSlideUp();
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int index  = position - mListView.getHeaderViewsCount();
				
				final HashMap<String, Object> data = datas.get(index);

				final ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "删除", R.drawable.mainmenu_del));  // 删除

				// The popup holds the row's index and map so that the menu listener in
				// initLongClick can read the row back through getMap.
				longClickPopMenu.setData(longClickMenus);
				longClickPopMenu.setIndex(index);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(view);
				return true;
			}
		});
	}

	private void initLongClick() {

		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {

			@Override
			public void onItemSelected(View v, int index, MenuItem<Object> result) {
				final HashMap<String, Object> item = longClickPopMenu.getMap();
				switch (result.getId()) {
				case 1:// 删除

					new AsyncFormAction(me) {

						@Override
						public boolean start() {
							setUrl("http://www.training-app.example/pxs/base/UserInformController/deleteTopicWarn.htm");
							addParam("topicId", StringUtils.chagneToString(item.get("topicId")));
							return super.start();
						}

						public void handle(HashMap<String, Object> result) {
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							if (StringUtils.chagneToString(result.get("success")).equals("true")) {
								// With datas empty, onMore(1) anchors on the current time and
								// reloads the list from the start.
								datas.clear();
								adapter.notifyDataSetChanged();
								onMore(1);
							}
						}
					}.start();
					break;
				}
			}
		});
	}

	public void onMore(int slide) {
		Date time;

		if (datas.isEmpty()) {

			time = new Date();
		} else {
			// The createtime value must be a Long, or this cast fails.
			time = new Date(((Long) datas.get(datas.size() - 1).get("createtime")).longValue());
		}

		reflash(slide, PXUtils.df.format(time));
	}

	public void onRefresh(int slide) {
		Date time;

		if (datas.isEmpty()) {
			time = new Date();
		} else {
			time = new Date(((Long) datas.get(0).get("createtime")).longValue());
		}
		reflash(slide, PXUtils.df.format(time));
	}

	private void reflash(final int slide, final String time) {

		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.training-app.example/pxs/base/UserInformController/getTopicWarn.htm");
				addParam("direction", slide + "");
				addParam("time", time);
				addParam("results", "10");
				boolean result = super.start();

				// When the request does not start, the refresh is completed at once with the
				// current scroll position, so the pull indicator does not stay open; start reports
				// true in both cases.
				if (result == false) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {

				// This local list shadows the field; me.datas is the field.
				ArrayList<HashMap<String, Object>> datas = ((ArrayList<HashMap<String, Object>>) result.get("data"));

				// For direction 2 the saved position moves by the number of rows received: first
				// visible row 3 with 10 new rows gives 13.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition() + datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// Otherwise the position points at the first new row, clamped to the cap of
					// 30: old 25 plus new 10 is 35, so the position is 30 - 10 = 20.
					if ((oldSize + newSize) <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}

				// fillData returns the list that replaces the field, so the adapter must be handed
				// the new object.
				me.datas = ListHelper.fillData(me.datas, datas, "topicId", 30, slide);
				me.onRefreshComplete(slide);
			}

			protected void failure(HashMap<String, Object> result) {
				super.failure(result);

				// Failures and errors both keep the current scroll position and still end the
				// refresh.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}


	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.cancel:
				// The cancel button opens MainActivity with 3 before this screen finishes.
				MainActivity.show(me, 3);
				me.finish();
				break;


			}
		}
	};

	/**
	 * Set on every path of reflash before onRefreshComplete reads it.
	 */
	private int oldPostion = 0;

	/**
	 * 加载完成后的回调函数
	 * 
	 * @param state
	 */
	private void onRefreshComplete( int state) {
		// The adapter was built with the first list object, and reflash replaces that field, so
		// the current list is passed in again.
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

}
