/*
 * Lists the user's saved courses in a pull-to-refresh list and lets them open or delete each one.
 * Pages come from a server keyed by a time cursor: direction 2 sends the time of the first row,
 * any other direction sends the time of the last row, and ListHelper.fillData merges each page
 * into list with a limit argument of 30. Every request outcome, whether success, failure, error or
 * a request that did not start, ends in onRefreshComplete, which rebinds the adapter and restores
 * the scroll position held in oldPostion. A long press offers deleting one entry or all entries,
 * and a successful delete clears the list and reloads it from scratch.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.zenvavan.px.ui.ConfirmDialog;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectionActivity extends BaseActivity {

	CollectionActivity me=this;
	private PullToRefreshListView listView;
	collectionAdatper colAdapt=null;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * One popup is reused for every long press; the pressed row's index and map are stored on it
	 * and read back when a menu item is chosen.
	 */
	private PopMenuView<Object> longClickPopMenu = null;
	
	/**
	 * Scroll position applied by the next onRefreshComplete.
	 */
	private int oldPostion = 0;
	/**
	 * When this is "0", every row hides its price.
	 */
	private String schoolType="0";
	static class ViewCache {
		private TextView title;
		private TextView content;
		private TextView teacher;
		private TextView price;
		private ImageView icon;
	}
	
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, CollectionActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection);
		initLongClick();
		init();
	}
	
	public void init(){
		listView=(PullToRefreshListView)findViewById(R.id.listView);
		schoolType=PhoneDAO.getParamValue(me,"schoolType");
		View cancel=findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// The adapter starts on the same list object; since each fetch assigns fillData's return
		// value to list, onRefreshComplete calls setData to rebind it.
		colAdapt=new collectionAdatper(list);
		listView.setAdapter(colAdapt);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include the pull-to-refresh header rows, so the header count is
				// subtracted before indexing list.
				int p = position - listView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
				
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "删除收藏", R.drawable.mainmenu_del));
				longClickMenus.add(new MenuItem<Object>(2, "删除全部收藏", R.drawable.mainmenu_del));
				longClickPopMenu.setData(longClickMenus);
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(view);
				return true;
			}
			
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int p = position - listView.getHeaderViewsCount();
				Intent intent=new Intent();
				intent.putExtra("courseId", StringUtils.chagneToString(list.get(p).get("id")));
				intent.putExtra("courseMoney", StringUtils.chagneToString(list.get(p).get("price")));
				BuyCourseContentActivity.showActivity(me, intent);
			}
		});
		
		// Direction 2 refreshes using the top row's time; any other direction loads more using the
		// bottom row's time.
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			
			@Override
			public void onSlide(int direction) {
				if(direction == 2){
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
				
			}
		});
		
		//获取数据
		listView.onSlideUp();
		
	}
	
	
	/**
	 * With an empty list the cursor is null, so the first page is requested without a time.
	 */
	public void onMore(int slide){
		String time = "";
		if(list.isEmpty()){
			time = null;
			reflash(slide,time);
		} else {
			time = StringUtils.chagneToString(list.get(list.size() - 1).get("time"));
			reflash(slide,time);
		}
	}
	
	
	/**
	 * Same rule as onMore but takes the cursor from the first row.
	 */
	public void onRefresh(int slide){
		String time = "";
		if(list.isEmpty()){
			time = null;
			reflash(slide,time);
		} else {
			time = StringUtils.chagneToString(list.get(0).get("time"));
			reflash(slide,time);
		}
	}
	
	/**
	 * Sends the time cursor, the direction, the school id and a page size of 10.
	 */
	private void reflash(final int slide,final String time){
		new AsyncFormAction(me){

			@Override
			public boolean start() {
				setUrl("http://www.training-app.example/pxs/course/enshrine/list.htm");
				addParam("time", time);
				addParam("direction", slide+"");
				// school id is the second comma-separated part of the stored value
				addParam("sid", PhoneDAO.getParamValue(me,"schoolId").split(",")[1]);
				addParam("result", "10");
				// If the base start does not send the request, the list is still completed so the
				// pull indicator stops; true is returned either way.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				// Worked positions: direction 2 with first visible 0 and 10 new rows gives 10, the
				// index the previous top row moves to if the new rows are placed before it.
				// Otherwise, 12 old plus 10 new rows stays within 30, giving 12, the first new
				// row; 25 old plus 10 new exceeds 30, giving 30 - 10 = 20.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition() + datas.size();
				} else {
					int oldSize = list.size();
					int newSize = datas.size();
					
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				list = ListHelper.fillData(list, datas, "long_bcin_id", 30, slide);
				onRefreshComplete(slide);
			}
			
			// Both failure paths keep the current scroll position so the list does not jump.
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			};

			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			};

		}.start();
	}
	
	
	private void onRefreshComplete(int state) {
		colAdapt.setData(list);
		colAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}
	
	private void initLongClick() {
		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(View v, int p, MenuItem<Object> result) {
				// The map stored on the popup at long-press time identifies the entry to delete.
				final HashMap<String, Object> item = longClickPopMenu.getMap();
				switch(result.getId()) {
				case 1:
					new AsyncFormAction(me, R.id.listview){
						@Override
						public boolean start() {
							setUrl("http://www.training-app.example/pxs/course/enshrine/delete.htm");
							// Type "0" deletes a single entry by its buenId; the delete-all
							// request sends type "1" and no id.
							addParam("buenId", StringUtils.chagneToString(item.get("buenId")));
							addParam("type", "0");
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							if ((Boolean)result.get("success")) {
								MessageBox.toast(me, "删除收藏成功");
								// Clearing first makes the reload take the null-cursor path and
								// fetch a fresh first page.
								list.clear();
								listView.onSlideUp();
							}
						}
					}.start();
					break;
				case 2:
					// Deleting everything asks for confirmation first; the request is sent only
					// from the OK callback.
					ConfirmDialog cd = new ConfirmDialog(me, "您确定要删除全部收藏吗？");
					cd.setOnOkClickListener(new ConfirmDialog.OnOkClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncFormAction(me, R.id.listview){
								@Override
								public boolean start() {
									setUrl("http://www.training-app.example/pxs/course/enshrine/delete.htm");
									addParam("type", "1");
									return super.start();
								}

								@Override
								public void handle(HashMap<String, Object> result) {
									if ((Boolean)result.get("success")) {
										MessageBox.toast(me, "删除收藏成功");
										list.clear();
										listView.onSlideUp();
									}
								}
							}.start();
						}
					});
					cd.showConfirm();
					break;
				}
				
				
			}
			
		});
	}
	
	private class collectionAdatper extends BaseAdapter{

		private LayoutInflater mInflater;
		
		private List<HashMap<String, Object>> mData;
		
		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public collectionAdatper(List<HashMap<String, Object>> mData) {
			this.mData=mData;
			this.mInflater = getLayoutInflater();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data=mData.get(position);
			
			ViewCache cache = null;
			// A new row is inflated whenever convertView is null or carries no tag; otherwise its
			// ViewCache is read from the tag.
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.course_list_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.price = (TextView) convertView.findViewById(R.id.price);
				cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
				cache.content = (TextView) convertView.findViewById(R.id.content);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			
			ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("cover")), position);
			cache.title.setText(StringUtils.chagneToString(data.get("title")));
			
			// Shows "免费" when isfree is 1 or price is 0, and otherwise the price after "￥". Both
			// fields are cast to Integer and unboxed, so each row's map needs both of them as
			// integers.
			if((Integer)data.get("isfree")==1||(Integer)data.get("price")==0)
				cache.price.setText("免费");
			else
				cache.price.setText("￥"+StringUtils.chagneToString(data.get("price")));
			// INVISIBLE hides the price but keeps its space, so rows keep the same layout whether
			// or not prices are shown.
			if(schoolType.equals("0")){
				cache.price.setVisibility(View.INVISIBLE);
			}else{
				cache.price.setVisibility(View.VISIBLE);
			}
			cache.teacher.setText(StringUtils.chagneToString(data.get("uname")));
			cache.content.setText("教学大纲："+StringUtils.chagneToString(data.get("describe")));
			return convertView;
		}

			
		}
	}
