/*
 * Shows one course with its comment thread. The static showActivity overloads fetch the course
 * record over HTTP, wrap its "data" map in an IntentEntity parcel and start this activity with it.
 * Each onResume runs initData, which reads that parcel, fills the list header, clears the loaded
 * comments and asks the list to slide up. Slide callbacks call reflash, which pages comments by a
 * createtime cursor and merges them into the shared datas list, capped at 30. The field data (the
 * course map), datas, oldPostion and the single AudioPlayer are shared by the menus, click
 * handlers and network callbacks.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.entity.AudioPlayer;
import com.zenvavan.px.entity.FileProperty;
import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.entity.TopicAtt;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.CourseCommentAdapter;
import com.zenvavan.px.ui.CourseCommentAdapter.OnReplyClickListener;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.PopMenuView.OnMenuItemSelectedListener;
import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.FileDownloading;
import com.zenvavan.px.util.FileDownloading.OnComplationLoading;
import com.zenvavan.px.util.ImageUtil;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnPlayerListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.QQWBPush;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.WxUtil;
import com.zenvavan.px.widget.MsgEditPanel;
import com.zenvavan.px.widget.MsgEditPanel.OnCompletedAudioListener;
import com.zenvavan.px.widget.MsgEditPanel.OnSubmitLisenter;
import com.zenvavan.px.widget.MultimediaPanel;
import com.zenvavan.px.widget.MultimediaPanel.VideoPlayListener;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles its own click ids (cancel, btn_request, share, close, btn_course) in onClick and wires
 * every other listener inline in init.
 */
