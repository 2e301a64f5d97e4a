/*
 * Shows the signed-in user's profile header above a pull-to-refresh list of topics, with badges
 * for unread messages, a filter menu and a long-press menu for each topic. onCreate builds the
 * header, starts GetBaseTask to fetch the profile summary, wires the list and its adapter, and
 * registers a receiver for the badge. reflash asks the server for a page of topics in one
 * direction and merges them into datas with a 30-row cap; onRefreshComplete then hands datas to
 * the adapter and restores the scroll position kept in oldPostion. A new background image can be
 * picked, cropped and uploaded through onActivityResult.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncAction;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.OtherHomeAdapter;
import com.zenvavan.px.ui.PopListView;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ImageCrop;
import com.zenvavan.px.util.ImgSDCardLoaderTask;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.ReceiverUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.util.TaskParam;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 首页面
 */
public class HomeActivity extends BaseActivity {
	/**
	 * Alias for the activity, used inside anonymous classes where this would mean the inner
	 * object.
	 */
	HomeActivity me = this;
	private ImageView ivUserIcon;
	private ImageView ivBackground;
	private ImageView ivQQ;
	private ImageView ivSina;
	private ImageView ivValidate;
	/**
	 * Unread badge: the broadcast receiver only shows it, and initNotify shows or hides it.
	 */
	private View red;

	private TextView tvUserName;
	private TextView tvHomeCode;

	private TextView tvAttNum;
	private TextView tvFansNum;
	private TextView tvFamilyNum;
	private TextView tvFriendNum;
	private TextView tvCourseNum;

	private PopMenuView<Object> rightMenus;

	private View btnAtt;
	private View btnFans;
	private View btnCourse;
	private View btnFamily;
	private View btnFriend;
	private View btnGrade;

	OtherHomeAdapter adapter;
	private ImageCrop camra;
	private PullToRefreshListView mListView;
	/**
	 * Sent as the "type" parameter of each topic request and changed by the title filter menu.
	 */
	private int type = 0;// 0.所有内容 2.我的话题

	/**
	 * Backs the adapter. Rows are read here by the keys "createtime" (a Long), "url", "uid" and
	 * "topicId". reflash replaces the whole list, so the adapter must get it again through
	 * setData.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	/**
	 * Kept so onDestroy can unregister it.
	 */
	BroadcastReceiver mUpdateReceiver = null;

