/*
 * Shows one course's detail screen: a list header holds the course info, the tab buttons and a
 * review form, and a pull-to-refresh list below it holds either the course's lessons (type 0) or
 * its reviews (type 1). For a user with a uid, initData first asks the server whether this user
 * has already reviewed the course and stores the answer in sendType; for others sendType is "0".
 * Only then do init and initRightMenu wire the views. Each load runs onSlideUp, then the slide
 * listener, then onRefresh or onMore, then reflash. reflash merges the server page into the shared
 * list, fills the header from the first lesson response, and calls onRefreshComplete to re-attach
 * the adapter for the current type. State shared across these steps is list, type, sendType,
 * payStatus, isFree and oldPostion.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.BuyCourseContentAdapter;
import com.zenvavan.px.ui.CommentAdapter;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ImageUtil;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.QQWBPush;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.util.WxUtil;
import com.zenvavan.px.widget.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 购买课程内容
 */
public class BuyCourseContentActivity extends BaseActivity implements View.OnClickListener {
	private TextView comment, courseCount, courseTeacher, courseContent, coursePrice, content, send, micCourse;
	private View head;
	private CheckBox isTimelineCb;
	/**
	 * Full response of the latest lesson-list request (type 0). The share menu reads title,
	 * describe and icon from it, and doUI reads payStatus from it.
	 */
	private HashMap<String, Object> mdata;
	
	private TextView courseTitle;//课程名称
	
	/**
	 * Alias for the activity, used inside the anonymous listeners and form actions below.
	 */
	BuyCourseContentActivity me = this;
	
	/**
	 * Single list instance handed to both adapters. Tab switches clear it, so the next load
	 * anchors on the current time instead of an old item's time.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	PullToRefreshListView listView = null;
	
	BuyCourseContentAdapter bccAdapter;
	
	CommentAdapter comAdapter;
	
	/**
	 * List position that onRefreshComplete scrolls to after each load; reflash computes it.
	 */
	private int oldPostion = 0;
	/**
	 * Stays true until initCourseData has filled the header once. After that, lesson reloads no
	 * longer rewrite the header.
	 */
	private boolean headDataIsEmplt = true;
	/**
	 * Set to 1 for a paid course, whether bought or not, and to 0 for a free one. Together with
	 * payStatus it decides whether the review form may open.
	 */
	private int isFree = 0;
	private ImageView courseIcon,menu7,menu8,menu9;
	/**
	 * Owner id from the course data. Matching it against the current uid hides the send button and
	 * picks the comment adapter's mode.
	 */
	private String buinId="";
	
