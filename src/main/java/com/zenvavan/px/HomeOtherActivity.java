/*
 * Shows another user's space: a header with profile details, counts and badges, above a
 * pull-to-refresh list of that user's topics loaded in pages. The static show method either sends
 * the current user to MainActivity or fetches the space data, then starts this activity with it as
 * the "result" parcelable and the uid as "homeId". onResume compares the intent's homeId with the
 * stored one, and only when they differ does it rebind the header and reset the list. List slides
 * call onRefresh or onMore, which call reflash. Its callbacks merge rows into datas, set
 * oldPostion and finish in onRefreshComplete, which rebinds the adapter and restores the scroll.
 * The follow button keeps its state in its view tag, "0" or "1".
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.OtherHomeAdapter;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HomeOtherActivity extends BaseActivity {

	/**
	 * Alias for the activity, so anonymous listeners and async actions can reach it without a
	 * qualified this.
	 */
	HomeOtherActivity me = this;
	
	private TextView tvUserName,
					 tvHomeCode,
					 tvTitle,
					 tvAttNum,
					 tvFansNum,
					 tvBookNum,
					 tvCousreNum;
	
	private View btnAddAtt,
				 btnAtt,
				 btnFans,
				 btnCousre,
				 btnBook,
				 btnDetailed;
	
	private ImageView ivUserIcon,
					  ivSina,
					  ivQQ,
					  ivValidate,
					  ivBackground;
	
	private PullToRefreshListView mListView;
	OtherHomeAdapter adapter;
	
	/**
	 * Uid of the space being shown. It is null until the first onResume, serves as the key for
	 * spotting a changed intent, and is sent as uid or attenId in requests.
	 */
	private String homeId;
	/**
	 * Space map taken from the intent; the subscription button reads its nickname.
	 */
	private HashMap<String, Object> data;
	/**
	 * Topic rows in list order. reflash replaces this reference with the fillData result, so
	 * onRefreshComplete passes it to the adapter again.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	
	
	/**
	 * Kept in a field so the menu's item handler can dismiss it after starting an action.
	 */
	private PopupWinDialog longClickPopMenu = null;
	
	/**
	 * For the current user's own uid this opens MainActivity with index 3 and sends no request.
	 * For any other uid it posts userId and starts this activity from the success callback.
	 */
	public static void show(final Activity context, final String uid, final int resId) {
		if(PXUtils.getUid(context).equals(uid)) {
			MainActivity.show(context, 3);
		} else {
			new AsyncFormAction(context,resId) {
				@Override
				public boolean start() {
					setUrl("http://www.px-platform.example/pxs/base/base/findSpace.htm");
					addParam("userId", uid);
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();  
					// The cast assumes the response's data value is a HashMap.
					IntentEntity ie = new IntentEntity((HashMap<String, Object>)result.get("data"));
					mBundle.putParcelable("result", ie); 
					intent.putExtras(mBundle);
					intent.putExtra("homeId", uid);
					intent.setClass(context, HomeOtherActivity.class);
					context.startActivity(intent);
				}
				
			}.start();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_other);
		// initView runs first because it assigns mListView, which initListView uses.
		initView();
		initListView();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only swaps the intent; onResume, which follows, does the reload when the uid differs.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume homeId is null, so equals returns false and the space loads;
		// reopening with the same uid keeps the list and scroll as they are.
		String hid = getIntent().getStringExtra("homeId");
		if(!hid.equals(homeId)) {
			homeId = hid;
			IntentEntity ie = getIntent().getParcelableExtra("result");
			// homeId is assigned before initData because setAttBtn and the icon URL read it.
			data = ie.getMap();
			initData(data);
			// With the list emptied, the next load sends a null time instead of an anchor from the
			// previous user's rows.
			datas.clear();
			mListView.onSlideUp();
		}
	}
	
	/**
	 * Starts HomeActivity, not this class, with no extras.
	 */
	public static void showActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, HomeActivity.class);
		context.startActivity(intent);
	}
	
	private void initView() {
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		findViewById(R.id.btn_edit).setOnClickListener(onClickListener);
		// The header is inflated without a parent and added to the list, so its views are found on
		// vg; only cancel, btn_edit, title and listView come from the activity layout.
		ViewGroup vg  = (ViewGroup)this.getLayoutInflater().inflate(R.layout.home_other_top,null);
		
		ivUserIcon = (ImageView)vg.findViewById(R.id.icon);
		ivUserIcon.setOnClickListener(onClickListener);
		ivQQ = (ImageView)vg.findViewById(R.id.iv_qq);
		ivSina = (ImageView)vg.findViewById(R.id.iv_sina);
		ivValidate = (ImageView)vg.findViewById(R.id.iv_validate);
		
		// The badges stay hidden until initData checks the matching fields.
		ivQQ.setVisibility(View.GONE);
		ivSina.setVisibility(View.GONE);
		ivValidate.setVisibility(View.GONE);
		
		tvUserName = (TextView)vg.findViewById(R.id.call_me);
		tvHomeCode = (TextView)vg.findViewById(R.id.home_code);
		tvTitle = (TextView)findViewById(R.id.title);
		
		btnAddAtt = vg.findViewById(R.id.btn_add_att);
		btnAddAtt.setOnClickListener(onClickListener);
		
		btnAtt = vg.findViewById(R.id.btn_attention);
		btnFans = vg.findViewById(R.id.btn_fans);
		btnCousre = vg.findViewById(R.id.btn_course);
		btnBook = vg.findViewById(R.id.btn_book);
		btnDetailed = vg.findViewById(R.id.btn_detailed);
		
		tvAttNum = (TextView)vg.findViewById(R.id.attention);
		tvFansNum = (TextView)vg.findViewById(R.id.fans);
		tvBookNum = (TextView)vg.findViewById(R.id.book);
		tvCousreNum = (TextView)vg.findViewById(R.id.course);
		
		ivBackground = (ImageView)vg.findViewById(R.id.background);
		
		btnAtt.setOnClickListener(onClickListener);
		btnFans.setOnClickListener(onClickListener);
		btnBook.setOnClickListener(onClickListener);
		btnDetailed.setOnClickListener(onClickListener);
		btnCousre.setOnClickListener(onClickListener);
		btnAddAtt.setOnClickListener(onClickListener);
		
		mListView = (PullToRefreshListView)findViewById(R.id.listView);
		// The header counts in getHeaderViewsCount, which both item handlers subtract.
		mListView.addHeaderView(vg);
		mListView.setDivider(null);
	}
	
	private void initData(HashMap<String, Object> expand) {
		// Most fields are cast to String, and any other type throws; subscribe alone goes through
		// chagneToString first.
		String uname = (String)expand.get("nickname");
		tvUserName.setText(uname);
		// A non-empty account such as "abc" shows as "(abc)"; null or "" hides the view.
		if(expand.get("account")!=null && !((String)expand.get("account")).equals("")) {
			tvHomeCode.setText("("+(String)expand.get("account")+")");
			tvHomeCode.setVisibility(View.VISIBLE);
		}else {
			tvHomeCode.setVisibility(View.GONE);
		}
		
		tvTitle.setText(uname);
		
		tvAttNum.setText((String)expand.get("att"));
		tvFansNum.setText((String)expand.get("fans"));
		// A blank count shows "0" instead.
		if(StringUtils.isNotBlank(StringUtils.chagneToString(expand.get("subscribe")))) {
			tvBookNum.setText(StringUtils.chagneToString(expand.get("subscribe")));
		}else {
			tvBookNum.setText("0");
		}
		if(StringUtils.isNotBlank((String)expand.get("course"))) {
			tvCousreNum.setText((String)expand.get("course"));
		}else {
			tvCousreNum.setText("0");
		}
		
		String attenState = (String)expand.get("attenState");
		setAttBtn(attenState);

		ZenvavanContext.loadSDCardIcon(me, ivBackground, (String)expand.get("background"));
		// Long.valueOf throws NumberFormatException if homeId is not numeric.
		ZenvavanContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(homeId)), ivUserIcon, 1);
		
		if(StringUtils.isNotBlank((String)expand.get("qqCode"))) {
			ivQQ.setVisibility(View.VISIBLE);
		}else {
			ivQQ.setVisibility(View.GONE);
		}
		if(StringUtils.isNotBlank((String)expand.get("sinaCode"))) {
			ivSina.setVisibility(View.VISIBLE);
		}else {
			ivSina.setVisibility(View.GONE);
		}
		// "1".equals(...) is false for null or non-string values, so the badge stays hidden.
		if("1".equals(expand.get("verType"))) {
			ivValidate.setVisibility(View.VISIBLE);
		}else {
			ivValidate.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the button on the user's own space. Otherwise only "1" counts as following; null or
	 * any other value shows the add state with tag "0".
	 */
	private void setAttBtn(String attenState) {
		//判断自己的空间
		if(homeId.equals(PXUtils.getUid(me))) {
			btnAddAtt.setVisibility(View.GONE);
		}else {
			btnAddAtt.setVisibility(View.VISIBLE);
			if(attenState!=null && "1".equals(attenState)) {
				btnAddAtt.setBackgroundResource(R.drawable.remove_attention);
				btnAddAtt.setTag("1");
			}else {
				btnAddAtt.setBackgroundResource(R.drawable.add_attention);
				btnAddAtt.setTag("0");
			}
		}
	}
	
	public void initListView() {
		adapter=new OtherHomeAdapter(me.getApplicationContext(),datas);
		adapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				// Indexes 0 and 1 both open the space of the uid in obj[0].
				switch (index) {
				case 0:
					HomeOtherActivity.show(me,(String)obj[0], R.id.icon);
					break;
				case 1:
					HomeOtherActivity.show(me,(String)obj[0], R.id.icon);
					break;

				default:
					break;
				}
			}
		});
		adapter.setOnLoadImgListener(new OnLoadImgListener() {
			
			@Override
			public void onLoadImg(ImageView view, String url, int position, Object... params) {
				// params[0] must be an Integer or the cast throws.
				ZenvavanContext.loadIcon(me, mListView, view, url, position,(Integer)params[0]);
			}
		});
		mListView.setAdapter(adapter);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Direction 2 loads newer rows anchored on the first row; any other value loads
				// older rows anchored on the last.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position includes header rows, so p < 0 means the header was tapped and is
				// ignored.
				int p = position - mListView.getHeaderViewsCount();
				if(p >= 0){
					String tid=String.valueOf(datas.get(p).get("topicId"));
					TopicActivity.showActivity(me, R.id.title, tid);
				}
			}

		});
		//长按事件
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				final int p = position - mListView.getHeaderViewsCount();
				if(p<0) {
					return false;
				}
				// This local shadows the data field; the async actions below capture the row.
				final HashMap<String, Object> data = datas.get(p);
				String uid = String.valueOf(data.get("uid"));
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				
				// The user's own topics get the menu id 2 action, and others' topics get the id 1
				// action.
				if(PXUtils.getUid(me).equals(uid)) {
					longClickMenus.add(new MenuItem<Object>(2, "删除", 1));
				} else{
					longClickMenus.add(new MenuItem<Object>(1, "转载", 1));
				} 
				longClickPopMenu = new PopupWinDialog(me, "请选择");
				longClickPopMenu.addMenuItems(longClickMenus);
				longClickPopMenu
						.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
							@Override
							public void onClick(int i, View view) {
								@SuppressWarnings("unchecked")
								MenuItem<Object> item = (MenuItem<Object>) view
										.getTag();
								// The chosen MenuItem is read from the tapped view's tag.
								switch (item.getId()) {
									case 1:
										new AsyncFormAction(me, R.id.listview) {
											@Override
											public boolean start() {
												setUrl("http://www.px-platform.example/pxs/topic/TopicController/addReprint.htm");
												addParam("topicId", String.valueOf(data.get("topicId")));
												return super.start();
											}

											@Override
											public void handle(HashMap<String, Object> result) {
												MessageBox.toast(me, "转载成功");
											}
										}.start();
										
										break;
									case 2:
										new AsyncFormAction(me, R.id.btn_mail) {
											@Override
											public boolean start() {
												setUrl("http://www.px-platform.example/pxs/topic/TopicController/deleteTopic.htm");
												addParam("topicId",String.valueOf(data.get("topicId")));
												return super.start();
											}

											@Override
											public void handle(HashMap<String, Object> result) {
												// Removes by the position captured at long-press
												// time.
												datas.remove(p);
												adapter.notifyDataSetChanged();
												MessageBox.toast(me, "删除成功");
											}
										}.start();
										break;

								}
								// Dismisses at once, without waiting for the request's result.
								longClickPopMenu.dismiss();
							}
						});
				
				longClickPopMenu.show(v);
				return true;
			}
		});
	}
	/**
	 * The anchor is the last row's createtime, which must be a Long, formatted by PXUtils.df; an
	 * empty list sends null.
	 */
	public void onMore(int slide) {
		String time = null;
		if (!datas.isEmpty()) {
			Date _time = new Date(((Long)datas.get(datas.size() - 1).get("createtime")).longValue());
			time = PXUtils.df.format(_time);
		}
		reflash(slide,time);
	}
	
	/**
	 * List position that onRefreshComplete restores; each reflash outcome sets it.
	 */
	private int oldPostion = 0;
	public void onRefresh(int slide) {
		String time = null;
		if (!datas.isEmpty()) {
			Date _time;
			_time = new Date(((Long) datas.get(0).get("createtime"))
						.longValue());
			time = PXUtils.df.format(_time);
		}
		reflash(slide,time);
	}
	
	/**
	 * 刷新
	 */
	private void reflash(final int slide,String time){
		// Requests 10 topics of type 2 for homeId, in the given direction from the anchor time.
		new AsyncFormAction(me) {

			@Override
			public boolean start() {
				setUrl("http://www.px-platform.example/pxs/topic/TopicController/getTopicList.htm");
				addParam("direction",slide+"");
				addParam("time", time);
				addParam("results","10");
				addParam("uid", homeId);
				addParam("type","2");
				// If super.start returns false, the refresh ends here so the pull indicator does
				// not hang; this method returns true either way.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// On failure or error, the current first visible position is kept as the restore
				// target.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);

			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// When pulling newer rows, the view shifts by the number received, e.g. first
				// visible 3 with 10 new rows gives 13. For older rows with 25 held and 10 new, 35
				// exceeds 30, so the target is 30 - 10 = 20.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					if ((oldSize + newSize) <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Merges by topicId with a limit of 30 and the slide direction, and the result
				// becomes the list.
				me.datas = ListHelper
						.fillData(me.datas, datas,
								"topicId",
								30, slide);
			

				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * Rebinds the adapter to the current datas, ends the pull state and scrolls to oldPostion.
	 */
	private void onRefreshComplete(int state) {
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
				
			case R.id.btn_edit:
				// Opens a chat only for another user's space; the user's own space gets a toast
				// instead.
				if(!homeId.equals(PXUtils.getUid(me))) {
					ChatActivity.showByUid(me, R.id.btn_edit, homeId);
				}else {
					MessageBox.toast(me, "不能给自己发私信。");
				}
				break;
			
			case R.id.btn_detailed:
			// The details button and the avatar both open the user information screen.
			case R.id.icon:
				UserInformationActivity.showActivity(me, homeId,R.id.icon);
				break;
				
			case R.id.btn_add_att:
				// setAttBtn sets this tag: "0" sends an add request and anything else a delete;
				// each success flips the tag so the next tap does the opposite.
				String state = (String)v.getTag();
				if("0".equals(state)) {
					new AsyncFormAction(me, R.id.title) {

						@Override
						public boolean start() {
							setUrl("http://www.px-platform.example/pxs/base/base/addAttention.htm");
							addParam("attenId", homeId);
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							setAttBtn("1");
						}
						
					}.start();
				}else {
					new AsyncFormAction(me) {

						@Override
						public boolean start() {
							setUrl("http://www.px-platform.example/pxs/base/base/deleteAttention.htm");
							addParam("attenId", homeId);
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							setAttBtn("0");
						}
						
					}.start();
				}
				break;
				
			case R.id.btn_attention:
				AttentionActivity.showActivity(me, homeId);
				break;
			case R.id.btn_fans:
				FansActivity.showActivity(me, homeId);
				break;
			case R.id.btn_book:
				// Uses the nickname from the space map loaded in onResume.
				SubscriptionActivity.showActivity(me, homeId, (String)data.get("nickname"));
				break;
			case R.id.btn_course:
				HomeCourseActivity.showActivity(me, homeId);
				break;
				
			default:
				break;
			}
		}
	};
	
}
