/*
 * Shows a two-level picker: the left list holds the regions of a city, the right list holds the
 * entries under the selected region, and tapping an entry returns its name to the caller. Callers
 * go through showActivity, which puts the city name, code and region list into static fields that
 * init reads later, so these must be set before the activity starts. Changing the city opens
 * CitySelectActivity. Its result updates the static city state, and initData then fetches the
 * regions again from the server and rebuilds both adapters.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 地址选择界面
*/
public class AddressSelectActivity extends BaseActivity {
	AddressSelectActivity me=this;
	ListView listView1,listView2; 
	addAdapter addAdapt = null;
	addsAdapter addsAdapt = null;
	ArrayList<HashMap<String, Object>> addsList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static so that showActivity can hand data to the new instance; each entry is a region map
	 * with a "name" and a "list" of entry maps.
	 */
	private static ArrayList<HashMap<String, Object>> addList = new ArrayList<HashMap<String, Object>>();
	private static String cityName = "";	
	private static String szcode = "";	
	/**
	 * Position of the highlighted region in the left list; it starts at 0 to match the first
	 * region's entries, which are shown on open.
	 */
	int select = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);  
		// 设置无标题 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_select);     

		init();
	} 

	/**
	 * 显示Activity类；
	 * @param context
	 */
	public static void showActivity(Activity context, String city, String code, ArrayList<HashMap<String, Object>> list){
		addList = list;
		cityName = city;
		szcode = code;
		Intent intent=new Intent();
		intent.setClass(context,AddressSelectActivity.class);
		context.startActivityForResult(intent, SearchActivity.ADDRESS);
	}

	/**
	 * 初始化界面
	 */
	public void init() {

		listView1 = (ListView) findViewById(R.id.listView);
		listView2 = (ListView) findViewById(R.id.listView1);

		((TextView)findViewById(R.id.city)).setText(cityName);

		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});

		findViewById(R.id.btn_icon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CitySelectActivity.showActivity(me, cityName, szcode);
			}
		});

		// Opens on the first region's entries, so the list passed to showActivity needs at least
		// one region or get(0) throws.
		addsList = (ArrayList<HashMap<String, Object>>) addList.get(0).get("list");
		addAdapt = new addAdapter(addList);	
		listView1.setAdapter(addAdapt);
		addsAdapt = new addsAdapter(addsList);	
		listView2.setAdapter(addsAdapt);
		listView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				select = arg2;				
				// Tapping region 2, for example, sets select to 2, redraws the left list so only
				// that row takes the selected color, and gives the right list a new adapter over
				// region 2's entries.
				addsList = (ArrayList<HashMap<String, Object>>) addList.get(arg2).get("list");
				addAdapt.notifyDataSetChanged();
				addsAdapt = new addsAdapter(addsList);	
				listView2.setAdapter(addsAdapt);
			}
		});
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// Empties both lists first so the old city's rows disappear while the request runs.
		addList.clear();
		addsList.clear();

		new FormAction(me){
			@Override
			public void send(Handler handler) {
				setUrl("http://www.training-portal.example/pxs/search/course/findschoolarea.htm");
				addParam("szcode", szcode);
				super.send(handler);
			}
			@Override
			public void handle(String result) {
				if(StringUtils.isNotBlank(result)){
					// Replaces the lists with the response's "data" array and, as in init, shows
					// the first region's entries; a blank response leaves both lists empty.
					addList = (ArrayList<HashMap<String, Object>>)JsonHelper.getObject(result, HashMap.class).get("data");
					addsList = (ArrayList<HashMap<String, Object>>) addList.get(0).get("list");
					addAdapt = new addAdapter(addList);	
					listView1.setAdapter(addAdapt);
					addsAdapt = new addsAdapter(addsList);	
					listView2.setAdapter(addsAdapt);
				}
			}
		}.submit();
	}

	/**
	 * Any RESULT_OK reply is taken as a city choice, with no check of the request code. The last
	 * character is cut from the returned name, so "ABC" shows as "AB"; the name must be non-empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//城市选择
		if(resultCode == RESULT_OK){
			String name = data.getStringExtra("cityName");
			cityName = name.substring(0, name.length()-1);
			szcode = data.getStringExtra("citySzcode");
			((TextView)findViewById(R.id.city)).setText(cityName);
			//读取数据
			initData();
		}
	}

	/**
	 * 地区列表适配器
	 */
	private class addAdapter extends BaseAdapter {
		/**
		 * Region maps drawn in the left list; getCount treats null as empty.
		 */
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public addAdapter(List<HashMap<String, Object>> data){
			mData = data;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call without reusing convertView; the row gets the
			// selected color when its position equals the outer select field.
			HashMap<String, Object> data = mData.get(position);

			View view = mInflater.inflate(R.layout.address_select_item, parent, false);   
			if(select == position){
				view.setBackgroundResource(R.color.search_city_select);
			}else{
				view.setBackgroundResource(R.color.search_city);
			}
			((TextView)view.findViewById(R.id.city)).setText(StringUtils.chagneToString(data.get("name")));
			return view;
		}
	}


	/**
	 * 地址列表适配器
	 */
	private class addsAdapter extends BaseAdapter {
		/**
		 * Entry maps of the current region; init and the region click replace the whole adapter
		 * instead of changing this list.
		 */
		private ArrayList<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public addsAdapter(ArrayList<HashMap<String, Object>> mData){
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final String name = StringUtils.chagneToString(mData.get(position).get("name")); 

			View view = mInflater.inflate(R.layout.address_selects_item, parent, false);
			((TextView)view.findViewById(R.id.city)).setText(name);	
			// The click sets RESULT_OK with the entry name under the "name" extra and closes the
			// picker.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("name", name);
					me.setResult(Activity.RESULT_OK, intent); 
					me.finish();
				}
			});
			return view;
		}
	}
}
