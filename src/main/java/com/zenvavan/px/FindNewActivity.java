/*
 * Builds the home screen: an advert carousel in the list header and category tiles laid out two
 * per row. initData first shows the in-memory data map if it exists, otherwise the lists cached as
 * JSON in PhoneDAO. It then requests the home index for the selected school. On success it
 * rewrites the stored school id and type and the caches, then shows the new content. The stored
 * schoolId has the form "uid,schoolId", and init resets it for a different user before initData
 * reads it. Coming back from school selection clears the data map and reloads.
 */
package com.zenvavan.px;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.FindNewAdapter;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.widget.AdvPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FindNewActivity extends BaseActivity
{
	private AdvPanel advPanel;
	/**
	 * Default city values, replaced when a city-selection result arrives.
	 */
	private String szcode = "500000";
	private String cityName = "重庆市";

	FindNewAdapter mAdapter = null;
	ArrayList<ArrayList<HashMap<String, Object>>> datas = new ArrayList<ArrayList<HashMap<String, Object>>>();
	
	SharedPreferences sharedPrefs;
	

	FindNewActivity me = this;
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{

				default:
					break;
			}
		}
	};
	private String schoolName;

	
	/**
	 * advPanel is assigned in init during onCreate, so it exists by the time onStart runs.
	 */
	@Override
	protected void onStart() {
		advPanel.onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		advPanel.onStop();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_new);
		
		init();
		initData();
		clearCache();
	}
	
	
	private TextView title;
	public void init()
	{
		
		title = (TextView)findViewById(R.id.title);
		View head = getLayoutInflater().inflate(R.layout.find_new_head, null);
		advPanel = (AdvPanel) head.findViewById(R.id.adv_panel);
        advPanel.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				PXUtils.paserUrl(me,(String)obj[0], (Integer)obj[1]);
			}
		});
        
		int w = PhoneUtils.getDisplyer(me)[0] - getResources().getDimensionPixelSize(R.dimen.index_topic_margin2);
        // Keeps the carousel at a 430:215 width-to-height ratio, e.g. w = 860 gives h = 430.
        int h = w * 215 / 430;
		ViewGroup.LayoutParams lp = advPanel.getLayoutParams();
		lp.height = h;
		
		// reset the stored school when it belongs to another user
		if(PhoneDAO.getParamValue(me, "schoolId")==null || !PhoneDAO.getParamValue(me, "schoolId").split(",")[0].equals(PXUtils.getUid(me))){
			PhoneDAO.delParam(me, "schoolId");
			PhoneDAO.delParam(me, "schoolType");
			PhoneDAO.insertParam(me,"schoolId","-1, 1");
			PhoneDAO.insertParam(me,"schoolType","0");
		}
		
		ListView mListView = (ListView)findViewById(R.id.listView);
		mListView.addHeaderView(head);
		mAdapter = new FindNewAdapter(me.getApplicationContext(), datas);
		mAdapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				String uri = (String)obj[0];
				PXUtils.paserUrl(me, uri, R.id.listview);
			}
		});
		mAdapter.setOnLoadImgListener(new OnLoadImgListener() {
			
			@Override
			public void onLoadImg(ImageView view, String uri, int position,
					Object... obj) {
				ZenvavanContext.loadSDCardIcon(me, view, uri);
			}
		});
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.show(me, 1);
			}
		});
        mListView.setAdapter(mAdapter);
        findViewById(R.id.school).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SchoolSelectActivity.showActivity(me);
			}
		});
	}
	
	private void clearCache() {
		// Clears the cache whenever the formatted current date differs from the last stored one;
		// the "0" default makes the first run always clear.
		sharedPrefs = getSharedPreferences("chache_cleartime",MODE_PRIVATE);  
		String time = sharedPrefs.getString("cleartime", "0");  
		String now = PXUtils.shortDf.format(new Date());
		if(!now.equals(time)){
			PXUtils.clearCache(me);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("cleartime", now);
			editor.commit();
		}
	}
	private HashMap<String,Object> data = null;
	@SuppressWarnings("unchecked")
	public void initData()
	{
		// A filled data map means the lists are shown again without any request; onActivityResult
		// sets it to null to force a full reload.
		if(data != null){
			ArrayList<HashMap<String, Object>> advs=(ArrayList<HashMap<String, Object>>)data.get("advList");
			ArrayList<ArrayList<HashMap<String, Object>>> sortList=(ArrayList<ArrayList<HashMap<String, Object>>>)data.get("sortList");
			initView(advs, sortList);
			return;
		}
		
		// The cached sortList is stored already grouped into rows, as written by the request
		// handler below.
		String str = PhoneDAO.getParamValue(me,"sortList");
		ArrayList<HashMap<String, Object>> advs = null;
		data = new HashMap<String, Object>();
		ArrayList<ArrayList<HashMap<String, Object>>> types;
		if(StringUtils.isNotBlank(str))
			types = (ArrayList<ArrayList<HashMap<String, Object>>>) JsonHelper.getObject(str, ArrayList.class);
		else
			types = new ArrayList<ArrayList<HashMap<String, Object>>>();
		
		str = PhoneDAO.getParamValue(me,"advList");
		if(str!=null && !str.equals("")){
			advs = (ArrayList<HashMap<String, Object>>) JsonHelper.getObject(str, ArrayList.class);
		}
		
		initView(advs, types);
		data.put("advList", advs);
		data.put("sortList", types);

		
		new NoLoginFormAction(me) {
			ArrayList<HashMap<String, Object>> advs;
			ArrayList<ArrayList<HashMap<String, Object>>> items;
			
			@SuppressWarnings("unchecked")
			@Override
			public boolean start() {
				
				setUrl("http://www.px-platform.example/pxs/base/home/index.htm");
				// The school id is sent only when the stored value belongs to the current user;
				// otherwise "0" is sent.
				if(PhoneDAO.getParamValue(me, "schoolId")!=null && PhoneDAO.getParamValue(me, "schoolId").split(",")[0].equals(PXUtils.getUid(me)))
					addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
				else 
					addParam("sid", "0");
				return super.start();
			}

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData;
				try {
					resultData = (HashMap<String, Object>) JsonHelper.getObject(result,HashMap.class);
				} catch (Exception e) {
					return;
				}
				// Only a literal Boolean true in "success" with a non-null "data" updates
				// anything.
				if (Boolean.TRUE.equals(resultData.get("success")) && resultData.get("data") != null) {
					PhoneDAO.delParam(me, "schoolId");
					PhoneDAO.delParam(me, "schoolType");
					// Stores the server's schoolId prefixed with the current uid, which is the
					// form init and start() check.
					PhoneDAO.insertParam(me,"schoolId",PXUtils.getUid(me)+","+resultData.get("schoolId"));
					PhoneDAO.insertParam(me,"schoolType", resultData.get("isOfficial")+"");

					HashMap<String, Object> meatData = (HashMap<String, Object>)resultData.get("data");
					schoolName = StringUtils.chagneToString(resultData.get("schoolName"));
					advs=(ArrayList<HashMap<String, Object>>)meatData.get("advList");
					ArrayList<HashMap<String, Object>> sortList = (ArrayList<HashMap<String, Object>>)meatData.get("sortList");
					
					if(sortList!=null){
						// group the entries into rows of two
						items = new ArrayList<ArrayList<HashMap<String, Object>>>();
						// Copies only img and uri into pairs; e.g. five entries give rows [0,1],
						// [2,3] and [4,null].
						for(int i = 0;i<sortList.size();i+=2){
							HashMap<String, Object> map = new HashMap<String, Object>();
							HashMap<String, Object> map1 = new HashMap<String, Object>();
							map.put("img", sortList.get(i).get("img"));
							map.put("uri", sortList.get(i).get("uri"));
							if(i+1<sortList.size()){
								map1.put("img", sortList.get(i+1).get("img"));
								map1.put("uri", sortList.get(i+1).get("uri"));
							}else
								map1 = null;
							ArrayList<HashMap<String, Object>> maps = new ArrayList<HashMap<String,Object>>(2);
							maps.add(map);
							maps.add(map1);
							items.add(maps);
						}
					 }else
						 return;
					data.put("advList", advs);
					data.put("sortList", items);
					PhoneDAO.delParam(me, "advList");
					PhoneDAO.insertParam(me, "advList", JsonHelper.createJson(advs));
					PhoneDAO.delParam(me,"sortList");
					PhoneDAO.insertParam(me, "sortList", JsonHelper.createJson(items));
				}
				
			}
			
			@Override
			public void doUI(String result) {
				// items is null when parsing failed, success was not true, or sortList was
				// missing, so the cached view stays.
				if (items != null)
					initView(advs, items);
			}
		}.start();
		
	}
	private void initView(final ArrayList<HashMap<String, Object>> advs, final  ArrayList<ArrayList<HashMap<String, Object>>> sortList){
		// schoolName is set only by a successful request, so the cached render before the request
		// uses whatever value the field holds at that time.
		title.setText(schoolName);
		//初始化广告
		advPanel.setAdvImgs(advs);

		datas = sortList;
		mAdapter.setData(sortList);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// Remembers the chosen city through UserDao and shows its name.
			if(requestCode == RequestCode.CITY_SELECT_CODE){
				cityName=data.getStringExtra("name");
				szcode=data.getStringExtra("szcode");
				UserDao.insertCity(me, cityName, szcode);
				((TextView)findViewById(R.id.city)).setText(cityName);
			}
			if(requestCode == RequestCode.SELECT_SCHOOL){
				// Drops the in-memory lists so initData requests the newly selected school's home
				// data.
				me.data = null;
				initData();
			}
		}
	}
}
