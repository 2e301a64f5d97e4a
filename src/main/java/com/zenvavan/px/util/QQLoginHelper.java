/*
 * Drives QQ sign-in through the Tencent SDK, then either binds the QQ openId to the current
 * account or logs in with it. login() creates the SDK instances, which are held in static fields,
 * and opens the SDK login. On a valid session it copies the token, openId and expiry into instance
 * fields, and QQlogin then picks the server path according to binds. The owning Activity must
 * forward onActivityResult so the SDK can deliver its result. The progress dialog built in the
 * constructor is shown during the request and dismissed when it ends.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.webservice.LoginAction;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginHelper {	
	
	public static String mAppid = "YOUR_QQ_APP_ID";
	// 必须确定的参数
	private static String scope = "get_simple_userinfo,add_share,add_topic,add_t,add_pic_t,upload_pic";

	public String mAccessToken;
	public static Tencent mTencent;
	public static QQAuth mQQAuth;
	public String mOpenId;
	public String mExpiresIn = "";
	/**
	 * When true, the openId is sent to the bind endpoint for the signed-in user; when false, it is
	 * used to log in through LoginAction.
	 */
	public boolean binds = false;
	private Activity me;
	Dialog dialog;
	/**
	 * Starts the SDK login with the caller's listener only. It does not fill the instance fields
	 * or call the server.
	 */
	public static void RegQQ(Activity me,IUiListener  listener){
		// QQ授权
		mQQAuth = QQAuth.createInstance(mAppid, me.getApplicationContext());
		mTencent = Tencent.createInstance(mAppid, me);
		mTencent.login(me, scope, listener);
	}
	public QQLoginHelper(Activity me) {
		super();
		this.me = me;
		this.dialog = onCreateDialog();
		PhoneUtils.isOtherApp = true;
	}
 public Dialog onCreateDialog() {
	    Dialog dialog = new ProgressDialog(me);
	    ((ProgressDialog) dialog).setMessage("请求中,请稍等...");
	    dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	public void login(){
		mQQAuth = QQAuth.createInstance(mAppid, me.getApplicationContext());
		mTencent = Tencent.createInstance(mAppid, me);
		PhoneUtils.isOtherApp = true;
		IUiListener listener = new IUiListener() {

			@Override
			public void onComplete(Object values) {
				// An invalid session does nothing here: no dialog and no server call.
				if (mTencent.isSessionValid()) {
					dialog.show();
					mAccessToken = mTencent.getAccessToken();
					mOpenId = mTencent.getOpenId();
						try {
							// If expires_in cannot be read, mExpiresIn keeps its previous value
							// ("" at first) and the login still goes ahead.
							mExpiresIn = ((JSONObject) values).getString("expires_in");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						QQlogin();
					
					}
			}

			@Override
			public void onError(UiError e) {
				MessageBox.alert(me, e.errorMessage);
			}

			@Override
			public void onCancel() {
			}
			
		};
		//登陆或者取消都在这
		mTencent.login(me, scope, listener);
		}
	
	protected void afterBind() {
		dialog.dismiss();
		me.finish();
	}
	private void QQlogin() {
		if(binds){
			
			
			new AsyncFormAction(me){
				@Override
				public boolean start() {
					setUrl("http://www.px-service.example/pxs/base/regiest/bindAuthorize.htm");
					addParam("qqCode", mOpenId);
					return super.start();
				}
				
				

				@Override
				public void handle(HashMap<String, Object> result) {
					MessageBox.alert(me, "操作成功");
					HashMap<String, String> user = UserDao.getCurrentUser(me);
					// Rebuilds the stored user row with the openId in the third slot, and keeps
					// phone, mail, sina and id from the current user.
					String[] params = {user.get("user_phone"),user.get("user_mail"),mOpenId,user.get("user_sina"),user.get("user_id")};
					UserDao.updateUsers(me, params);
					AccessQQTokenKeeper.keepAccessToken(me, mAccessToken, mExpiresIn, mOpenId, mAppid);
					afterBind();
				}

				@Override
				protected void failure(HashMap<String, Object> result) {
					// On failure only the dialog closes; the Activity stays open, unlike in
					// afterBind.
					dialog.dismiss();
					MessageBox.alert(me,"该qq号已经与其它账号绑定，无法绑定到当前账号。");
				}


			}.start();
			}else{
			new LoginAction(me, true){
				public void submit() {
					code = mOpenId;
					bindType = "0";//1 新浪， 0 QQ
					super.submit();
				};
				@Override
				protected void afterLogin() {
					// The login path saves the token and closes the dialog but does not finish the
					// Activity.
					AccessQQTokenKeeper.keepAccessToken(me, mAccessToken, mExpiresIn, mOpenId, mAppid);
					dialog.dismiss();
				}
			}.submit();}
		}

		public void onActivityResult(int requestCode, int resultCode,
				Intent data)
		{
			// mTencent is set only by login or RegQQ, so one of them must have run before this is
			// called.
			mTencent.onActivityResult(requestCode, resultCode, data);
		}

	
}