public class CourseContentActivity extends BaseActivity implements OnClickListener {
	private PullToRefreshListView mListView;
	private CourseCommentAdapter adapter;
	/**
	 * Alias for the activity, used inside the many anonymous listeners and form actions below.
	 */
	private CourseContentActivity me = this;
	private String courseId;
	/**
	 * Loaded comments. Index 0 is the cursor edge for refresh and the last entry is the edge for
	 * "more". reflash replaces this reference with the list returned by ListHelper.fillData.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	private Button btnRequest;
	private View head;
	private MsgEditPanel tool;
	private TextView tvUserName;
	private MultimediaPanel multPanel;
	private TextView tvCommentCount;
	private TextView tvReprintCount;
	private View replyPanel;
	private TextView replyedUser;
	private TextView teacher;
	private TextView describe;
	private ImageView ivUserIcon;
	private View closeReply;
	/**
	 * Starts as null. initData only replaces it with courseId when it equals "0", and
	 * createIndexBtn passes it on as the course id.
	 */
	private String parentId;
	private String userId = "";
	private TextView tvCourseTitle;
	private TextView tvCourseContent;
	private ViewGroup attPanel;
	private CheckBox isTimelineCb;
	private PopMenuView<String> rightMenus;
	private PopMenuView<String> longMenus;
	private AudioPlayer player;
	/**
	 * Course map from the launching intent, set in initData on resume. Share, delete and button
	 * handlers read it, so they depend on onResume having run.
	 */
	private HashMap<String, Object> data;
	/**
	 * Absolute cover URL set in setHeadData. Share items 5 and 6 derive the cached thumbnail file
	 * name from it.
	 */
	private String imgUrl = "";
	private QQWBPush push;
	private TextView question;
	private TextView answer;
	private LinearLayout layout;
	/**
	 * List position restored by onRefreshComplete after each load, computed in reflash.
	 */
	private int oldPostion = 0;
	private LinearLayout lin1;
	private TextView lable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which init calls next; Android rejects window features
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent matters because the following onResume calls initData, which
		// reads the "result" parcel from getIntent(). courseId is refreshed here because init is
		// not run again.
		this.setIntent(intent);
		this.courseId = intent.getStringExtra("id");
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the header is rebuilt and the comment list reloaded from
		// scratch each time the screen returns.
		initData();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any playing comment audio once the screen is no longer visible.
		if (player != null)
			player.stop();
	}

	/**
	 * Opens by course id with no resolve flag. resId is passed through to AsyncFormAction.
	 */
	public static void showActivity(Activity context, String cid, int resId) {
		loadCourseInfo(context, cid, null, null, resId, 0, null);
	}

	public static void showActivity(Activity context, String cid, int resId,
			int isResolve, String id) {
		loadCourseInfo(context, cid, null, null, resId, isResolve, id);
	}

	/**
	 * Passes a null cid, so loadCourseInfo's start() sets no URL or wcId for this path.
	 */
	public static void showActivity(Activity context, String pid, String index,
			int resId) {
		loadCourseInfo(context, null, pid, index, resId, 0, null);

	}

	/**
	 * Loads the course first and only then starts the activity, so the new screen always receives
	 * the server's "data" map as its "result" extra.
	 */
	private static void loadCourseInfo(final Activity context,
			final String cid, final String pid, final String index,
			final int resId, final int  isResolve,
			final String id) {

		new AsyncFormAction(context, resId) {
			@Override
			public boolean start() {
				
				// Only a non-null cid sets the endpoint and the wcId parameter.
				if (cid != null) {
					setUrl("http://www.courses.example/pxs/mobile/weicourse/getChildInfo.htm");
					addParam("wcId", cid);
				} 
				return super.start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				// The course map travels as a Parcelable IntentEntity, which initData unwraps with
				// getMap().
				IntentEntity ie = new IntentEntity((HashMap<String, Object>) result.get("data"));
				mBundle.putParcelable("result", ie);
				intent.putExtras(mBundle);
				// Both extras are sent as strings. A null cid becomes the text "null" through
				// concatenation.
				intent.putExtra("isResolve", isResolve+"");
				intent.putExtra("id", cid+"");
				intent.setClass(context, CourseContentActivity.class);
				context.startActivity(intent);
			}
		}.start();
	}

	/**
	 * Builds the screen once: the reply panel, the pull-to-refresh list with a header holding the
	 * course details, the comment adapter, the popup menus and the comment editor.
	 */
	public void init() {
		setContentView(R.layout.course_content);
		findViewById(R.id.share).setOnClickListener(this);
		this.courseId = getIntent().getStringExtra("id");
		replyPanel = findViewById(R.id.reply_panel);
		replyPanel.setVisibility(View.GONE);
		replyedUser = (TextView) findViewById(R.id.reply_text);
		closeReply = findViewById(R.id.close);
		closeReply.setOnClickListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				// Direction 2 loads newer comments through onRefresh. Any other value pages older
				// ones through onMore.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		// The header is added to the list with addHeaderView, so list positions are offset by the
		// header count, as the long-click handler accounts for.
		head = getLayoutInflater()
				.inflate(R.layout.course_content_head_item, null);
		multPanel = (MultimediaPanel) head.findViewById(R.id.midea_panel);
		ivUserIcon = (ImageView) head.findViewById(R.id.icon);
		tvUserName = (TextView) head.findViewById(R.id.name);
		btnRequest = (Button) head.findViewById(R.id.btn_request);
		btnRequest.setOnClickListener(this);
		teacher = (TextView) head.findViewById(R.id.teacher);
		lable = (TextView) head.findViewById(R.id.lable);
		describe = (TextView) head.findViewById(R.id.textView);
		question = (TextView) head.findViewById(R.id.question);
		answer = (TextView) head.findViewById(R.id.answer);
		layout = (LinearLayout) head.findViewById(R.id.layout);
		// The exercise and answer buttons each take half of the first value from getDisplyer. For
		// example, a value of 1080 gives each button a width of 540.
		int widthDp = PhoneUtils.getDisplyer(me)[0];
		LayoutParams lla = new LayoutParams(widthDp/2,
				LayoutParams.MATCH_PARENT);
		question.setLayoutParams(lla);
		answer.setLayoutParams(lla);

		// Opening exercises finishes this screen, whereas the answer list below leaves it on the
		// back stack.
		question.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("micrId", courseId);
				ExerciseActivity.showActivity(me, intent);
				me.finish();
			}
		});
		answer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("courseId", courseId);
				ResolveListActivity.showActivity(me, intent);
			}
		});
		teacher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeOtherActivity.show(me, userId, R.id.cancel);
			}
		});

		tvCourseTitle = (TextView) head.findViewById(R.id.title);
		tvCourseTitle.setText("");
		tvCourseContent = (TextView) head.findViewById(R.id.content);
		tvCourseContent.setText("");
		attPanel = (ViewGroup) head.findViewById(R.id.att_panel);
		lin1 = (LinearLayout) head.findViewById(R.id.line_1);
		tvCommentCount = (TextView) head.findViewById(R.id.comment_count);
		tvReprintCount = (TextView) head.findViewById(R.id.reprint_count);
		mListView.addHeaderView(head);
		// The adapter is given the same datas list. onRefreshComplete hands it the new list again
		// because reflash replaces the field.
		adapter = new CourseCommentAdapter(me, mListView, datas, 0);
		adapter.setOnPlayerListener(new OnPlayerListener() {

			@Override
			public void onPlayer(String file, TextView tv, ImageView icon,
					ImageView icon2, ProgressBar loadPb) {
				me.palyer(mListView, file, null, tv, icon, icon2, loadPb);
			}
		});
		// Shows the reply bar. submit later chooses the reply endpoint when adapter.selUid is set.
		adapter.setOnOnReplyClickListener(new OnReplyClickListener() {

			@Override
			public void onClick(String userName) {
				replyedUser.setText("回复:" + userName);
				replyPanel.setVisibility(View.VISIBLE);
			}
		});

		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts the header count so p indexes datas. A long press on the header gives
				// p < 0 and is ignored.
				int p = position - mListView.getHeaderViewsCount();
				if (p < 0) {
					return false;
				}
				HashMap<String, Object> data = datas
						.get(p);
				String uid = String.valueOf(data.get("uid"));
				// Only comments whose uid matches the current user open the delete menu. The index
				// and map are stored on longMenus so the delete callback can use them after the
				// popup closes.
				if (PXUtils.getUid(me).equals(uid)) {
					longMenus.setIndex(p);
					longMenus.setMap(data);
					longMenus.showAtLocation(view);
				}
				// Returns false in every case, so the long press is not reported as consumed.
				return false;
			}
		});

		mListView.setAdapter(adapter);
		findViewById(R.id.cancel).setOnClickListener(this);
		initCommentPanel();
		initRightMenu();
		initLongMenu();
	}

	/**
	 * Builds the share popup. The item ids added below (2 to 6) are the cases the selection switch
	 * handles.
	 */
	protected void initRightMenu() {
		rightMenus = new PopMenuView<String>(me, null, R.layout.pop_listview);
		rightMenus
				.setOnMenuItemSelectedListener(new OnMenuItemSelectedListener<String>() {
					@Override
					public void onItemSelected(View v, int p,
							MenuItem<String> result) {
						if (result != null) {
							// Reads the course map in data, so sharing relies on initData having
							// run. A missing "courseCount" becomes an empty summary.
							String title = (String) data.get("title");
							String content = (String) data.get("courseCount");
							if (content == null)
								content = "";
							String img = (String) data.get("img");
							String videoImg = (String) data.get("videoImg");
							String url = null;
							// The share image prefers "videoImg". Otherwise it uses the first
							// '*'-separated entry of "img", so "a.jpg*b.jpg" yields "a.jpg".
							if (StringUtils.isNotBlank(videoImg)) {
								url = PXUtils.getUrl(videoImg);
							} else if (StringUtils.isNotBlank(img)) {
								url = PXUtils.getUrl((img.split("\\*")[0]));
							}
							switch (result.getId()) {
							case 2:
								// push is kept in a field so onActivityResult can forward results
								// to it.
								push = new QQWBPush(me, "我喜欢了知课坊上的微课程,很有意思哦",
										title,
										"http://www.courses.example/front/weicourseinfo.htm?id="
												+ courseId, content, url,
										"来自知课坊","front/weicourseplay.htm?id="+courseId);
								push.share();
								break;
							case 3:
								push = new QQWBPush(me, "我喜欢了知课坊上的微课程,很有意思哦",
										title,
										"http://www.courses.example/front/wkcinfo.htm?id="
												+ getIntent().getStringExtra("id"),
										content, url, "来自知课坊","http://www.courses.example/front/weicourseplay.htm?id="+courseId);
								push.shareQzone();
								break;
							case 4:
								// Records a share to the user's own space on the server, keyed by
								// the course's "wcId", and only shows a toast on success.
								new AsyncFormAction(me, R.id.listview) {
									@Override
									public boolean start() {
										setUrl("http://www.courses.example/pxs/course/CourseController/addWkcReprint.htm");
										addParam("courseId", String.valueOf(data.get("wcId")));
										return super.start();
									}

									@Override
									public void handle(
											HashMap<String, Object> result) {
										MessageBox.toast(me, "分享成功。");
									}
								}.start();
								break;
							case 5:
								// Without login this opens the login screen and returns without
								// sharing.
								if (ZenvavanContext.loginState != ZenvavanContext.LOGIN_IN) {
									LoginActivity.showActivity(me);
									return;
								}
								Bitmap thumb = null;
								File imgFile = null;
								WxUtil wx = new WxUtil();
								// A non-null url only gates the lookup. The cached file name comes
								// from imgUrl, and the thumbnail is loaded and scaled to 90x90
								// only if that file exists, otherwise it stays null.
								if (url != null) {
									String fileName = PXUtils
											.getLocalFileName(imgUrl);
									imgFile = new File(ZenvavanContext
											.getImgCacheDir(), fileName);
								}
								if (imgFile != null && imgFile.exists()) {
									thumb = wx.getBitmap(imgFile
											.getAbsolutePath());
									thumb = ImageUtil
											.zoomBitmap(thumb, 90, 90);
								}
								// Items 5 and 6 differ only in the final argument passed here, 1
								// for item 5 and 0 for item 6.
								wx.shareByWXToSpace(
										me,
										"http://www.courses.example/front/weicourseplay.htm?id="
												+ courseId,
										"我喜欢了知课坊上的微课程,很有意思哦",
										"", thumb, 1);
								break;
							case 6:
								if (ZenvavanContext.loginState != ZenvavanContext.LOGIN_IN) {
									LoginActivity.showActivity(me);
									return;
								}
								Bitmap thumbs = null;
								File imgFiles = null;
								WxUtil wxs = new WxUtil();
								if (url != null) {
									String fileNames = PXUtils
											.getLocalFileName(imgUrl);
									imgFiles = new File(ZenvavanContext
											.getImgCacheDir(), fileNames);
								}
								if (imgFiles != null && imgFiles.exists()) {
									thumbs = wxs.getBitmap(imgFiles
											.getAbsolutePath());
									thumbs = ImageUtil.zoomBitmap(thumbs, 90,
											90);
								}
								wxs.shareByWXToSpace(
										me,
										"http://www.courses.example/front/weicourseplay.htm?id="
												+ courseId,
										"我喜欢了知课坊上的微课程,很有意思哦",
										"", thumbs, 0);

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
	}

	/**
	 * The delete popup has a single confirmation item, so any selection triggers the delete
	 * request.
	 */
	protected void initLongMenu() {
		longMenus = new PopMenuView<String>(me);
		longMenus
				.setOnMenuItemSelectedListener(new OnMenuItemSelectedListener<String>() {
					@Override
					public void onItemSelected(View v, int p,
							MenuItem<String> result) {
						final HashMap<String, Object> _data = longMenus
								.getMap();
						new AsyncFormAction(me, R.id.listview) {
							@Override
							public boolean start() {
								setUrl("http://www.courses.example/pxs/course/CourseCommentController/deleteCourseComment.htm");
								addParam("commentId", (String)_data.get("commentId"));
								// Sends the comment id saved by the long-click handler together
								// with the course's "wcId".
								addParam("courseId", String.valueOf(data.get("wcId")));
								return super.start();
							}

							@Override
							public void handle(HashMap<String, Object> result) {
								// Removes by the index saved at long-press time, only after the
								// server reports success.
								datas.remove(longMenus.getIndex());
								adapter.notifyDataSetChanged();
								MessageBox.alert(me, "删除成功。");
							}
						}.start();
					}
				});
		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();
		menuDatas.add(new MenuItem<String>(1, "你确定删除该评论吗？",
				R.drawable.mainmenu_del));

		longMenus.setData(menuDatas);
	}

	/**
	 * Requires the "result" parcelable extra written by loadCourseInfo.
	 */
	private void initData() {
		IntentEntity ie = getIntent().getParcelableExtra("result");
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = ie.getMap();
		this.data = data;
		userId = StringUtils.chagneToString(data.get("userId"));
		setHeadData(data);
		// Hides the whole exercise row when both flags are "0". Otherwise each disabled button
		// becomes INVISIBLE rather than GONE, so the other button keeps its half-width slot.
		if (StringUtils.chagneToString(data.get("isExercis")).equals("0")
				&& StringUtils.chagneToString(data.get("isAnalyze")).equals("0")) {
			layout.setVisibility(View.GONE);
		} else {
			if (StringUtils.chagneToString(data.get("isExercis")).equals("0")) {
				question.setVisibility(View.INVISIBLE);
			}
			if (StringUtils.chagneToString(data.get("isAnalyze")).equals("0")) {
				answer.setVisibility(View.INVISIBLE);
			}
		}
		if("0".equals(parentId)){
			parentId = courseId;
		}
		// Empties the list before requesting a fresh load through the list's slide-up.
		datas.clear();
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onSlideUp();
	}

	/**
	 * Adds a numbered button and highlights it when index equals currentSort. Index "1" reopens by
	 * course id, and any other index reopens by pid and index.
	 */
	private void createIndexBtn(ViewGroup parent, final String index,
			String currentSort, LayoutParams lp) {
		Button result = new Button(me);
		if (index.equals(currentSort)) {
			result.setBackgroundResource(R.drawable.couser_current_index);
		} else {
			result.setBackgroundResource(R.drawable.couser_btn_index);
		}
		result.setTextColor(Color.parseColor("#ffffffff"));
		result.setTextSize(15);
		result.setText(index);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("1".equals(index)) {
					CourseContentActivity.showActivity(me, parentId,
							R.id.cancel);
				} else {
					CourseContentActivity.showActivity(me, parentId, index, R.id.cancel);
				}
			}
		});
		parent.addView(result, lp);
	}

	/**
	 * Fills the header from the course map and wires the video panel's play action.
	 */
	private void setHeadData(HashMap<String, Object> data) {
		String extInfo = (String) data.get("filedescribe");
		if (StringUtils.isNotBlank(extInfo)) {
			TopicAtt att = JsonHelper.getObject(extInfo, TopicAtt.class);
		}
		// Only the "image" value is passed to the multimedia panel, as its video thumbnail.
		String videoImg = (String) data.get("image");
		multPanel.initData(null, null, videoImg, null, null);
		multPanel.setVideoPlayListener(new VideoPlayListener() {
			@Override
			public void doPlay() {

				// Asks the server for a playable address on each play tap.
				new AsyncFormAction(me, R.id.reply_panel) {
					@Override
					public boolean start() {
						setUrl("http://www.courses.example/pxs/mobile/weicourse/weiCoursePlay.htm");
						addParam("courseId", getIntent().getStringExtra("id"));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// A missing "androidUrl" shows a toast instead of launching a player.
						if(result.get("androidUrl")==null){
							MessageBox.toast(me, "该视频暂时无法播放。");
						}else{
							String url = (String) result.get("androidUrl");
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// setType clears the intent's data URI, and the next call sets both
							// the URI and the type again.
							intent.setType("video/*");
							intent.setDataAndType(uri, "video/*");
							startActivityForResult(intent, 1);
						}
					}
				}.start();
			}
		});

		tvUserName.setText(StringUtils.chagneToString(data.get("title")));
		teacher.setText(StringUtils.chagneToString(data.get("nickname")));
		// The description is HTML. It is flattened to plain text before face images are
		// substituted.
		String ss = String.valueOf(Html.fromHtml((String) data.get("describe")));
		describe.setText("简介："+PXUtils.getFaceText(me, ss));
		ZenvavanContext.loadSDCardIcon(me, ivUserIcon, (String) data.get("cover"));
		// Kept so that share items 5 and 6 can locate the cached cover image.
		imgUrl = PXUtils.getUrl((String) data.get("cover"));
		tvCourseTitle.setText((String) data.get("title"));
		// Initial counts from the course map. reflash later overwrites them with the server's
		// commentNum and aviewNum.
		tvCommentCount.setText("提问 " + data.get("replyNum"));
		tvReprintCount.setText("浏览 " + data.get("aviewNum"));
	}

	/**
	 * Requires "file" to hold at least as many '*'-separated entries as tatt.getFile() has items,
	 * because entry i is paired with item i. A null tatt or file list leaves the panel empty.
	 */
	private void initFilePanel(HashMap<String, Object> data, TopicAtt tatt) {
		attPanel.removeAllViews();
		if (tatt != null) {
			String files[] = ((String) data.get("file")).split("\\*");
			ArrayList<FileProperty> fileList = tatt.getFile();
			int i = 0;
			if (fileList != null) {
				for (FileProperty fp : fileList) {
					View panel = getLayoutInflater().inflate(
							R.layout.course_att_item, null);
					TextView caption = (TextView) panel
							.findViewById(R.id.att_caption);
					caption.setText(fp.getFilename());
					final String file1 = files[i++];
					panel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openFile(v, file1);
						}
					});
					attPanel.addView(panel);
				}
			}
		}
	}

	/**
	 * Downloads into the file cache directory, then opens the local copy with PhoneUtils.openFile.
	 * Cancel and progress events are ignored.
	 */
	private void openFile(View v, String file) {
		FileDownloading downloading = new FileDownloading(me, v,
				ZenvavanContext.getFileCacheDir());
		downloading.setOnComplationLoading(new OnComplationLoading() {

			@Override
			public void onDownloaded(String result, boolean isNotDown) {
				PhoneUtils.openFile(me, new File(result));
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void progress(long progress, long size) {
			}
		});
		downloading.start(file);
	}

	/**
	 * Clears the adapter's state and hides the reply bar.
	 */
	private void closeReply() {
		adapter.clear();
		replyPanel.setVisibility(View.GONE);
	}

	public void onMore(int slide) {
		// Older comments are requested from the last item's createtime. An empty list sends a null
		// time.
		if (datas.isEmpty()) {
			reflash(slide, null);
		} else {
			reflash(slide, (String) datas.get(datas.size() - 1).get("createtime"));
		}
	}

	public void onRefresh(int slide) {
		// With no comments yet, the cursor is the current time minus 120000 ms (2 minutes),
		// formatted with simpleDf. Otherwise it is the first item's createtime.
		if (datas.isEmpty()) {
			Date date = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
			reflash(slide, PXUtils.simpleDf.format(date));
		} else {
			reflash(slide, (String) datas.get(0).get("createtime"));
		}
	}

	/**
	 * Requests up to 10 comments before or after time, in the given direction, and merges them
	 * into datas.
	 */
	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.courses.example/pxs/course/CourseCommentController/getCommentList.htm");
				addParam("courseId", courseId);
				addParam("time", time);
				addParam("results", "10");
				addParam("direction", slide + "");
				// If the request does not start, the refresh indicator is still completed so the
				// list does not stay stuck loading. start() reports true in either case.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// This local list shadows the field, hence the explicit me.datas below.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				String commentNum = StringUtils.chagneToString(result
						.get("commentNum"));
				String aviewNum = StringUtils.chagneToString(result
						.get("aviewNum"));
				// Hides the count row only when both the server and the local list have no
				// comments.
				if (datas.size() == 0 && me.datas.size() == 0) {
					lin1.setVisibility(View.GONE);
				} else {
					tvCommentCount.setText("提问 " + commentNum);
					tvReprintCount.setText("浏览 " + aviewNum);
				}

				// For a refresh, the position shifts by the number of new rows so the same comment
				// stays in view: first visible 3 with 10 new gives 13. For "more", it points at
				// the first appended row, limited by the cap of 30: 25 old and 10 new gives 30 -
				// 10 = 20.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Merges by "commentId" with a cap of 30 in the slide direction, and the field
				// takes the returned list.
				me.datas = ListHelper.fillData(me.datas, datas, "commentId",
						30, slide);
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * Shared by success and failure paths: rebinds the list, stops the pull indicator and restores
	 * oldPostion.
	 */
	private void onRefreshComplete(int state) {
		this.adapter.setData(this.datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.btn_request:
			ChatActivity.showByUid(me, R.id.btn_request,
					(String) data.get("userId"));
			break;
		case R.id.share:
			int[] location = new int[2];
			View client = findViewById(R.id.share);
			client.getLocationOnScreen(location);
			// Places the share popup under the button. With w 300, a button width of 60 and scale
			// 2, the arrow starts at 300 - 30 - 40 = 230 and ends at 250. btnW / 2 is integer
			// division.
			float w = me.getResources().getDimensionPixelSize(
					R.dimen.share_pop_width);
			float scale = PhoneUtils.getScale(me);
			int btnW = client.getRight() - client.getLeft();
			int start = (int) (w - btnW / 2 - 20 * scale);
			Log.i("home...", "start:" + start);
			LayoutParams lpc = (LayoutParams) rightMenus.client
					.getLayoutParams();
			lpc.width = (int) (w);
			rightMenus.client.setArrowEndX((int) (start + 10 * scale));
			rightMenus.client.setArrowStartX(start);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel
					.getLayoutParams();
			// The left margin equals the first display value minus w, so the popup's right edge
			// lines up with the screen's right edge.
			lp.leftMargin = (int) (PhoneUtils.getDisplyer(me)[0] - w);
			rightMenus.showAtLocation(client);
			break;
		case R.id.close:
			// Clears the reply target and hides the reply bar, then redraws the list.
			this.closeReply();
			adapter.clear();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_course:
			MicroCourseListActivity.showBySchoolType(me,
					(String) data.get("userId"), (String) data.get("bsorId"),
					(String) data.get("bsorName"));
			break;
		}
	}

	@SuppressWarnings("unused")
	private int parseCousreType(HashMap<String, Object> data) {
		int result = 4;
		String topicVideoImg = (String) data.get("videoImg");
		String topicAudio = (String) data.get("audio");
		String fileStr = (String) data.get("file");
		if (StringUtils.isNotEmpty(topicVideoImg)) {
			result = 1;
		} else if (StringUtils.isNotEmpty(topicAudio)) {
			result = 2;
		} else if (StringUtils.isNotEmpty(fileStr)) {
			result = 3;
		}
		return result;
	}

	/**
	 * Downloads the audio to the audio cache, then toggles or replaces the single shared player.
	 * pb is null when called from the adapter listener.
	 */
	private void palyer(View v, String url, final ProgressBar pb,
			final TextView tv, final ImageView icon, final ImageView icon2,
			final ProgressBar loadPb) {
		FileDownloading downloading = new FileDownloading(me, v,
				ZenvavanContext.getAudioCacheDir());
		downloading.setOnComplationLoading(new OnComplationLoading() {

			@Override
			public void onDownloaded(String result, boolean isNotDown) {
				// Tapping the same icon again toggles by player state: 1 pauses, 2 resumes and 3
				// starts over.
				if (player != null && player.icon.equals(icon)) {
					switch (player.state) {
					case 1:
						player.pause();
						break;
					case 2:
						player.resume();
						break;
					case 3:
						player.start();
						break;
					}
				} else {
					// A different comment stops the previous player unless its state is 3, then
					// plays the new file.
					if (player != null
							&& player.state != 3)
						player.stop();
					player = new AudioPlayer(result, new AudioHelper(), pb, tv,
							icon, icon2);
					player.start();
				}
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void progress(long progress, long size) {
			}
		});
		downloading.start(url);
	}

	/**
	 * Adds a single tool entry, so position 0 in the tool grid opens the face picker.
	 */
	private void initCommentPanel() {
		tool = (MsgEditPanel) findViewById(R.id.msg_tool);
		HashMap<String, Object> item = null;
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.msg_face);
		item.put("caption", "表情");
		tool.datas.add(item);

		tool.adapter.notifyDataSetChanged();
		tool.tools.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					tool.initFaceWall();
					break;
				}

			}
		});
		// Text and recorded audio both go through submit, with the other argument null.
		tool.setOnSubmitLisenter(new OnSubmitLisenter() {

			@Override
			public void onSubmit(String text) {
				submit(text, null);
			}
		});
		tool.setOnCompletedAudioListener(new OnCompletedAudioListener() {

			@Override
			public void onCompleted(String file) {
				submit(null, file);
			}
		});

	}

	/**
	 * Posts a new comment, or a reply when the adapter holds a selected user, as text or as an
	 * audio file with its length from PXUtils.getSecond.
	 */
	private void submit(final String text, final String file) {
		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {

			@Override
			public boolean start() {
				// selUid decides the endpoint. A reply also sends the target user and the comment
				// being answered.
				if (adapter.selUid == null) {
					setUrl("http://www.courses.example/pxs/course/CourseCommentController/addCourseComment.htm");
				}else{
					setUrl("http://www.courses.example/pxs/course/CourseCommentController/addCommentReply.htm");
					addParam("toUid", adapter.selUid);
					addParam("commentId", adapter.selCommentId);
				}
				addParam("courseId", courseId);
				if (file != null) {
					addParam("audio", new File(file));
					addParam("audioSize",
							PXUtils.getSecond(file) + "");
				} else {
					// Empty text shows an alert, and returning false keeps the request from being
					// sent.
					if (text == null || text.length() == 0) {
						MessageBox.alert(me, "请输入数据。");
						return false;
					}
					addParam("content", String.valueOf(text));
				}
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// After success this resets the reply state, closes the editor, shows the count
				// row again and slides down to load the new comment.
				adapter.clear();
				closeReply();
				tool.closePanel();
				MessageBox.toast(me, "操作成功.");
				lin1.setVisibility(View.VISIBLE);
				mListView.onSlideDown();
				tool.clearText();
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the share helper receives activity results, and only after a share item has created
		// it.
		if (push != null) {
			push.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Returns type followed by the current millisecond time, or the time alone when type is null.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