	/**
	 * Current list content: 0 means lessons, 1 means reviews. It selects the request URL, the time
	 * field used as anchor, and which adapter is attached.
	 */
	private int type = 0;
	/**
	 * Rating sent with a new review. CommentType maps menu_7, menu_8 and menu_9 to 0, 1 and 2.
	 */
	private int commentType=0;
	private LinearLayout menu1,menu2;
	private TextView menu3,menu4,menu5,menu6;
	private TextView courseType,courseBuy;
	/**
	 * Review state: "0" means not reviewed, "1" means a follow-up review may be added, "2" means
	 * view only. It stays empty until initData resolves, and stays empty if the isApprise reply
	 * lacks success.
	 */
	private String sendType="";
	/**
	 * Review filter 0–3 (all, good, middle, bad), sent as "type" when loading reviews.
	 */
	private int findCommentType=0;//查找评论的类型。
	private PopMenuView<String> rightMenus;
	private Intent intent;
	/**
	 * Parsed from mdata on the first lesson load; 1 means the course has been bought.
	 */
	private int payStatus=0;
	private QQWBPush push;
	/**
	 * Full URL of the course icon. Its local file name locates the cached image used for WeChat
	 * shares.
	 */
	private String imgUrl="";
	/**
	 * Built while the activity's fields initialise, with the activity as context; init registers
	 * it with the same app id.
	 */
	IWXAPI api = WXAPIFactory.createWXAPI(me, WxUtil.APP_ID, true);
	WXWebpageObject webpage = new WXWebpageObject();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.buy_course_content);
		// For logged-in users, initData defers init until the server's review-state reply arrives,
		// so the form is configured with a known sendType.
		initData();
	}
	
	/**
	 * The caller's intent must carry the extras this screen reads, such as courseId and microId;
	 * setClass only retargets it to this activity.
	 */
	public static void showActivity(Activity context,Intent intent) {
		intent.setClass(context, BuyCourseContentActivity.class);
		context.startActivity(intent);
	}
	
	public void init() {
		// Later steps write courseMoney and courseName into this same intent object, and the buy
		// button and buy() read them back from it.
		intent = getIntent();
		api.registerApp(WxUtil.APP_ID);
		
		head = getLayoutInflater().inflate(R.layout.buy_course_content_head, null);
		courseIcon = (ImageView) head.findViewById(R.id.icon);
		courseTitle = (TextView) head.findViewById(R.id.name);
		coursePrice = (TextView)head.findViewById(R.id.money);
		courseBuy = (TextView) head.findViewById(R.id.buy);
		courseType = (TextView)head.findViewById(R.id.type);
		courseCount = (TextView)head.findViewById(R.id.course_count);
		courseTeacher = (TextView)head.findViewById(R.id.teacher);
		courseContent = (TextView)head.findViewById(R.id.content);
		menu1=  (LinearLayout) head.findViewById(R.id.menu_1);
		menu2=  (LinearLayout) head.findViewById(R.id.menu_2);
		menu3 =  (TextView) head.findViewById(R.id.menu_3);
		menu4=  (TextView) head.findViewById(R.id.menu_4);
		menu5=  (TextView) head.findViewById(R.id.menu_5);
		menu6 = (TextView) head.findViewById(R.id.menu_6);
		menu7 = (ImageView) head.findViewById(R.id.menu_7);
		menu8 = (ImageView) head.findViewById(R.id.menu_8);
		menu9= (ImageView) head.findViewById(R.id.menu_9);
		content = (TextView)head.findViewById(R.id.comment_content);
		int width=0;
		// Uses the shorter screen side so the button widths work in either orientation. For
		// example, 1080x1920 gives width 1080, which makes the tab buttons 360 wide and the filter
		// tabs 270.
		if(PhoneUtils.getDisplyer(me)[0]>PhoneUtils.getDisplyer(me)[1]) {
			width=PhoneUtils.getDisplyer(me)[1];
		}else {
			width=PhoneUtils.getDisplyer(me)[0];
		}
		LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams(
				width / 3, ViewGroup.LayoutParams.MATCH_PARENT);
		micCourse = (TextView)head.findViewById(R.id.mic_course);
		micCourse.setLayoutParams(lin);
		comment = (TextView)head.findViewById(R.id.comment);
		comment.setLayoutParams(lin);
		send = (TextView)head.findViewById(R.id.send_comment);
		send.setLayoutParams(lin);	
		LinearLayout req=(LinearLayout) head.findViewById(R.id.btn_request);
		req.setLayoutParams(lin);
		req.setOnClickListener(this);
		LinearLayout collection=(LinearLayout) head.findViewById(R.id.collection);
		collection.setLayoutParams(lin);
		collection.setOnClickListener(this);
		LinearLayout share=(LinearLayout) head.findViewById(R.id.share);
		share.setLayoutParams(lin);
		share.setOnClickListener(this);
		LinearLayout.LayoutParams lln = new LinearLayout.LayoutParams(
				width / 4, ViewGroup.LayoutParams.MATCH_PARENT);
		menu3.setLayoutParams(lln);	
		menu3.setOnClickListener(this);
		menu4.setLayoutParams(lln);
		menu4.setOnClickListener(this);
		menu5.setLayoutParams(lln);
		menu5.setOnClickListener(this);
		menu6.setLayoutParams(lln);
		menu6.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		micCourse.setOnClickListener(this);
		comment.setOnClickListener(this);
		send.setOnClickListener(this);
		//判断是否评论过该课程,type=1追加评论，2只能查看评论
		if(sendType.equals("1")){
			send.setText("追加评价");
			head.findViewById(R.id.linearLayout2).setVisibility(View.GONE);
		}else if(sendType.equals("2")){
			send.setVisibility(View.GONE);
		}
		courseBuy.setOnClickListener(this);
		head.findViewById(R.id.ok).setOnClickListener(this);
		menu7.setOnClickListener(this);
		menu8.setOnClickListener(this);
		menu9.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// On older Android releases the header has to be added before setAdapter is called.
		listView.addHeaderView(head);
		// Both adapters wrap the same list. onRefreshComplete decides which one is attached.
		bccAdapter=new BuyCourseContentAdapter(me, list, StringUtils.chagneToString(intent.getStringExtra("microId")),listView);
		comAdapter = new CommentAdapter(me, list, StringUtils.chagneToString(intent.getStringExtra("microId")), listView,commentType);
		listView.setAdapter(bccAdapter);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Direction 2 is the pull-down refresh anchored on the first item; any other
				// direction loads more, anchored on the last item.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		// Replying opens ReplyCommentActivity. A RESULT_OK result with request code REPLY_COMMENT
		// is then posted as a reply in onActivityResult.
		comAdapter.setOnOnReplyClickListener(new CommentAdapter.OnReplyClickListener() {
			@Override
			public void onClick(String id, String name) {
				ReplyCommentActivity.showActivity(me,id, name,R.id.ok);
				
			}
		});
		// The first load uses type 0, so it fetches lessons and also fills the header through
		// doUI.
		listView.onSlideUp();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		//课程微评
		case R.id.comment:
			menu1.setVisibility(View.VISIBLE);
			menu2.setVisibility(View.GONE);
			changeBtnColor(1);
			// After the list is cleared, onRefresh and onMore fall back to the current time, so
			// the new tab starts from the newest entries.
			list.clear();
			type = 1;
			listView.onSlideUp();
			break;
		//微课程
		case R.id.mic_course:
			menu1.setVisibility(View.GONE);
			menu2.setVisibility(View.GONE);
			changeBtnColor(0);
			list.clear();
			type = 0;
			listView.onSlideUp();
			break;
		case R.id.send_comment:
			// The form opens for a bought course or a free one. isFree 1 with payStatus 0 is a
			// paid course not yet bought, which only gets a toast. type is not changed, so the
			// list is just emptied under the form.
			if(payStatus==1||isFree==0) {//判断免费的状态或者是否已购买的状态,跳出发表评论的状态
				menu1.setVisibility(View.GONE);
				menu2.setVisibility(View.VISIBLE);
				changeBtnColor(2);
				list.clear();
				bccAdapter.setData(list,payStatus+"", isFree+"");//评论时,重新设置下购买状态和免费状态
				comAdapter.setData(list,0);
				bccAdapter.notifyDataSetChanged();
				comAdapter.notifyDataSetChanged();
			}else if(payStatus==0&&isFree==1){//如果是未购买，并且是收费的。不能评论。
				MessageBox.toast(me,"购买后才能发表评价");
			}
			break;
		case R.id.ok:
				String content1 = StringUtils.chagneToString(content.getText());
				if(StringUtils.isBlank(content1)){
					MessageBox.toast(me,"请输入评论内容");
				}else if(sendType.equals("0")){//说明尚未评论，可以发表评论
					sendComment(content1,null,0);
				}else if(sendType.equals("1")){//说明课程微评中可以追加评论
					sendComment(content1, null,1);
				}
			break;
		case R.id.btn_request://发起聊天
			ChatActivity.showByUid(me,0,buinId);
			break;
		case R.id.collection://收藏
					new AsyncFormAction(me, R.id.listview) {
						@Override
						public boolean start() {
							this.setUrl("http://www.course-host.example/pxs/course/enshrine/add.htm");
							this.addParam("courseId", me.intent.getStringExtra("courseId"));
							// The stored schoolId value is comma-separated and its second part is
							// the school id; a value without a comma throws here.
							this.addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
							return super.start();
						}
						@Override
						public void handle(HashMap<String, Object> result) {
							// A missing or non-Boolean "success" fails on unboxing; the server's
							// info text is shown only when the add succeeded.
							boolean b = (Boolean) result.get("success");
							if (b) {
								MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							}
						}
					}.start(); 	
			break;
		case R.id.share://以下是分享
			int [] location=new int[2]; 
			View client  = findViewById(R.id.share);
			client.getLocationOnScreen(location);
			float w = me.getResources().getDimensionPixelSize(R.dimen.share_pop_width);
			float scale = PhoneUtils.getScale(me);
			// Centres a 20dp-wide arrow in the popup. Example: w=300 and scale=2 give
			// start=(300-40)/2=130. With btnW=360, 360/3+360=480 is above 300, so no shift is made
			// and the arrow spans 130 to 150.
			int start = (int) ((w - 20*scale)/2);
			int btnW= client.getRight()-client.getLeft();
			if (w > (btnW/3+btnW)) {
				start= (int) (start +(btnW/2-20*scale));
			}
			Log.i("home...", "start:"+start);
			LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) rightMenus.client.getLayoutParams();
			lpc.width = (int) w;
			rightMenus.client.setArrowEndX((int) (start+10*scale));
			rightMenus.client.setArrowStartX(start);
			//设置右边距为0
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel.getLayoutParams();
			// Aligns the popup's right edge with the screen's right edge; a 1080-pixel-wide screen
			// with w=300 gives a left margin of 780.
			lp.leftMargin = (int) (PhoneUtils.getDisplyer(me)[0]-w);
			rightMenus.showAtLocation(client);
			break;
		case R.id.menu_3:
			changeColor(0);
			break;
		case R.id.menu_4:
			changeColor(1);
			break;
		case R.id.menu_5:
			changeColor(2);
			break;
		case R.id.menu_6:
			changeColor(3);
			break;
		case R.id.menu_7:
			// menu_7, menu_8 and menu_9 pass 2, 1 and 0; CommentType turns these into commentType
			// 0, 1 and 2.
			CommentType(2);
			break;
		case R.id.menu_8:
			CommentType(1);
			break;
		case R.id.menu_9:
			CommentType(0);
			break;
		//关闭页面
		case R.id.cancel:
			me.finish();
			break;
		//购买
		case R.id.buy:
			// courseMoney comes from initCourseData; a null or non-numeric value throws here. A
			// price of 0 just closes the screen instead of ordering.
			float num =Float.valueOf(me.intent.getStringExtra("courseMoney"));
			if(num==0){
				me.finish();
			}else{
				buy();
			}
			break;
		}
		
	}
	/**
	 * 全部，好，中，差颜色改变
	 * @param type
	 */
	public void changeColor(int type){
		// Resets all four filter tabs, highlights the chosen one, stores the filter and reloads
		// from the newest entries. A value outside 0–3 highlights nothing but still reloads.
		this.menu3.setBackgroundResource(R.drawable.course_comment_back);
		this.menu4.setBackgroundResource(R.drawable.course_comment_back);
		this.menu5.setBackgroundResource(R.drawable.course_comment_back);
		this.menu6.setBackgroundResource(R.drawable.course_comment_back);
		this.findCommentType=type;
		switch (type) {
		case 0:
			menu3.setBackgroundResource(R.drawable.course_comment_select);
			break;
		case 1:
			menu4.setBackgroundResource(R.drawable.course_comment_select);
			break;
		case 2:
			menu5.setBackgroundResource(R.drawable.course_comment_select);
			break;
		case 3:
			menu6.setBackgroundResource(R.drawable.course_comment_select);
		}
		list.clear();
		listView.onSlideUp();
	}
	
	/**
	 * Same reset-then-highlight pattern for the three main tabs: 0 is lessons, 1 is reviews and 2
	 * is the review form. It changes only colours and loads nothing.
	 */
	public void changeBtnColor(int i) {
		micCourse.setBackgroundResource(R.color.white);
		micCourse.setTextColor(Color.BLACK);
		comment.setBackgroundResource(R.color.white);
		comment.setTextColor(Color.BLACK);
		send.setBackgroundResource(R.color.white);
		send.setTextColor(Color.BLACK);
		switch (i) {
		case 0:
			micCourse.setBackgroundResource(R.drawable.buy_course_green_btn);
			micCourse.setTextColor(Color.WHITE);
			break;
		case 1:
			comment.setBackgroundResource(R.drawable.buy_course_green_btn);
			comment.setTextColor(Color.WHITE);
			break;
		case 2:
			send.setBackgroundResource(R.drawable.buy_course_green_btn);
			send.setTextColor(Color.WHITE);
			break;
		}
	}
	
	/**
	 * Logged-out users go to login. Otherwise an order is created for the course id and price
	 * taken from the activity's intent.
	 */
	public void buy(){
		if(ZenvavanContext.loginState!=ZenvavanContext.LOGIN_IN){
			LoginActivity.showActivity(me);
		}else{
			new AsyncFormAction(me, R.id.listview) {

				@Override
				public boolean start() {
					this.setUrl("http://www.course-host.example/pxs/eback/IndentController/addIndentInfo.htm");
					this.addParam("bcinId", me.intent.getStringExtra("courseId"));
					this.addParam("price", me.intent.getStringExtra("courseMoney"));
					this.addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					// A false "indentInfo" continues to payment with one-element arrays of name,
					// order id and price, then closes this screen; a true value does nothing here.
					boolean b = (Boolean) result.get("indentInfo");
					if(!b){
						Intent inte=new Intent();
						inte.putExtra("name", new String[]{me.intent.getStringExtra("courseName")});
						inte.putExtra("bideId", new String[]{StringUtils.chagneToString(result.get("biinId"))});
						inte.putExtra("bcinId",intent.getStringExtra("courseId"));
						inte.putExtra("price", new String[]{StringUtils.chagneToString(result.get("tranPrice"))});
						PaymentActivity.showActivity(me, inte);
						me.finish();
					}
				}
				
			}.start(); 
		}
	}

	protected void initRightMenu() {
		// Builds the share popup. Its item ids 2–6, added below, are the cases handled in the
		// selection listener.
		rightMenus = new PopMenuView<String>(me, null, R.layout.pop_listview);

		rightMenus.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<String>() {
			@Override
			public void onItemSelected(View v, int position,
					MenuItem<String> result) {
				if (result != null) {
					String title = (String)mdata.get("title");
					String content = (String) mdata.get("describe");
					if(content==null)content="";
					String img = (String)mdata.get("icon");
					String videoImg="";
					String url = null;
					if (StringUtils.isNotBlank(videoImg)) {
						url = PXUtils.getUrl(videoImg);
					} else if (StringUtils.isNotBlank(img)) {
						// The icon field may hold several paths separated by '*', and only the
						// first one is used; "a.jpg*b.jpg" yields the URL for a.jpg.
						url = PXUtils.getUrl(img.split("\\*")[0]);
					}
					switch (result.getId()) {
					// Items 2 and 3 build the same QQWBPush payload, with the course page link
					// plus title, description and image. They differ only in the share call.
					case 2:
						push = new QQWBPush(me, 
								"我喜欢了学习屋上的微课程,很有意思哦", title, 
								"http://www.course-host.example/front/wkcinfo.htm"
								+ "?id=" + me.getIntent().getStringExtra("courseId"),
								content
								, url, 
								"来自学习屋","http://www.course-host.example/pxs/front/wkcinfo.htm"
								+ "?id=" + me.getIntent().getStringExtra("courseId"));

						push.share();
						break;
					case 3:
						push = new QQWBPush(me, 
								"我喜欢了学习屋上的微课程,很有意思哦", title, 
								"http://www.course-host.example/front/wkcinfo.htm"
								+ "?id=" + me.getIntent().getStringExtra("courseId"),
								content
								, url, 
								"来自学习屋","http://www.course-host.example/pxs/front/wkcinfo.htm"
								+ "?id=" + me.getIntent().getStringExtra("courseId"));

						push.shareQzone();
						break;
					// Item 4 reposts the course into the user's own space. The success toast is
					// shown for any reply the form action delivers to handle.
					case 4:
						if(ZenvavanContext.loginState!=ZenvavanContext.LOGIN_IN){
							LoginActivity.showActivity(me);
						}else{
						new AsyncFormAction(me,R.id.listview) {
						
							@Override
							public boolean start() {
								this.setUrl("http://www.course-host.example/pxs/course/CourseController/addCourseReprint.htm");
								this.addParam("courseId",getIntent().getStringExtra("courseId"));
								return super.start();
							}

							@Override
							public void handle(HashMap<String, Object> result) {
								MessageBox.toast(me, "分享成功。");
							}
						}.start();
						}
						break;
					case 5:
						if(ZenvavanContext.loginState!=ZenvavanContext.LOGIN_IN){
							LoginActivity.showActivity(me);
						}else{
						
						Bitmap b=null;
						File f = null;
						WxUtil ws = new WxUtil();
						// The bitmap is read from the image cache file named after imgUrl and
						// scaled to 90x90. If no cached file exists, a null bitmap is passed on.
						// The final argument is 1 here and 0 for item 6.
						if(url!=null) {
							String localFileName = PXUtils
									.getLocalFileName(imgUrl);
							 f = new File(ZenvavanContext.getImgCacheDir(),
									localFileName);
							
						}
						if (f != null && f.exists()) {
							b = ws.getBitmap(f
									.getAbsolutePath());
							b = ImageUtil
									.zoomBitmap(b, 90, 90);
						}
						ws.shareByWXToSpace(me, "http://www.course-host.example/front/wkcinfo.htm?id="+me.getIntent().getStringExtra("courseId"), "我喜欢了学习屋上的微课程,很有意思哦", "", b, 1);
						}
						break;
					case 6:
						if(ZenvavanContext.loginState!=ZenvavanContext.LOGIN_IN){
							LoginActivity.showActivity(me);
						}else{
						Bitmap b1=null;
						File f1 = null;
						WxUtil ws1 = new WxUtil();
						if(url!=null) {
							String localFileName = PXUtils
									.getLocalFileName(imgUrl);
							
							f1 = new File(ZenvavanContext.getImgCacheDir(),
									localFileName);
								
						}
						if (f1 != null && f1.exists()) {
							b1 = ws1.getBitmap(f1
									.getAbsolutePath());
							b1 = ImageUtil
									.zoomBitmap(b1, 90, 90);
						}
						ws1.shareByWXToSpace(me, "http://www.course-host.example/front/wkcinfo.htm?id="+me.getIntent().getStringExtra("courseId"), "我喜欢了学习屋上的微课程,很有意思哦", "", b1, 0);
						}
						break;
					}
				}
			}
		});

		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();
		menuDatas.add(new MenuItem<String>(2, "分享到腾讯微博", R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(3, "分享到腾讯空间", R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(4, "分享到我的空间", 0));
		menuDatas.add(new MenuItem<String>(5, "分享到微信好友", R.drawable.wx_1));
		menuDatas.add(new MenuItem<String>(6, "分享到微信朋友圈", R.drawable.wx_1));
		rightMenus.setData(menuDatas);
		// Starting arrow offsets for the popup; each share click replaces them with values
		// computed from the button's position.
		int scale=(int) PhoneUtils.getScale(me);
		rightMenus.client.setArrowEndX(scale*-45);
		rightMenus.client.setArrowStartX(scale*-60);

	}
	
	/**
	 * Fills the header from the first lesson-list response and derives isFree, price visibility
	 * and the send button's state.
	 */
	public void initCourseData(HashMap<String, Object> result) {
		buinId=StringUtils.chagneToString(result.get("buinId"));
		ZenvavanContext.loadUserIcon(me, StringUtils.chagneToString(result.get("icon")), courseIcon, 1);
		imgUrl = PXUtils.getUrl(StringUtils.chagneToString(result.get("icon")));
		courseTitle.setText(StringUtils.chagneToString(result.get("title")));
		// Stores price and title on the activity's intent so buy() and the buy button can read
		// them later.
		intent.putExtra("courseMoney", StringUtils.chagneToString(result.get("price")));
		intent.putExtra("courseName", StringUtils.chagneToString(result.get("title")));
		//判断收费与否，分类型
		if(StringUtils.chagneToString(result.get("payStatus")).equals("0")&&(result.get("price")!=null&&Float.valueOf(StringUtils.chagneToString(result.get("price")))>0)){//收费课程
			this.isFree=1;
			coursePrice.setText("￥"+Float.valueOf(StringUtils.chagneToString(result.get("price"))));
		}else if(StringUtils.chagneToString(result.get("payStatus")).equals("1")){
			this.isFree=1;//已购买的也为可以评论的课程类型
			courseBuy.setVisibility(View.GONE);
			coursePrice.setText("已购买");
		}else{//免费课程
			this.isFree=0;
			courseBuy.setVisibility(View.GONE);
			coursePrice.setText("免费");
		}
		if(isFree==0){
			coursePrice.setVisibility(View.GONE);
		}else if(isFree==1){
			coursePrice.setVisibility(View.VISIBLE);
		}
		String s=result.get("type")+"";
		//判断是自己的课程 还是他人的课程
		if(PXUtils.getUid(me)!=null&&PXUtils.getUid(me).equals(buinId)){
			send.setVisibility(View.GONE);
		}else{
			send.setVisibility(View.VISIBLE);
		}
		courseCount.setText(StringUtils.chagneToString(result.get("lesson")));
		courseTeacher.setText(StringUtils.chagneToString(result.get("nickname")));
		// describe must be present, because toString on a null value throws.
		courseContent.setText("教学大纲："+result.get("describe").toString());
		headDataIsEmplt = false;
	}
	
	/**
	 * 评论的类型
	 * @param type
	 */
	public void CommentType(int type){
		this.menu7.setBackgroundResource(R.drawable.radio);
		this.menu8.setBackgroundResource(R.drawable.radio);
		this.menu9.setBackgroundResource(R.drawable.radio);
		switch (type) {
		case 0:
			menu9.setBackgroundResource(R.drawable.radio_select);
			commentType=2;
			break;
		case 1:
			menu8.setBackgroundResource(R.drawable.radio_select);
			commentType=1;
			break;
		case 2:
			menu7.setBackgroundResource(R.drawable.radio_select);
			commentType=0;
			break;
		}
		
	}
	/**
	 * type 0 posts a new review with commentType, 1 posts a follow-up review, and 2 posts a reply
	 * to review bccoId. Every kind sends the text as content and requires login.
	 */
	public void sendComment(final String text,final String bccoId,final int type) {
		if(ZenvavanContext.loginState!=ZenvavanContext.LOGIN_IN){
			LoginActivity.showActivity(me);
		}else{
				new AsyncFormAction(me, R.id.listview) {
	
					@Override
					public boolean start() {
						if (type == 0) {
							//发表课程评论
							setUrl("http://www.course-host.example/pxs/mobile/courseApprise/addApprise.htm");
							addParam("cid", me.intent.getStringExtra("courseId"));
							addParam("type", commentType+"");
						} else if(type==1){
							setUrl("http://www.course-host.example/pxs/mobile/courseApprise/addChaseApprise.htm");
							addParam("cid", me.intent.getStringExtra("courseId"));
						}else if (type == 2) {
							setUrl("http://www.course-host.example/pxs/mobile/courseApprise/addAppriseReply.htm");
							addParam("caId", bccoId+"");
						}
						addParam("content", text);
						return super.start();
					}
	
					@Override
					public void handle(HashMap<String, Object> result) {
						content.setText("");
						MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
						// Moves sendType one step, from "0" to "1" or from "1" to "2", whichever
						// kind was sent, so a reply also advances it. The screen then switches to
						// the review tab and reloads.
						if(sendType.equals("0")){
							sendType="1";
							send.setText("追加评价");
							head.findViewById(R.id.linearLayout2).setVisibility(View.GONE);
						}else if(sendType.equals("1")){
							sendType="2";
							send.setVisibility(View.GONE);
						}
						menu1.setVisibility(View.VISIBLE);
						menu2.setVisibility(View.GONE);
						changeBtnColor(1);
						list.clear();
						me.type = 1;
						listView.onSlideUp();
					}
				}.start();
		}
	}
	
	/**
	 * 初始化数据
	 */
	public void initData(){
		// Without a uid the review state is not asked for; sendType "0" offers a new review.
		if(PXUtils.getUid(me)==null){//说明没有登陆,则直接显示页面..不去请求服务器获得数据
			sendType="0";
			init();
			initRightMenu();
		}else{//说明登陆了，判断是否评论过
			new AsyncFormAction(me, R.id.listview){
				@Override
				public boolean start() {
					this.setUrl("http://www.course-host.example/pxs/mobile/courseApprise/isApprise.htm");
					this.addParam("cid", getIntent().getStringExtra("courseId"));
					return super.start();
				}
				@Override
				public void handle(HashMap<String, Object> result) {
					// If success is false, sendType keeps its previous value, but init and
					// initRightMenu still run.
					boolean b = (Boolean) result.get("success");
					
					if (b) {
						sendType=StringUtils.chagneToString(result.get("type"));
					}
					init();
					initRightMenu();
				}
			}.start();
		}
	}
	
	/**
	 * Loads older entries. The anchor is the last item's bmchTime for lessons or ctime for
	 * reviews, and the current time, formatted by PXUtils.df, when the list is empty.
	 */
	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			if (type == 0)
				reflash(slide, StringUtils.chagneToString(list.get(list
						.size() - 1).get("bmchTime")));
			else if (type == 1)
				reflash(slide, StringUtils.chagneToString(list.get(list
						.size() - 1).get("ctime")));
		}
	}

	/**
	 * Loads newer entries, anchored on the first item's time field, with the same fallback to now
	 * for an empty list.
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide,PXUtils.df.format(new Date()));
		} else {
			if (type == 0)
				reflash(slide,StringUtils.chagneToString(list.get(0).get("bmchTime")));
			else if (type == 1)
				reflash(slide,StringUtils.chagneToString(list.get(0).get("ctime")));
		}
	}

	/**
	 * Sends a 10-item page request for the current type and merges the reply into list. The header
	 * and counts are updated in doUI.
	 */
	private void reflash(final int slide, final String time) {
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				if (type == 0) {//加载微课程列表
					this.setUrl("http://www.course-host.example/pxs/mobile/weicourse/findListByCourseId.htm");
					this.addParam("results", "10");
					this.addParam("time", time);
					this.addParam("direction", slide + "");
					this.addParam("courseId", me.intent.getStringExtra("courseId"));
				} else if (type == 1) {
					this.setUrl("http://www.course-host.example/pxs/mobile/courseApprise/getAppriseList.htm");
					this.addParam("cid", me.intent.getStringExtra("courseId"));
					this.addParam("results", "10");
					this.addParam("time", time);
					this.addParam("type", findCommentType+"");
					this.addParam("direction", slide + "");
				}
				// When the request is not sent, the pull indicator is still closed. start reports
				// true in every case.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					// Unparseable JSON ends handle silently; doUI then fails to parse as well, and
					// the refresh is never completed.
					return;
				}

				ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) resultData
						.get("data");
				// Only lesson replies replace mdata, so the course fields it holds stay from the
				// last lesson load.
				if(type==0)
					mdata=resultData;
				//判断如果是下拉
				if(slide==2){
					// Pull-down keeps the same row in view by skipping the prepended items; first
					// visible 3 plus 10 new items gives 13.
					oldPostion=listView.getFirstVisiblePosition()+data.size();
				}else{
					int currentSize = me.list.size();
					int newDataSize = data.size();
					// For a load-more, the position points at the first new item within the
					// 30-item cap. For example, 8 current and 10 new give 8, while 25 current and
					// 10 new total 35, giving 30-10=20.
					if (currentSize + newDataSize <= 30)
						oldPostion = currentSize;
					else
						oldPostion = 30 - newDataSize;
				}
				// fillData merges by "id" into a list capped at 30 items, with slide as the
				// direction.
				me.list = ListHelper.fillData(me.list,data, "id", 30, slide);
			}
			
			@Override
			public void doUI(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					return;
				}
			if(headDataIsEmplt){
				if(type==0){
					// Reads mdata, which handle stores from this same lesson reply.
					payStatus=Integer.parseInt(StringUtils.chagneToString(mdata.get("payStatus")));
					initCourseData(resultData);
				}
			}
			if(type==1){
				// The review reply's dataNum map supplies the counts shown on the four filter
				// tabs.
				HashMap<String, Object> map=(HashMap<String, Object>) resultData.get("dataNum");
				//设置评论总数
				menu3.setText("全部("+StringUtils.chagneToString(map.get("appraiseNum"))+")");
				menu4.setText("好评("+StringUtils.chagneToString(map.get("goodNum"))+")");
				menu5.setText("中评("+StringUtils.chagneToString(map.get("middleNum"))+")");
				menu6.setText("差评("+StringUtils.chagneToString(map.get("badNum"))+")");
			}else if(type==0){//判断价格和购买按钮是否可见
				if(isFree==0){
					coursePrice.setVisibility(View.GONE);
					courseBuy.setVisibility(View.GONE);
				}else if(isFree==1){
					coursePrice.setVisibility(View.VISIBLE);
					courseBuy.setVisibility(View.VISIBLE);
				}
				// The buy button is hidden for a price of 0 or below, or for a course already
				// bought, even when isFree showed it just above.
				if(Float.valueOf(StringUtils.chagneToString(resultData.get("price")))<=0||StringUtils.chagneToString(resultData.get("payStatus")).equals("1")){
					courseBuy.setVisibility(View.GONE);
				}
			}
			
			me.onRefreshComplete(slide);
			
			}
		}.start();
	}

	private void onRefreshComplete(int state) {
		// The adapter for the current type is re-attached on every load. The course owner gets
		// comment mode 1 and everyone else mode 0.
		if(type==0){
			bccAdapter.setData(list,payStatus+"", isFree+"");
			listView.setAdapter(bccAdapter);
			bccAdapter.notifyDataSetChanged();
		}else if(type==1){
			if (buinId.equals(UserDao.getuid(me))) {
				comAdapter.setData(list,1);
			} else {
				comAdapter.setData(list,0);
			}
			listView.setAdapter(comAdapter);
			comAdapter.notifyDataSetChanged();
		}

		listView.onRefreshComplete();
		// Restores the position computed in handle, so new rows do not move the user's view.
		listView.setSelection(oldPostion);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RequestCode.REPLY_COMMENT:
				// A returned reply is posted as a type 2 comment on the review whose id came back.
				sendComment(data.getStringExtra("content"), data.getStringExtra("id"),2);
				break;
			}
		}
	}

	/**
	 * Yields the given prefix followed by the current milliseconds, or the milliseconds alone for
	 * null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
