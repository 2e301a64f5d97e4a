/*
 * Lists a school's course categories and lets the user subscribe to one or all of them.
 * showActivity chains two form requests: the first fetches the category list and the second,
 * started only from the first one's handler, fetches the user's subscriptions for that school.
 * Only after both return does it start this activity, carrying the first result as a parcelable
 * along with the school id, nickname and the subscribed type ids. init rebuilds its state from
 * that intent, and the adapter shows each row as subscribed or with a subscribe button. submit
 * posts a comma-joined id string and, on success, records the ids locally and refreshes the list.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SubsrcibeDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SubCourseActivity extends BaseActivity {
	private HashMap<String, Object> data;
	SubCourseActivity me =this;
	private String content="";
	subCourseAdapter subCourse =null;
	ArrayList<HashMap<String, Object>> subCourseList= new ArrayList<HashMap<String, Object>>();
	/**
	 * Type ids the user already subscribes to; a row whose bsorId is listed shows the subscribed
	 * label instead of the button.
	 */
	ArrayList<String> list= new ArrayList<String>();
	private String nickName = "";
	private String schoolId ="";
	/**
	 * When 1, every row shows the subscribed label regardless of list.
	 */
	private int isAll =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subcourse);
		init();
	}
	
	public static void showActivity(final Activity context, final String schoolId,final String nickName, final int resId){
		new AsyncFormAction(context, resId){

			@Override
			public boolean start() {
				setUrl("http://www.course-service.example/pxs/base/user/findSortList.htm");
				addParam("userId", schoolId);
				return super.start();
			}

			@Override
			public void handle(final HashMap<String, Object> result1) {
				// Nested so that the subscription request begins only after the category list has
				// arrived, and both results are used together.
				new AsyncFormAction(context, resId){

					@Override
					public boolean start() {
						setUrl("http://www.course-service.example/pxs/course/CourseController/getSubscribeById.htm");
						addParam("schoolId", schoolId);
						addParam("uid",PXUtils.getUid(context));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						Intent intent=new Intent();
						Bundle mBundle = new Bundle();
						IntentEntity ie = new IntentEntity(result1);
						mBundle.putParcelable("result", ie);
						ArrayList<HashMap<String, Object>> subcourseList= new ArrayList<HashMap<String, Object>>();
						// The second response's "data" entry must be a list of maps; each typeId
						// is turned into a string for the extra.
						subcourseList=(ArrayList<HashMap<String, Object>>) result.get("data");
						ArrayList<String> list= new ArrayList<String>();
						for(int i=0;i<subcourseList.size();i++){
							list.add(StringUtils.chagneToString(subcourseList.get(i).get("typeId")));
						}
						intent.putExtras(mBundle);
						intent.putExtra("schoolId", schoolId);
						intent.putExtra("nickName", nickName);
						intent.putStringArrayListExtra("typeList", list);
						intent.setClass(context, SubCourseActivity.class);
						context.startActivity(intent);
						
					}
					
				}.start();
			}
			
		}.start();
		
	}
	
	
	public void init(){
		Intent intent = getIntent();
		IntentEntity ie = intent.getParcelableExtra("result");
		data =ie.getMap();
		// Rows come from the first response's "data" entry; the adapter below shares this same
		// list.
		subCourseList = ((ArrayList<HashMap<String, Object>>) data.get("data"));
		schoolId = intent.getStringExtra("schoolId");
		nickName = intent.getStringExtra("nickName");
		list = intent.getStringArrayListExtra("typeList");
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(nickName);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset, then join every row's bsorId with commas, e.g. ids 3, 7 and 9 give
				// "3,7,9"; the comparison holds only while content is still the "" literal set
				// here.
				content="";
				for(int i=0;i<subCourseList.size();i++){
					if(content==""){
						content+=StringUtils.chagneToString(subCourseList.get(i).get("bsorId"));;
					}else{
						content+=","+StringUtils.chagneToString(subCourseList.get(i).get("bsorId"));
					}
				}
				submit();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		subCourse = new subCourseAdapter(subCourseList);
		listView.setAdapter(subCourse);
	}
	public void submit(){
		// Each id becomes its own repeated typeIdList parameter, so "3,7" sends typeIdList=3 and
		// typeIdList=7.
		final String[] con =content.split(",");
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.course-service.example/pxs/course/CourseController/addCourseSubscribe.htm");
				addParam("schoolId", schoolId);
				for(int i=0;i<con.length;i++){
					addParam("typeIdList", con[i]);
				}
				return super.start();
			}

			@SuppressLint({ "SimpleDateFormat", "ShowToast" })
			@Override
			public void handle(HashMap<String, Object> result) {
				String success = StringUtils.chagneToString(result.get("success"));
				// Only a "success" value of "true" records anything; each id is saved with the
				// same timestamp such as "2000-01-01 08:30:00".
				if(success.equals("true")){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        String time = sdf.format(new Date());
			        for(int i=0;i<con.length;i++){
			        // Adding the ids to list makes the refreshed rows show them as subscribed.
			        list.add(con[i]);
					SubsrcibeDao.addSubsrcibe(me, con[i], time);
					// Runs once per id inside the loop rather than once after it.
					subCourse.notifyDataSetChanged();
			        }
				}
			}
		}.start();
	}
	
	private class subCourseAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public subCourseAdapter(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list view shows no rows.
			return mData == null ? 0 :mData.size();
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
			final HashMap<String, Object> data = mData.get(position);
			ViewCache cache;
			// Rows without a cached tag are inflated fresh; others reuse the cached views.
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();			
				convertView = mInflater.inflate(R.layout.subcourse_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.imageView);
				cache.title = (TextView) convertView.findViewById(R.id.textView);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			cache.title.setText(StringUtils.chagneToString(data.get("bsorName")));
			final String id=StringUtils.chagneToString(data.get("bsorId"));
			final TextView button=(TextView)convertView.findViewById(R.id.menu_1);
			final TextView text=(TextView)convertView.findViewById(R.id.menu_2);
			// Subscribed ids reveal menu_2 and the rest reveal menu_1.
			if(list.contains(id)){
				text.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.VISIBLE);
			}
			if(isAll==1){
				text.setVisibility(View.VISIBLE);
			}
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Replaces content with this one row's id, so only that category is
					// subscribed.
					content=id;
					submit();
				}
			});
			return convertView;
		
		}
	}
	
	/**
	 * Holds row child views so a recycled row can skip findViewById.
	 */
	static class ViewCache {
		private ImageView icon;
		private TextView title;
	}

}