	protected PopListView menus;	
	/**
	 * Built again on every long press, and kept in a field so the item listener can dismiss it.
	 */
	private PopupWinDialog longClickPopMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除系统上面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// initView must run before initListView, because initListView uses mListView, which
		// initView looks up.
		initView();
		new GetBaseTask(me).start();
		initListView();
		registerReceiver();
	}

	@Override
	protected void onResume() {
		// Checks the badge again each time the screen comes back, for example after the user
		// visits the message screens.
		initNotify();
		super.onResume();
	}

	private void registerReceiver() {
		mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (red != null) {
					red.setVisibility(View.VISIBLE);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("home_updated");
		// Broadcasts are only delivered from senders that hold ReceiverUtils.PERMISSION.
		registerReceiver(mUpdateReceiver, filter, ReceiverUtils.PERMISSION, null);
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, HomeActivity.class);
		context.startActivity(intent);
	}

	private void initView() {
		findViewById(R.id.title).setOnClickListener(onClickListener);
		findViewById(R.id.btn_mail).setOnClickListener(onClickListener);
		findViewById(R.id.btn_mail2).setOnClickListener(onClickListener);
		findViewById(R.id.btn_edit).setOnClickListener(onClickListener);
		red = findViewById(R.id.red);
		// Inflated with no parent and added as a list header, so it scrolls with the topics. It
		// also shifts every list position by the header count.
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(
				R.layout.home_top, null);

		ivUserIcon = (ImageView) vg.findViewById(R.id.icon);
		ivUserIcon.setOnClickListener(onClickListener);		
		ivQQ = (ImageView) vg.findViewById(R.id.iv_qq);
		ivSina = (ImageView) vg.findViewById(R.id.iv_sina);
		ivValidate = (ImageView) vg.findViewById(R.id.iv_validate);
		// These stay hidden until initData finds a matching value.
		ivQQ.setVisibility(View.GONE);
		ivSina.setVisibility(View.GONE);
		ivValidate.setVisibility(View.GONE);

		tvUserName = (TextView) vg.findViewById(R.id.call_me);
		tvHomeCode = (TextView) vg.findViewById(R.id.home_code);

		btnAtt = vg.findViewById(R.id.btn_attention);
		btnFans = vg.findViewById(R.id.btn_fans);
		btnFamily = vg.findViewById(R.id.btn_family);
		btnFriend = vg.findViewById(R.id.btn_friend);
		btnCourse = vg.findViewById(R.id.btn_course);
		btnGrade = vg.findViewById(R.id.btn_group);

		tvAttNum = (TextView) vg.findViewById(R.id.attention);
		tvFansNum = (TextView) vg.findViewById(R.id.fans);
		tvFamilyNum = (TextView) vg.findViewById(R.id.family);
		tvFriendNum = (TextView) vg.findViewById(R.id.friend);
		tvCourseNum = (TextView) vg.findViewById(R.id.course);
		ivBackground = (ImageView) vg.findViewById(R.id.background);
		ivBackground.setOnClickListener(onClickListener);

		btnAtt.setOnClickListener(onClickListener);
		btnFans.setOnClickListener(onClickListener);
		btnFamily.setOnClickListener(onClickListener);
		btnFriend.setOnClickListener(onClickListener);
		btnCourse.setOnClickListener(onClickListener);
		btnGrade.setOnClickListener(onClickListener);

		ivBackground.setOnClickListener(onClickListener);

		mListView = (PullToRefreshListView) findViewById(R.id.listView);		
		mListView.addHeaderView(vg);
		mListView.setDivider(null);
		initMenu();
		initRightMenu();
	}

	protected void initMenu() {
		menus = new PopListView(me);
		// A one-element array that holds the index of the chosen filter.
		menus.selIndex = new int[1];
		menus.setOnItemSelectedListener(new PopListView.OnPopItemSelectedListener() {
			@Override
			public void onItemSelected(View v, int p, String[] result) {
				if (result != null) {
					// result[0] is the type code from menuDatas, "0" or "2". datas is emptied
					// before the reload so that reflash sends no "time" cursor and fetches the new
					// filter from the top.
					int value = Integer.valueOf(result[0]);
					menus.selIndex[0] = p;
					datas.clear();
					adapter.notifyDataSetChanged();
					type = value;
					mListView.onSlideUp();
				}
			}
		});
		ArrayList<String[]> menuDatas = new ArrayList<String[]>();
		menuDatas.add(new String[] { "0", "所有内容" });
		menuDatas.add(new String[] { "2", "我的话题" });
		menus.setData(menuDatas);
	}

	protected void initRightMenu() {
		rightMenus = new PopMenuView<Object>(me, null, R.layout.pop_left);		
		
		rightMenus
				.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {
					@Override
					public void onItemSelected(View v, int p,
							MenuItem<Object> result) {
						if (result != null) {
							// Ids 1, 2 and 3 come from the mail-button handler, where they are the
							// @me, reply and notice entries. Any other id does nothing.
							int value = Integer.valueOf(result.getId());
							switch (value) {
							case 1:
								CallMeActivity.showActivity(me);
								break;
							case 2:
								ReplyActivity.showActivity(me);
								break;
							case 3:
								NoticeActivity.showActivity(me);
								break;
							}
						}
					}
				});
	}

	private void initData(HashMap<String, String> expand) {
		// A null map skips every text field, but the user icon below is still loaded.
		if (expand != null) {

			tvUserName.setText(expand.get("nickname"));
			// A missing or empty account hides the code. Otherwise it is shown in parentheses, so
			// "abc" appears as "(abc)".
			if (expand.get("account") == null || expand.get("account").equals("")) {
				tvHomeCode.setVisibility(View.GONE);
			} else {
				tvHomeCode.setText("("+expand.get("account")+")");
			}			

			tvAttNum.setText(expand.get("att"));
			tvFansNum.setText(expand.get("fans"));
			tvFamilyNum.setText(expand.get("family"));
			tvFriendNum.setText(expand.get("friend"));
			tvCourseNum.setText(expand.get("course"));

			if (StringUtils.isNotBlank(expand.get("qqCode"))) {
				ivQQ.setVisibility(View.VISIBLE);
			}
			if (StringUtils.isNotBlank(expand.get("sinaCode"))) {
				ivSina.setVisibility(View.VISIBLE);
			}
			// Written as "1".equals so that a missing verType just leaves the icon hidden.
			if ("1".equals( expand.get("verType"))) {
				ivValidate.setVisibility(View.VISIBLE);
			}
			TaskParam tp = new TaskParam();
			tp.setFilename(expand.get("background"));
			ImgSDCardLoaderTask task = new ImgSDCardLoaderTask(ivBackground);
			task.execute(tp);
		}
		
		// The stored uid must parse as a long, or Long.valueOf throws.
		ZenvavanContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))), ivUserIcon, 0);

	}

	public void initListView() {

		adapter = new OtherHomeAdapter(me.getApplicationContext(), datas);

		adapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {

			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				// Index 0 and index 1 both open the other user's home, passing obj[0] as a String.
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
			public void onLoadImg(ImageView view, String url, int position,
					Object... params) {
				// params[0] must be an Integer, or the cast throws.
				ZenvavanContext.loadIcon(me, mListView, view, url, position,
						(Integer) params[0]);
			}

		});

		mListView.setAdapter(adapter);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// A direction of 2 fetches topics newer than the first row. Any other value
				// fetches topics older than the last row.
				reflash(direction);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position counts the header views, so they are subtracted to index datas. A tap
				// on the header gives a negative p and is ignored.
				int p = position - mListView.getHeaderViewsCount();
				if (p < 0) {
					return;
				}
				String url = (String) datas.get(p).get("url");
				PXUtils.paserUrl(me, url,R.id.title);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int p = position - mListView.getHeaderViewsCount();
				if (p < 0) {
					return false;
				}
				final HashMap<String, Object> data = datas.get(p);
				final String uid = String.valueOf(data.get("uid"));
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();				
				// The user's own topic offers delete (id 2); anyone else's topic offers reprint
				// (id 1).
				if (PXUtils.getUid(me).equals(uid)) {
					longClickMenus.add(new MenuItem<Object>(2, "删除",1));
				} else {
					longClickMenus.add(new MenuItem<Object>(1, "转载", 1));
				}
				
				longClickPopMenu = new PopupWinDialog(me, "请选择");
				longClickPopMenu.addMenuItems(longClickMenus);
				longClickPopMenu
						.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

							@SuppressWarnings("unchecked")
							public void onClick(int i, View v) {

								MenuItem<Object> item = (MenuItem<Object>) v
										.getTag();
								switch (item.getId()) {
								case 1:
									new AsyncFormAction(me, R.id.listview) {
										public boolean start() {
											setUrl("http://www.service.example/pxs/topic/TopicController/addReprint.htm");
											addParam("topicId",String.valueOf(data.get("topicId")));
											return super.start();
										}

										public void handle(
												HashMap<String, Object> result) {
												mListView.onSlideDown();
												MessageBox.toast(me,"转载成功");
										}

									}.start();
									break;
								case 2:

									new AsyncFormAction(me, R.id.btn_mail) {
										public boolean start() {
											setUrl("http://www.service.example/pxs/topic/TopicController/deleteTopic.htm");
											addParam("topicId",String.valueOf(data.get("topicId")));
											return super.start();
										}

										public void handle(
												HashMap<String, Object> result) {
												// Removes the row locally at the index captured when
												// the press began, without asking the server for the
												// list again.
												datas.remove(p);
												adapter.notifyDataSetChanged();
												MessageBox.toast(me,"删除成功");
										}

									}.start();
									break;
								}
								// Runs as soon as the request starts, not when it finishes.
								longClickPopMenu.dismiss();
							}
						});
				longClickPopMenu.show(view);
				return true;
			}

		});		
		mListView.onSlideUp();
	}
	
	private void initNotify() {
		// Compares the stored snapshots "1" and "2" field by field. The badge is hidden only when
		// none of the three times in "2" is later than in "1": for example, old sysMsgTime 100 and
		// new 150 shows it. If either snapshot is missing, the badge is left as it is. Each map
		// must hold all three keys, because unboxing a missing value throws.
		HashMap<String, Long> oldNotifyEntity = SysNotifyDao.getNotify(me, "1");
		HashMap<String, Long> newNotifyEntity = SysNotifyDao.getNotify(me, "2");
		if (oldNotifyEntity != null && newNotifyEntity != null) {
			long oldsysMsgTime = (Long) oldNotifyEntity.get("sysMsgTime");
			long newsysMsgTime = (Long) newNotifyEntity.get("sysMsgTime");
			long oldreplyTime = (Long) oldNotifyEntity.get("replyTime");
			long newreplyTime = (Long) newNotifyEntity.get("replyTime");
			long oldhTime = (Long) oldNotifyEntity.get("hTime");
			long newhTime = (Long) newNotifyEntity.get("hTime");

			if (newsysMsgTime <= oldsysMsgTime && newhTime <= oldhTime
					&& newreplyTime <= oldreplyTime)
				red.setVisibility(View.GONE);
			else
				red.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The list position that onRefreshComplete scrolls to.
	 */
	private int oldPostion = 0;// 记录上一次刷新的位置信息

	private void reflash(final int direction) {
		String str = null;
		if (!datas.isEmpty()) {
			Date _time = null;
			// The cursor is the createtime of the first row for direction 2, or of the last row
			// otherwise, formatted with PXUtils.df. An empty list sends no cursor.
			if (direction == 2) {
				_time = new Date((Long) datas.get(0).get("createtime"));
			} else {
				_time = new Date((Long) datas.get(datas.size() - 1).get(
						"createtime"));
			}
			str = PXUtils.df.format(_time);
		}
		final String time = str;
		new AsyncAction(me) {
			public boolean start() {
				setUrl("http://www.service.example/pxs/topic/TopicController/getTopicList.htm");
				addParam("direction", direction + "");
				if (time != null)
					addParam("time", time);
				addParam("results", "10");
				addParam("type", type + "");// 0.所有
				// If the request does not start, the refresh is closed here so the list is not
				// left spinning. The method returns true whatever happens.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete();
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {
				// This local datas hides the field, so me.datas is needed to reach the stored
				// list.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// New rows go to the top, so the first visible row moves down by the number of new
				// rows: first visible 3 plus 10 new gives 13.
				if (direction == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// Appending: up to 30 rows, the position is the first new row, so 12 old and
					// 10 new gives 12. Past the cap of 30 passed to fillData it becomes 30 minus
					// newSize, so 25 old and 10 new gives 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Merges by "topicId" with a cap of 30 and returns a new list, so the field is
				// reassigned here.
				me.datas = ListHelper.fillData(me.datas, datas,
						"topicId", 30, direction);
			}

			// handle only updates datas; the views are refreshed here through onRefreshComplete.
			public void doUI(HashMap<String, Object> result) {
				me.onRefreshComplete();
			}

			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete();
			}

			// Unlike failure, this does not call super. Both keep the current scroll position.
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete();
			}
		}.start();
	}

	/**
	 * Must run after datas has been replaced, because the adapter may still hold the old list.
	 */
	private void onRefreshComplete() {
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	/**
	 * Fetches the profile summary for initData. It runs again when a HOME_STATISTACS result comes
	 * back, so the counts are refreshed.
	 */
	private class GetBaseTask extends AsyncFormAction {
		public GetBaseTask(Activity context) {
			super(context);
			setUrl("http://www.service.example/pxs/base/base/findSpace.htm");
		}

		public void handle(HashMap<String, Object> result) {
			super.handle(result);
			@SuppressWarnings("unchecked")
			HashMap<String, String> data = (HashMap<String, String>) result
					.get("data");
			if (data != null) {
				initData(data);

			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title: {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menus.panel
						.getLayoutParams();
				// Centers the 200dp menu: on a 1080px screen at scale 3, (1080 - 600) / 2 = 240.
				params.leftMargin = (PhoneUtils.getDisplyer(me)[0] - PhoneUtils
						.DpToPix(me, 200)) / 2;
				menus.showAtLocation(v);
			}
				break;
			case R.id.background:
				// Built only once, with a crop of screen width by 150dp, and reused so that
				// onActivityResult works on the same instance.
				if (camra == null) {
					camra = new ImageCrop(me, true);
					camra.setCropWidth(PhoneUtils.getDisplyer(me)[0]);
					camra.setCropHeight(PhoneUtils.DpToPix(me, 150));
				}
				camra.getAppleDialog().show(v);
				break;
			case R.id.icon:
				UserInformationActivity.showActivity(me,
						PXUtils.getUid(me), R.id.icon);
				break;
			case R.id.btn_edit:// 编辑
				TopicEditActivity.show(me);
				break;
			case R.id.btn_mail:
			case R.id.btn_mail2:
				ArrayList<MenuItem<Object>> menuDatas = new ArrayList<MenuItem<Object>>();
				HashMap<String, Long> oldNotifyEntity = SysNotifyDao.getNotify(
						me, "1");
				HashMap<String, Long> newNotifyEntity = SysNotifyDao.getNotify(
						me, "2");
				// -1 means no icon. An entry gets red_dot when its time in snapshot "2" is later
				// than in "1".
				int atmy = -1;
				int reply = -1;
				int sys = -1;
				if (oldNotifyEntity != null && newNotifyEntity != null) {
					long oldsysMsgTime = (Long) oldNotifyEntity
							.get("sysMsgTime");
					long newsysMsgTime = (Long) newNotifyEntity
							.get("sysMsgTime");
					long oldreplyTime = (Long) oldNotifyEntity.get("replyTime");
					long newreplyTime = (Long) newNotifyEntity.get("replyTime");
					long oldhTime = (Long) oldNotifyEntity.get("hTime");
					long newhTime = (Long) newNotifyEntity.get("hTime");
					if (newsysMsgTime > oldsysMsgTime)
						sys = R.drawable.red_dot;
					if (newhTime > oldhTime)
						atmy = R.drawable.red_dot;
					if (newreplyTime > oldreplyTime)
						reply = R.drawable.red_dot;
				}
				menuDatas.add(new MenuItem<Object>(1, "@我", atmy));
				menuDatas.add(new MenuItem<Object>(2, "回复", reply));
				menuDatas.add(new MenuItem<Object>(3, "通知", sys));
				rightMenus.setData(menuDatas);
				float w = me.getResources().getDimensionPixelSize(
						R.dimen.search_pop_width);
				float scale = PhoneUtils.getScale(me);
				// With w = 600 and scale 3, start = (600 - 60) / 2 = 270 and the arrow ends at
				// 300. left = 270 - 75 = 195, so the arrow begins 75px to the right of the
				// button's x position on screen.
				int start = (int) ((w - 20 * scale) / 2);
				Log.i("home...", "start:" + start);
				rightMenus.client.setArrowEndX((int) (start + 10 * scale));
				rightMenus.client.setArrowStartX(start);
				int left = (int) ((w - 20 * scale) / 2 - 25 * scale);

				int[] location = new int[2];
				View client = findViewById(R.id.btn_mail);
				client.getLocationOnScreen(location);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel
						.getLayoutParams();
				lp.leftMargin = location[0] - left;
				Log.i("home...", "left:" + location[0]);
				rightMenus.showAtLocation(client);
				break;
			case R.id.btn_attention:// 关注
				AttentionActivity.showActivity(me, PXUtils.getUid(me));
				break;
			case R.id.btn_fans:// 粉丝
				FansActivity.showActivity(me, PXUtils.getUid(me));
				break;
			case R.id.btn_course:// 课程
				HomeCourseActivity.showActivity(me, PXUtils.getUid(me));
				break;
			case R.id.btn_family:// 家人
				FamilyActivity.showActivity(me);
				break;
			case R.id.btn_friend:// 朋友
				FriendsActivity.showActivity(me);
				break;
			case R.id.btn_group:// 群
				UserInformationActivity.showActivity(me,
						PXUtils.getUid(me), R.id.icon);
				break;
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK are ignored.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			case ImageCrop.PICK_FROM_CAMERA:

			case ImageCrop.PICK_FROM_FILE:

			case ImageCrop.CROP_IMAGE: {
				// The three crop codes fall through to one block. camra handles each step, and the
				// file is uploaded only once the crop step has finished.
				if (camra.capituredImage(requestCode, resultCode, data)) {
					// 3004: the cropped image is ready to upload
					if (requestCode == ImageCrop.CROP_IMAGE) {
						final String iconPath = camra.getImageCaptureUriCutted()
								.getPath();
						new AsyncFormAction(me, R.id.title,
								new RequestModel(true)) {
							public boolean start() {
								setUrl("http://www.service.example/pxs/base/regiest/editBackground.htm");
								// Sends the cropped file as a form part. The response's "data" is
								// the new path, which is turned into a URL to show the new
								// background.
								addParam("background", new File(iconPath));
								return super.start();
							}

							public void handle(HashMap<String, Object> result) {
								String newUrl = (String) result.get("data");
								ZenvavanContext.loadSDCardIcon(me, ivBackground,
										PXUtils.getUrl(newUrl));
							}

						}.start();
					}
				}
				break;
			}
			case RequestCode.TOPIC_EDIT_CODE:
				// After a topic is edited, an empty list slides up, as on first load; otherwise
				// the list slides down.
				if (datas.isEmpty()) {
					mListView.onSlideUp();
				} else
					mListView.onSlideDown();
				break;
			case RequestCode.HOME_STATISTACS:
				new GetBaseTask(me).start();
				break;
			}
		}
	}

	protected void onDestroy() {
		// Unregisters only if the receiver was registered.
		if (mUpdateReceiver != null)
			unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}

}
