/*
 * Collects a signed-in user's profile (nickname, avatar, signature, birthday, sex, account type
 * and area) and posts it as a form that includes the avatar file. onCreate runs init, which wires
 * the views and listeners, prepares the birthday picker and, when QQ login state exists, prefills
 * the nickname and avatar from QQ. The fields isPersonal, isMan, iconUrl and areaId are set by
 * clicks and by onActivityResult, and submits reads them. On a successful reply the local user
 * record gets the new nickname and MainActivity is shown.
 */
package com.zenvavan.px;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.AccessQQBaseKeeper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ImageCrop;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善用户信息
 */
public class PerfectUserActivity extends BaseActivity {

	PerfectUserActivity me = this;
	/**
	 * Sent as userType by submits; only the two radio images in clicklistener change it.
	 */
	private int isPersonal = 0;//0个人 1 机构
	private int isMan = 0;//0男 1 女
	private ImageCrop imageCrop;
	ImageView headerIcon;
	private TextView name;
	private TextView content;
	private TextView birthday;
	private TextView address;
	private PopupWinDialog pop;
	private ImageView personal=null;
	private ImageView enterprise=null;
	private ImageView man=null;
	private ImageView woman=null;
	/**
	 * Local path of the avatar file to upload: set from the QQ image cache path or from the
	 * cropped image; submits refuses to send while it is empty.
	 */
	private String iconUrl=null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.perfect_user);
		init();
		findViewById(R.id.name);
		findViewById(R.id.content);
	}

	public static void showActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PerfectUserActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		personal=(ImageView)findViewById(R.id.imageView);
		enterprise=(ImageView)findViewById(R.id.imageView1);
		man=(ImageView)findViewById(R.id.man);
		woman=(ImageView)findViewById(R.id.woman);
		imageCrop = new ImageCrop(this, true);
		headerIcon = (ImageView) findViewById(R.id.icon);
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		birthday = (TextView) findViewById(R.id.birthday);
		address = (TextView) findViewById(R.id.address);
		findViewById(R.id.cancel).setOnClickListener(clicklistener);
		findViewById(R.id.submit).setOnClickListener(clicklistener);
		personal.setOnClickListener(clicklistener);
		enterprise.setOnClickListener(clicklistener);
		findViewById(R.id.layout).setOnClickListener(clicklistener);
		man.setOnClickListener(clicklistener);
		woman.setOnClickListener(clicklistener);
		findViewById(R.id.address).setOnClickListener(clicklistener);
		initDateBtn();
		initData();
	}
	/**
	 * Runs only when QQLoginHelper.mTencent is set; the stored user_qq value is bound as the open
	 * id before UserInfo is built from the same token. The progress dialog ignores outside touches
	 * and is closed from the callbacks.
	 */
	private void initData() {
		if (QQLoginHelper.mTencent != null) {
			QQLoginHelper.mQQAuth.setOpenId(me, (String)PXUtils.getUserInfo(me).get("user_qq"));
			UserInfo mInfo = new UserInfo(me, QQLoginHelper.mQQAuth, QQLoginHelper.mQQAuth
					.getQQToken());
			final ProgressDialog dialog = new ProgressDialog(me);
			dialog.setMessage("请求中,请稍等...");
			dialog.setCanceledOnTouchOutside(false); 
			dialog.show();
			mInfo.getUserInfo(new IUiListener() {
				@Override
				public void onError(UiError error) {
					dialog.cancel();
					MessageBox.alert(me, error.errorMessage);
				}
				@Override
				public void onComplete(Object obj) {
					JSONObject response = (JSONObject) obj;
					try {
						String nick = response.getString("nickname");//获得昵称
						final String viewUrl = response.getString("figureurl_qq_2");//获得用户头像地址
						AccessQQBaseKeeper.keepAccessBase(me, nick, viewUrl, (String)PXUtils.getUserInfo(me).get("user_qq"));
						name.setText(nick);
						ZenvavanContext.loadSDCardIcon(me, headerIcon, viewUrl);
						// The slash is kept, so a URL ending in "/100" gives "/100img", placed
						// under the image cache directory; iconUrl then lets submits upload that
						// file.
						String fileName = viewUrl
								.substring(viewUrl.lastIndexOf("/"));
						fileName = fileName + "img";
						File imgFile = new File(
								ZenvavanContext.getImgCacheDir(),
								fileName);
						iconUrl = imgFile.getAbsolutePath();
						dialog.cancel();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	/**
	 * Shared handler for every clickable view set up in init, dispatched by view id.
	 */
	private View.OnClickListener clicklistener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Personal shows rows menu_1 to menu_4 and organisation hides them; submits still
			// sends birthday and sex either way.
			case R.id.imageView:
				isPersonal=0;
				personal.setBackgroundResource(R.drawable.radio_select);
				enterprise.setBackgroundResource(R.drawable.radio);
				findViewById(R.id.menu_1).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_2).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_3).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_4).setVisibility(View.VISIBLE);
				break;
			case R.id.imageView1:
				isPersonal=1;
				enterprise.setBackgroundResource(R.drawable.radio_select);
				personal.setBackgroundResource(R.drawable.radio);
				findViewById(R.id.menu_1).setVisibility(View.GONE);
				findViewById(R.id.menu_2).setVisibility(View.GONE);
				findViewById(R.id.menu_3).setVisibility(View.GONE);
				findViewById(R.id.menu_4).setVisibility(View.GONE);
				break;
			case R.id.cancel:
				me.finish();
				break;
			case R.id.submit:
				submits();
				break;
			case R.id.layout:
				// The avatar popup is built once with an 80 by 80 crop and reused on later taps.
				if (pop == null) {
					imageCrop.setCropWidth(80);
					imageCrop.setCropHeight(80);
					pop = imageCrop.getAppleDialog();
					pop.setTitle("设置头像");
				}
				pop.show(v);
				break;
			case R.id.man:
				isMan=0;
				man.setBackgroundResource(R.drawable.radio_select);
				woman.setBackgroundResource(R.drawable.radio);
				break;
			case R.id.woman:
				isMan=1;
				woman.setBackgroundResource(R.drawable.radio_select);
				man.setBackgroundResource(R.drawable.radio);
				break;
			case R.id.address:
				// A null parent asks PhoneDAO for the top-level areas; CityActivity returns its
				// choice to onActivityResult under CITY_SELECT_CODE.
				ArrayList<String[]> data = PhoneDAO.getAreas(me, null);
				Intent intent = new Intent();
				intent.setClass(me, CityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("citys", data);
				intent.putExtra("citys", bundle);
				me.startActivityForResult(intent, RequestCode.CITY_SELECT_CODE);
				break;
			}
		}
	};
	/**
	 * Last chosen parent area, as [name, id, has-children flag]; its name prefixes the displayed
	 * address.
	 */
	private String [] _city;
	private String areaId;//选中的所在地
	/**
	 * The picker opens on today's date; the month is zero-based, so picking 5 March 1990 shows
	 * "1990-3-5", unpadded.
	 */
	private void initDateBtn() {
		Calendar c = Calendar.getInstance();
		int _year = c.get(Calendar.YEAR);
		int _month = c.get(Calendar.MONTH);
		int _day = c.get(Calendar.DAY_OF_MONTH);
		final DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						birthday.setText(String.valueOf(year) + "-"
								+ String.valueOf(monthOfYear + 1) + "-"
								+ String.valueOf(dayOfMonth));

					}
				}, _year, _month, _day);
		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dpd.show();
			}
		});
	}
	
	protected String iconPath;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ImageCrop handles its own request codes first; only the final crop step replaces iconUrl
		// and the shown avatar.
		if (imageCrop.capituredImage(requestCode, resultCode, data)) {
			if (requestCode == ImageCrop.CROP_IMAGE) {
				headerIcon.setImageURI(null);
				iconUrl=imageCrop.getImageCaptureUriCutted().getPath();
				headerIcon.setImageBitmap(ZenvavanContext.getHeadIcon(me, iconUrl));	
			}
		}
		// Area choice loops through CityActivity: an entry whose third element is "true" is kept
		// as _city and its children are listed by its id; any other value ends the loop.
		if(requestCode ==RequestCode.CITY_SELECT_CODE && resultCode == RESULT_OK){
			String [] city = data.getStringArrayExtra("city");
			// Boolean.valueOf is true only for "true", ignoring case.
			if(Boolean.valueOf(city[2])){
				_city = city;
				ArrayList<String[]> data1 = PhoneDAO.getAreas(this, _city[1]);
				Intent intent1 = new Intent();
				intent1.setClass(this, CityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("citys", data1);
				intent1.putExtra("citys", bundle);
				startActivityForResult(intent1, RequestCode.CITY_SELECT_CODE);
			}else{
				// For a province "A" then a city "B" with id 7, areaId becomes 7, the text "A-B"
				// and the tag "A-B,7".
				areaId = city[1];
				// With no parent chosen, for example a leaf picked at the top level, no prefix is
				// added.
				String parent = _city == null ? "" : _city[0] + "-";
				address.setText(parent+city[0]);
				address.setTag(parent + city[0]+","+city[1]);
			}
		}
	}


	/**
	 * Each check shows an alert and stops at the first failure, so the request is sent only when
	 * all pass.
	 */
	public void submits() {
		final String nickName = StringUtils.chagneToString(name.getText());
		if(StringUtils.isEmpty(nickName)){
			MessageBox.alert(me, "请输入昵称");
			return;
		}
		// The pattern matches any run of digits, so "12345" is rejected while "a12" passes; the
		// empty case was already handled above.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(nickName);
		if (isNum.matches()) {
			MessageBox.alert(me,"昵称不能只包含数字");
			return;
		}else if(nickName.contains("@")){
			MessageBox.alert(me,"昵称不能包含数字@字符");
			return;
		}
		if (StringUtils.isEmpty(iconUrl)) {
			MessageBox.alert(me, "请设置头像");
			return;
		}
		// A signature of exactly 70 characters is still accepted.
		if (StringUtils.chagneToString(content.getText()).length() > 70) {
			MessageBox.alert(me, "签名不能超过70个字");
			return;
		}
		String city = StringUtils.chagneToString(address.getText());
		if(StringUtils.isEmpty(city)){
			MessageBox.alert(me, "请选择所在地");
			return;
		}
		new AsyncFormAction(me, 0,new RequestModel(true)) {
			@Override
			public boolean start() {
				setUrl("http://www.lecture-host.example/pxs/base/regiest/perfactUser.htm");
				addParam("userId", PXUtils.getUid(me));
				addParam("userType", isPersonal + "");
				addParam("icon", new File(iconUrl));
				addParam("nickname", nickName);
				addParam("birthday", StringUtils.chagneToString(birthday.getText()));
				addParam("sex", isMan+"");
				addParam("areaId", areaId);
				addParam("signature", StringUtils.chagneToString(content.getText()));
				return super.start();
			}
			
			@Override
			public void handle(HashMap<String, Object> result) {
				// Only a success value of exactly "false" counts as failure; anything else,
				// including a missing value, takes the success branch.
				if (StringUtils.chagneToString(result.get("success"))
						.equals("false")) {
					MessageBox.alert(me, StringUtils.chagneToString(result
							.get("info")));
				} else {
					@SuppressWarnings("unchecked")
					HashMap<String,String> user = UserDao.getCurrentUser(me);
					// The nickname replaces the first value; the stored password and user id are
					// carried over into UserDao.updateUser.
					String [] params = new String[]{nickName,user.get("user_psd"),user.get("user_id"),user.get("user_id")};
					UserDao.updateUser(me, params);
					PXUtils.clear();
					MainActivity.show(activity);
				}
			}
		}.start();
	}

}
