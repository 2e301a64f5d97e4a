/*
 * Shows a screen listing hard-coded dialogue rows. onCreate hides the title bar, sets the layout
 * and then calls init, which builds seven maps into list and hands them to a DialogueAdapter bound
 * to the screen's ListView. Other activities open this screen through the static showActivity.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.zenvavan.px.ui.DialogueAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogueActivity extends BaseActivity{
	DialogueActivity me = this;
	DialogueAdapter diaAdapter = null;
	ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogue);
		// init runs after setContentView because it looks up R.id.listView in the inflated layout.
		init();
	}
	
	public static void showActivity(Activity context ) {
		Intent intent = new Intent();	
		intent.setClass(context, DialogueActivity.class);
		context.startActivity(intent);
	}
	
	public void init() {
		
		// Maps 1, 3 and 6 carry only a "title" key, while the rest also carry "time" and
		// "content"; DialogueAdapter decides how each shape is drawn.
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("title","今天");
		
		HashMap<String,Object> map2 = new HashMap<String,Object>();
		map2.put("title","闪电战");
		map2.put("time","15:27");
		map2.put("content", "阿斯顿中心是定位阿斯顿中心是定位阿斯顿中心是定位");
		
		HashMap<String,Object> map3 = new HashMap<String,Object>();
		map3.put("title","昨天");
		
		HashMap<String,Object> map4 = new HashMap<String,Object>();
		map4.put("title","闪电战232");
		map4.put("time","15:27");
		map4.put("content", "阿是定位阿斯顿中心是定位");
		
		HashMap<String,Object> map5 = new HashMap<String,Object>();
		map5.put("title","巴巴罗萨");
		map5.put("time","15:52");
		map5.put("content", "阿斯阿斯顿自行车阿斯顿中心是定位");
		
		HashMap<String,Object> map6 = new HashMap<String,Object>();
		map6.put("title","更早");
		
		HashMap<String,Object> map7 = new HashMap<String,Object>();
		map7.put("title","闪电战");
		map7.put("time","15:27");
		map7.put("content", "阿斯顿中心是定位阿斯顿中心是定位阿斯顿中心是定位");
		
		// The rows are handed to the adapter in the order they are added here.
		list.add(map1);
		list.add(map2);
		list.add(map3);
		list.add(map4);
		list.add(map5);
		list.add(map6);
		list.add(map7);
		
		ListView listView =(ListView)findViewById(R.id.listView);
		diaAdapter = new DialogueAdapter(me, list);
		listView.setAdapter(diaAdapter);
	}

}
