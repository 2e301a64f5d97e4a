/*
 * Settings screen that shows the user's avatar, hides the QQ and Sina rows when those accounts are
 * unset, and routes each menu tap through one listener. onCreate shows a version badge when the
 * stored know_version is above the app's own version. The version-check item fetches the newest
 * version record, writes its fields into PhoneDAO parameters, then compares the stored max_version
 * against the app version. onActivityResult reloads the avatar and forwards the result to
 * ZenvavanContext.downVersion.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class SetUpActivity extends BaseActivity {

	SetUpActivity me = this;
	private ImageView icon;
	View mainView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mainView = getLayoutInflater().inflate(R.layout.setup, null);
		setContentView(mainView);
		init();

		final TextView view = (TextView) this.findViewById(R.id.type);
		view.setVisibility(View.GONE);

		final String knowVersion = PhoneDAO.getParamValue(me, "know_version");
		float kv = 0;
		// A blank know_version leaves kv at 0, which keeps the badge hidden; a non-numeric value
		// makes Float.valueOf throw.
		if (StringUtils.isNotBlank(knowVersion)) {
			kv = Float.valueOf(knowVersion);
		}
		float cv = Float.valueOf(ZenvavanContext.SHOFT_VERSION);
		// E.g. stored "1.3" against an app version of "1.2" shows the badge "V1.3", and tapping it
		// opens the update screen for 1.3.
		if (kv > 0 && kv > cv) {
			view.setVisibility(View.VISIBLE);
			view.setText("V" + knowVersion);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SysUpdateACtivity.start(me, knowVersion);
				}

			});
		}

	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SetUpActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		icon = (ImageView) findViewById(R.id.icon);
		ZenvavanContext.loadUserIcon(me,
				PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))), icon, 0);

		HashMap<String, String> user = PXUtils.getUserInfo(me);
		// Each third-party login row stays visible only when the user record has a value for that
		// account.
		if (StringUtils.isEmpty(user.get("user_qq"))) {
			findViewById(R.id.qq_login).setVisibility(View.GONE);
		}
		if (StringUtils.isEmpty(user.get("user_sina"))) {
			findViewById(R.id.sina_login).setVisibility(View.GONE);
		}
		// clickListener is a field initialised at construction, so it is already set when onCreate
		// calls init.
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.menu_1).setOnClickListener(clickListener);
		findViewById(R.id.menu_2).setOnClickListener(clickListener);
		findViewById(R.id.menu_3).setOnClickListener(clickListener);
		findViewById(R.id.menu_4).setOnClickListener(clickListener);
		findViewById(R.id.menu_5).setOnClickListener(clickListener);
		findViewById(R.id.menu_6).setOnClickListener(clickListener);
		findViewById(R.id.menu_7).setOnClickListener(clickListener);
		findViewById(R.id.menu_8).setOnClickListener(clickListener);
		findViewById(R.id.menu_9).setOnClickListener(clickListener);
		findViewById(R.id.menu_10).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.menu_1:
				UserInformationActivity.showActivity(me,
						PXUtils.getUid(me), R.id.menu_1);
				break;
			case R.id.menu_2:
				AuthorizeActivity.showActivity(me);
				break;

			case R.id.menu_3:
				UserSetUpActivity.showActivity(me);
				break;
			case R.id.menu_4:
				MessageRemidActivity.showActivity(me);
				break;
			case R.id.menu_5:
				// Both menu_5 and menu_6 open the same topic screen with identical arguments.
				TopicActivity.showActivity(me, R.id.menu_6,
						"18578736504608864");
				break;
			case R.id.menu_6:
				TopicActivity.showActivity(me, R.id.menu_6,
						"18578736504608864");
				break;
			case R.id.menu_7:
				new NoLoginFormAction(me, R.id.menu_7){
					@Override
					public boolean start() {
						this.setUrl("http://www.px-server.example/pxs/sys/version/newestVersion.htm?type=0");
						return super.start();
					}
					
					@SuppressWarnings("unchecked")
					@Override
					public void handle(String result) {
						// The "data" object of the JSON reply is stored as four parameters; each
						// key is deleted before insertion so only the latest value remains, and
						// the database is closed afterwards. A null "data" stores nothing.
						HashMap<String, Object> vsersionData = (HashMap<String, Object>) JsonHelper.getObject(result, HashMap.class).get("data");
						if( vsersionData != null ){
							SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);
							PhoneDAO.delParam(sdb, "max_version_info");
							PhoneDAO.insertParam(sdb, "max_version_info", (String)vsersionData.get("describe") );
							
							PhoneDAO.delParam(sdb, "max_version");
							PhoneDAO.insertParam(sdb, "max_version", (String)vsersionData.get("versionNum") );
							
							PhoneDAO.delParam(sdb, "min_version");
							PhoneDAO.insertParam(sdb, "min_version", (String)vsersionData.get("minNum") );
							
							PhoneDAO.delParam(sdb, "version_url");
							PhoneDAO.insertParam(sdb, "version_url", (String)vsersionData.get("filePath") );
							
							sdb.close();
						}
					}
					
					@Override
					public void doUI(String result) {
						String maxVersion = PhoneDAO.getParamValue(me, "max_version");
						final String knowVersion = PhoneDAO.getParamValue(me, "know_version");
						float mv = 0;
						if( StringUtils.isNotBlank(maxVersion) ){
							mv = Float.valueOf(maxVersion);
						}
						float cv = Float.valueOf(ZenvavanContext.SHOFT_VERSION);
						// E.g. max "1.5" against app "1.4" opens the update screen, while "1.4" or
						// a missing value only shows a toast.
						if (mv <= cv || mv == 0) {
							MessageBox.toast(me, "当前已经是最新版本");
						} else {
							if(StringUtils.isNotEmpty(maxVersion)){
								SysUpdateACtivity.start(me, maxVersion);
							}
						}
					}
				}.start();
				break;
			case R.id.menu_8:
				WebViewActivity.show(me, "file:///android_asset/text.txt");
				break;
			case R.id.menu_9:
				// The dialog is shown and dismissed within the same click, around a synchronous
				// cache clear.
				Dialog dialog = PXUtils.onCreateDialog(me);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				PXUtils.clearCache(me);
				MessageBox.toast(me, "清除缓存成功。");
				dialog.dismiss();
				break;
			case R.id.menu_10:
				// The QQ session is logged out only if one was created; local user data is then
				// cleared before returning to the login flow.
				if (QQLoginHelper.mQQAuth != null) {
					QQLoginHelper.mQQAuth.logout(me);
				}
				PXUtils.clear();
				MainActivity.startLoginOut(me);
				me.finish();
				break;

			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result reloads the avatar from the SD card and passes the request on
		// to downVersion.
		if (resultCode == Activity.RESULT_OK) {
			ZenvavanContext.loadSDCardIcon(me, icon,
					PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))));
			ZenvavanContext.downVersion(me, mainView, requestCode, resultCode);
		}
	}
}
