/*
 * Shows an institution's profile. showActivity first fetches the school's details by schoolId and
 * only then launches the screen, passing the raw JSON response as the result extra. init parses
 * that JSON, stores its data entry in the static map, and fills the logo, name, type, phone,
 * address and description from it. The shared click listener and jump read the same map
 * afterwards. From there the user can close the screen, open the school's home page or course
 * list, pick from the phone numbers found in the phone text, or open the map at the school's
 * coordinates.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 机构信息
 */
public class AgencyActivity extends BaseActivity{   
	AgencyActivity me = this;
	/**
	 * Static, so it holds the last school loaded and is replaced each time init runs.
	 */
	private static HashMap<String, Object> map = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);  
		// 设置无标题 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agency);     

		init();
		findViewById(R.id.imageView);
		findViewById(R.id.title);
		findViewById(R.id.textView);
		findViewById(R.id.layout);
		findViewById(R.id.phone);
		findViewById(R.id.address);
		findViewById(R.id.content);
	} 

	/**
	 * 显示Activity类；
	 * @param context
	 */
	public static void showActivity(Activity context, final String schoolId, int resId){

		// resId is passed through to FormAction; the activity is started inside handle, after the
		// response arrives.
		new FormAction(context,resId) {
			@Override
			public void send(Handler handler) {
				setUrl("http://www.training-portal.example/pxs/search/course/lookschoolinfo.htm");
				addParam("schoolId", schoolId);
				super.send(handler);
			}
			@Override
			public void handle(String result) {

				Intent intent=new Intent();
				intent.putExtra("result", result);
				intent.setClass(context,AgencyActivity.class);
				context.startActivity(intent);
			}
		}.submit();
	}

	public void init() {
		String result = this.getIntent().getStringExtra("result");
		// The whole response string is parsed, and only its data object is kept.
		map = (HashMap<String, Object>)JsonHelper.getObject(result, HashMap.class).get("data");

		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.menu_1).setOnClickListener(clickListener);
		findViewById(R.id.menu_2).setOnClickListener(clickListener);
		findViewById(R.id.menu_3).setOnClickListener(clickListener);
		findViewById(R.id.menu_4).setOnClickListener(clickListener);

		ImageView log = (ImageView)findViewById(R.id.imageView);
		// schoolId is turned into a Long for the header image URL, so it must be numeric text.
		ZenvavanContext.loadUserIcon(me,PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(map.get("schoolId")))), log,1);

		TextView title = (TextView)findViewById(R.id.title);
		if(map.get("schoolName")!=null)
			title.setText(StringUtils.chagneToString(map.get("schoolName")));
		TextView typeName = (TextView)findViewById(R.id.typeName);
		if(map.get("typeName")!=null)
			typeName.setText(StringUtils.chagneToString(map.get("typeName")));
		// Only a stored string equal to "0" hides the layout; any other value shows it.
		if(map.get("isSigned").equals("0"))
			findViewById(R.id.layout).setVisibility(View.GONE);
		else
			findViewById(R.id.layout).setVisibility(View.VISIBLE);
		TextView phone = (TextView)findViewById(R.id.phone);
		if(map.get("phone")!=null)
			phone.setText(StringUtils.chagneToString(map.get("phone")));
		TextView address = (TextView)findViewById(R.id.address);
		if(map.get("address")!=null)
			address.setText(StringUtils.chagneToString(map.get("address")));
		TextView content = (TextView)findViewById(R.id.content);
		// A description that converts to the literal text null is skipped, as is a missing one.
		if(map.get("describe")!=null && !StringUtils.chagneToString(map.get("describe")).equals("null")){
			content.setText(StringUtils.chagneToString(map.get("describe")));		
		}	
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.menu_1:
				jump(1);
				break;
			case R.id.menu_2:
				jump(2);
				break;
			case R.id.menu_3:
				// Matches 11-digit numbers, numbers starting with 400 or 800, and landlines with
				// an optional area code and an optional extension after dashes, spaces or 转.
				Pattern pattern = Pattern.compile("(([0-9]{11})|((400|800)([0-9\\-]{7,10})|((\\(?0)([0-9]{3}|[0-9]{2})(-| |\\))?)?([0-9]{7,8})((-| |转)*([0-9]{1,4}))?))");  
				Matcher matcher = pattern.matcher(StringUtils.chagneToString(map.get("phone")));
				String phone = "";
				// Each match is appended with a trailing comma. For example, phone text
				// 12345678901 gives "12345678901,", which is trimmed and split below into a single
				// entry.
				while(matcher.find()) {  
					phone += matcher.group(0)+",";
				} 
				// When no number is found, no dialog is shown.
				if(phone.equals(""))
					break;
				String[] phones = phone.substring(0, phone.length()-1).split(","); 
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择 要拨打的号码");
				pop.addItems(phones);
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					@Override
					public void onClick(int i ,View v) {
						pop.dismiss();
					}
				});
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
				break;
			case R.id.menu_4:
				// Latitude, longitude and address are passed as one comma-joined string.
				ShowMapActivity.showActivity(me,StringUtils.chagneToString(map.get("latitude"))
						+","+StringUtils.chagneToString(map.get("longitude"))
						+","+StringUtils.chagneToString(map.get("address")));
				break;
			default:
				break;
			}
		}
	};
	
	public void jump(int type){
		// Both menu routes need a logged-in user.
		if(PXUtils.getUid(me) == null){
			MessageBox.alert(me, "请先登录");
			return;
		}
		// Only the string "1" counts as certified; type 1 opens the school's home page, and any
		// other type opens the school's course list.
		if(map.get("isSigned").equals("1")){//是已认证机构
			if(type == 1)
				HomeOtherActivity.show(me,StringUtils.chagneToString(map.get("schoolId")),R.id.menu_1);
			else
				MicroCourseListActivity.showBySchool(me,StringUtils.chagneToString(map.get("schoolId")),StringUtils.chagneToString(map.get("typeName")));
		}else{
			MessageBox.alert(me, "该机构还没有认证");
		}
	}
}
