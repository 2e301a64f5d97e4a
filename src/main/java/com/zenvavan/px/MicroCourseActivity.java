/*
 * Shows one micro-course: a header with its cover, titles, teacher, price and description, above a
 * pull-to-refresh list of comments whose voice clips can be played. Loading is chained: initData
 * fetches the course info into the data field, and only if that map is non-null does init build
 * the header, wire the clicks and request the first comment page. Every later step (comment
 * paging, the buttons in onClick, the relabel in onResume) reads the same data map. The single
 * current AudioPlayer is shared by all comment rows and is stopped in onStop.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavan.px.entity.AudioPlayer;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.CourseCommentAdapter;
import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.CollectionDao;
import com.zenvavan.px.util.FileDownloading;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnPlayerListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MicroCourseActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Alias of the activity so the anonymous request and listener classes below can call its
	 * methods and pass it as a context.
	 */
	MicroCourseActivity me = this;
	/**头布局所需数据*/
	private HashMap<String, Object> data = new HashMap<String, Object>();
	private PullToRefreshListView mListView;
	/**
	 * Comment rows ordered by createtime; the first and last rows' createtime values serve as
	 * paging cursors in onRefresh and onMore.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	private View head;
	private String buinId;//其他商家的id
	private String describe="";
	
	/**
	 * List position restored by onRefreshComplete after each load, so the rows the user was
	 * looking at stay in view.
	 */
	private int oldPostion=0;
	private Intent intent;
	CourseCommentAdapter couAda;
	
	private AudioPlayer player;//当前播放对象

	/**
	 * Value of bschType from the course response; "0" (also the default when it is absent) hides
	 * the price in the header.
	 */
	private String schoolType = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.micro_course);
		initData();
	}
	
	/**修改进入课程按钮*/
	@Override
	protected void onResume() {
		super.onResume();
		// head is set only in init, so this skips the first resume, before initData has finished;
		// later resumes reload the course and can switch the buy button to the enter label, for
		// example after a purchase.
		if (head!=null) {
			new AsyncFormAction(me,R.id.icon) {
				
				@Override
				public boolean start() {
					setUrl("http://www.api.example/pxs/microlecture/findHtmlCourseInfo.htm");
					addParam("courseId", intent.getStringExtra("id")+"");
					return super.start();
				}
				
				@Override
				public void handle(HashMap<String, Object> result) {
					// Replaces the shared data map, so onClick and paging use the reloaded values
					// from here on.
					data = (HashMap<String, Object>) result.get("data");
					buinId = (String) data.get("buinId");
					// The label changes when state is "1" or the micro-course price is 0; the same
					// test decides the action of menu_2 in onClick.
					if (StringUtils.chagneToString(data.get("state")).equals("1") ||
							Float.parseFloat(StringUtils.chagneToString(data.get("bmchPrice")))==0) {
					((TextView)head.findViewById(R.id.menu_2)).setText("进入微课程");
					}
				}
			}.start();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(player!=null) player.stop();
	}
	
	/***跳转到该页面**/
	public static void showActivity(Activity context,Intent intent){
		intent.setClass(context, MicroCourseActivity.class);
		context.startActivity(intent);
	}
	
	/*获取页面数据*/
	public void initData(){
		intent = getIntent();
		new NoLoginFormAction(me){

			@Override
			public boolean start() {
				setUrl("http://www.api.example/pxs/microlecture/findHtmlCourseInfo.htm");
				addParam("courseId", intent.getStringExtra("id")+"");
				return super.start();
			}

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {return;}
				// If JSON parsing fails the method returns early and data keeps its previous
				// value; a response without a "data" entry leaves data null, which doUI treats as
				// a deleted course.
				data = (HashMap<String, Object>) resultData.get("data");
				if(resultData.get("bschType")!=null)
				schoolType = (String) resultData.get("bschType");
				else schoolType="0";
			}

			@Override
			public void doUI(String result) {
				// A null data means the server returned no course, so the user is told it was
				// deleted and the screen closes instead of building the header.
				if(data==null){
				MessageBox.toast(me, "该课程已删除");
				me.finish();
				}
				else{
				buinId = (String) data.get("buinId");
				init();
				}
			}
		}.start();
		
	}
	
	/*初始化*/
	public void init(){
		
		// The comment adapter later uses data.get("bmchId") as the course id, while this intent's
		// "id" extra is only used for the course-info requests.
		intent = getIntent();
		/**初始化头布局*/
		head = getLayoutInflater().inflate(R.layout.micro_course_item, null);
		ImageView icon = (ImageView) head.findViewById(R.id.icon);
		TextView title = (TextView) head.findViewById(R.id.title);
		TextView courseTitle = (TextView) head.findViewById(R.id.course_title);
		TextView teacher = (TextView) head.findViewById(R.id.teacher);
		TextView money = (TextView) head.findViewById(R.id.money);
		ImageView coursePri=(ImageView) head.findViewById(R.id.imageView);
		TextView content = (TextView) head.findViewById(R.id.content);
		TextView toSpace = (TextView) head.findViewById(R.id.menu_1);
		TextView buCourse = (TextView) head.findViewById(R.id.menu_2);
		TextView comment = (TextView) head.findViewById(R.id.comment);
		TextView read = (TextView) head.findViewById(R.id.read);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		toSpace.setOnClickListener(this);
		buCourse.setOnClickListener(this);
		head.findViewById(R.id.btn_request).setOnClickListener(this);//请求跟课
		head.findViewById(R.id.textView1).setOnClickListener(this);
		
		
		if (StringUtils.chagneToString(data.get("state")).equals("1") ||
				Float.parseFloat(StringUtils.chagneToString(data.get("bmchPrice")))==0) {
		((TextView)head.findViewById(R.id.menu_2)).setText("进入微课程");
		}
		
		//初始化数据
		ZenvavanContext.loadSDCardIcon(me, icon, StringUtils.chagneToString(data.get("bmchCover")));
		title.setText("微课名："+StringUtils.chagneToString(data.get("bmchTitle")));
		if (data.get("bcinTitle")==null) {
			courseTitle.setVisibility(View.GONE);
		}
		else courseTitle.setText("所属课程："+StringUtils.chagneToString(data.get("bcinTitle")));
		// Price display, checked in order: school type "0" hides the price; a micro price of 0
		// shows "免费"; a missing or zero course price hides the course-price image and shows, for
		// example, "￥9.9"; otherwise the image stays visible next to the micro price.
		if(schoolType.equals("0")) money.setVisibility(View.GONE);
		
		else if (Float.parseFloat(StringUtils.chagneToString(data.get("bmchPrice")))==0) {
			money.setText("免费");
		}
		else if(data.get("bcinPrice")==null||Double.parseDouble(StringUtils.chagneToString(data.get("bcinPrice")))==0){
			coursePri.setVisibility(View.GONE);
			money.setText("￥"+StringUtils.chagneToString(data.get("bmchPrice")));
		}
		else{
			coursePri.setVisibility(View.VISIBLE);
			money.setText("￥"+StringUtils.chagneToString(data.get("bmchPrice")));
		}
		// Html.fromHtml strips the markup from the description, and getFaceText then processes the
		// plain text before it is shown.
		String text=String.valueOf(Html.fromHtml((String) data.get("bmchDescribe")));
		describe=StringUtils.chagneToString(PXUtils.getFaceText(me, text));
		content.setText(describe);
		teacher.setText(StringUtils.chagneToString(data.get("nickname")));
		comment.setText("评论："+StringUtils.chagneToString(data.get("bmchComments")));
		read.setText("浏览："+StringUtils.chagneToString(data.get("bmchViewcount")));
		
		//初始化列表
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.addHeaderView(head);
		couAda = new CourseCommentAdapter(me, mListView, list,1);
		mListView.setAdapter(couAda);
		// Direction 2 is a pull from the top and loads newer comments via onRefresh; any other
		// direction loads older ones via onMore.
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				if (direction==2) {
					me.onRefresh(direction);
				}else {
					me.onMore(direction);
				}
			}
		});
		// First page: the list is empty, so the cursor is the current time formatted with
		// PXUtils.df.
		me.onMore(1);
	}
	
	/**
	 * Pages older comments, using the createtime of the last row as the cursor.
	 */
	public void onMore(int slide){
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		}else {
			reflash(slide, StringUtils.chagneToString(list.get(list.size()-1).get("createtime")));
		}
		
	}
	
	/**
	 * Pages newer comments, using the createtime of the first row as the cursor.
	 */
	public void onRefresh(int slide){
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		}else {
			reflash(slide, StringUtils.chagneToString(list.get(0).get("createtime")));
		}
	}
	/*获取评论集合*/
	private void reflash(final int slide,final String time) {
		new NoLoginFormAction(me) {
			
			@Override
			public boolean start() {
				setUrl("http://www.api.example/pxs/course/CourseCommentController/getCommentList.htm");
				addParam("courseId", StringUtils.chagneToString(data.get("bmchId")));
				addParam("time", time);
				addParam("results", "10");
				addParam("direction", slide+"");
				// If the request does not start, the current position is kept and the refresh
				// spinner is closed at once so the list is not left loading; start still reports
				// true to the caller.
				if(!super.start()){
					oldPostion=mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}return true;
			}
			
			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {return;}
				
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) resultData.get("data");
				//得到刷新后 保持的 索引位置
				
				if (slide==2) {
					//上刷新
					oldPostion =mListView.getFirstVisiblePosition()+datas.size();
				}else {
					//下拉加载更多
					int listSize = me.list.size();
					int size=datas.size();
					// Older rows are appended at the end: with 20 rows and 10 new ones the
					// position is 20; with 45 rows and 10 new ones the total passes 50, so the
					// position is 50 - 10 = 40.
					if(listSize+size<=50){
						oldPostion=listSize;
					}
					else {
						oldPostion=50-size;
					}
				}
				// The cap of 50 passed here matches the 50 used in the position arithmetic above.
				me.list=ListHelper.fillData(me.list, datas, "createtime", 50, slide);
				couAda.setData(list);
	
				couAda.setOnPlayerListener(new OnPlayerListener() {
					
					@Override
					public void onPlayer(String file,TextView tv,ImageView icon,ImageView icon2,ProgressBar loadPb) {
						// No progress bar is passed, so playback is driven only through the row's
						// text and two icons.
						me.palyer(mListView, file, null,tv,icon,icon2);
					}
				});
			}
			
			@Override
			public void doUI(String result) {
				me.onRefreshComplete(slide);
			}
		}.start();
	}
	
	private void onRefreshComplete(int state) {
		couAda.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
		
	}
	
	/**
	 * Downloads the clip into the audio cache directory, then plays it through the single shared
	 * player.
	 */
	private void palyer(View v,String url,final ProgressBar pb,final TextView tv,final ImageView icon,final ImageView icon2){
		FileDownloading downloading = new FileDownloading(me, v, ZenvavanContext.getAudioCacheDir());
		downloading.setOnComplationLoading(new FileDownloading.OnComplationLoading() {
			
			@Override
			public void progress(long progress, long size) {
				
			}
			
			@Override
			public void onDownloaded(String result,boolean isNotDown) {
				
				//如果上一次播放和这一次播放相同则不在重播。
				if(player!=null&&(player.icon.equals(icon))){
					switch (player.state) {
					case AudioPlayer.PLAyING:
						player.pause();
						break;
					case AudioPlayer.PAUSE:
						player.resume();
						break;
					case AudioPlayer.STOP:
						player.start();
						break;

					}
					return;
				}
				
				// A different row stops any running clip first, so only one clip plays at a time.
				if (player!=null&&player.state!=AudioPlayer.STOP) player.stop();
				player = new AudioPlayer(result, new AudioHelper(),pb,tv,icon,icon2);
				player.start();
			}

			@Override
			public void onCancel() {}
		
		});
		downloading.start(url);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.ok:
			// The collection is added only when this call returns true; a false result shows the
			// already-collected message instead.
			if (CollectionDao.findCollectionByMicroId(me, StringUtils.chagneToString(data.get("bmchId")),PXUtils.getUid(me))) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("microId", StringUtils.chagneToString(data.get("bmchId")));
				map.put("courseId", StringUtils.chagneToString(data.get("bcinId")));
				map.put("microCover", StringUtils.chagneToString(data.get("bmchCover")));
				// int_is_type 1, 2, 3 and 4 are stored as microType 1, 4, 2 and 3; a missing value
				// is stored as 4, and any other value leaves microType unset.
				if(data.get("int_is_type")!=null){
					if (StringUtils.chagneToString(data.get("int_is_type")).equals("1")) {
						map.put("microType", "1");
					}else if (StringUtils.chagneToString(data.get("int_is_type")).equals("2")) {
						map.put("microType", "4");
					}else if (StringUtils.chagneToString(data.get("int_is_type")).equals("3")) {
						map.put("microType","2");
					}else if (StringUtils.chagneToString(data.get("int_is_type")).equals("4")) {
						map.put("microType","3");
					}
				}else {
					map.put("microType","4");
				}
				map.put("microTitle", StringUtils.chagneToString(data.get("bmchTitle")));
				map.put("microPrice", StringUtils.chagneToString(data.get("bmchPrice")));
				map.put("coursePrice", StringUtils.chagneToString(data.get("bcinPrice")));
				map.put("microLable", StringUtils.chagneToString(data.get("bmchLable")));
				map.put("microLecture", StringUtils.chagneToString(data.get("nickname")));
				map.put("userId", PXUtils.getUid(me));
				CollectionDao.addCollection(me, map);
				MessageBox.toast(me, "课程收藏成功");
			}else {
				MessageBox.toast(me, "该课程已经收藏");
			}
			break;
		case R.id.menu_1:
			// buinId is the merchant id taken from the course data.
			HomeOtherActivity.show(me, buinId, R.id.cancel);
			break;
		case R.id.menu_2:
			// The same state-or-free test as the label: an owned or free course opens its content,
			// anything else opens the purchase screen with the course and micro-course ids and
			// price.
			if (StringUtils.chagneToString(data.get("state")).equals("1") ||
					Float.parseFloat(StringUtils.chagneToString(data.get("bmchPrice")))==0) {
				CourseContentActivity.showActivity(me, StringUtils.chagneToString(data.get("bmchId")), R.id.textView);
			}else {
				Intent itn=new Intent();
				itn.putExtra("courseName", StringUtils.chagneToString(data.get("bcinTitle")));//课程名称
				itn.putExtra("courseMoney", StringUtils.chagneToString(data.get("bcinPrice")));//课程金额
				itn.putExtra("courseId", StringUtils.chagneToString(data.get("bcinId")));//课程ID
				itn.putExtra("microId", StringUtils.chagneToString(data.get("bmchId")));//微课ID
				BuyCourseContentActivity.showActivity(me, itn);	
			}
			break;
		case R.id.btn_request://请求跟课
			ChatActivity.showByUid(me, R.id.btn_request, buinId);
			break;
		// Opens the purchase screen with the same extras as the buy branch above, whatever the
		// course's state or price.
		case R.id.textView1://课程信息
			Intent it=new Intent();
			it.putExtra("courseName", StringUtils.chagneToString(data.get("bcinTitle")));//课程名称
			it.putExtra("courseMoney", StringUtils.chagneToString(data.get("bcinPrice")));//课程金额
			it.putExtra("courseId", StringUtils.chagneToString(data.get("bcinId")));//课程ID
			it.putExtra("microId", StringUtils.chagneToString(data.get("bmchId")));//微课ID
			BuyCourseContentActivity.showActivity(me, it);	
			break;
		default:
			break;
		}
	}
}
