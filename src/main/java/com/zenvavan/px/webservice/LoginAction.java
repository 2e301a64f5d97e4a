/*
 * Logs in either with a name and password or with a warrant code and type, posting to a fixed
 * server address, then stores the returned user locally and moves the user to the right screen.
 * send must run first: it performs the request, saves user data when the code is 1, and fills
 * resultData, which handle later reads to choose navigation or an alert. The static login and
 * bindLogin set the shared ZenvavanContext.loginState to LOGIN_ING before posting. handleResult
 * turns every response into a map whose "code" is a string, and loginOut resets that shared state.
 */
package com.zenvavan.px.webservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenvavan.px.LoginActivity;
import com.zenvavan.px.MainActivity;
import com.zenvavan.px.PerfectUserActivity;
import com.zenvavan.px.RegiestActivity;
import com.zenvavan.px.WelcomeActivity;
import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.Request;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.util.UserDao;

import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;

public class LoginAction extends FormAction {
	protected String name;
	protected String psw;
	protected String code;
	protected String bindType;
	/**
	 * Selects bindLogin over login in send; only the boolean constructor sets it.
	 */
	protected boolean bind = false;
	protected int index = 0;
	/**
	 * Result of the last send; its "code" is a string, for example "1" on success, "300" with no
	 * response, "100" for an unparsable response, otherwise the server's own code.
	 */
	private HashMap<String, Object> resultData;

	public LoginAction(Activity context) {
		super(context, 0, new RequestModel());
	}

	public LoginAction(Context context, int location) {
		super(context, location, new RequestModel());
	}

	public LoginAction(Context context, int location, RequestModel model) {
		super(context, location, model);
	}

	public LoginAction(Context context, boolean bind) {
		super(context, 0, new RequestModel());
		this.bind = bind;
	}

	@Override
	public void send(Handler handler) {
		// Expected as "longitude,latitude"; the request methods split it.
		String location = PhoneDAO.getParamValue(mContext, "lon_loc");
		if (bind) {
			resultData = bindLogin(mContext, code, bindType, location);
		} else {
			resultData = login(mContext, name, psw, location);
		}
		int code = 0;
		if (resultData != null) {
			code = Integer.valueOf((String) resultData.get("code"));
		}
		switch (code) {
		case 1:
			loginSuccess();
			break;
		default:
			break;
		}
		// The message carries no data; the outcome stays in resultData for handle.
		Message msg = new Message();
		handler.sendMessage(msg);
	}

	@Override
	public void handle(final String result) {
		int code = 0;
		if (resultData != null) {
			code = Integer.valueOf((String) resultData.get("code"));
		}
		// With no resultData the code stays 0, which takes the same path as success.
		switch (code) {
		case 1:
		case 0:
			// An empty nickname always leads to the profile screen; otherwise only the login,
			// welcome and register screens move on to MainActivity, opened at index.
			if (StringUtils.isEmpty(PXUtils.getNickName(mContext))) {
				PerfectUserActivity.showActivity(mContext);
				if (mContext instanceof Activity) {
					((Activity) mContext).finish();
				}
			} else if (mContext instanceof LoginActivity
					|| mContext instanceof WelcomeActivity
					|| mContext instanceof RegiestActivity) {
				MainActivity.show(mContext, index);
				((Activity) mContext).finish();
			}
			afterLogin();
			break;
		case 2000:
			gotoLogin();
			MessageBox.alert(mContext, "用户名密码错误");
			break;
		case 4000:
		case 1000:
		// 100 is also produced locally when the response cannot be parsed as JSON.
		case 100:
			gotoLogin();
			MessageBox.alert(mContext, "网络连接异常,请检查是否连接了正确的Wifi");
			break;
		// 300 is produced locally when request.send returns null.
		case 300:
			gotoLogin();
			MessageBox.alert(mContext, "服务器未返回结果");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Empty hook for subclasses, run after navigation for codes 0 and 1.
	 */
	protected void afterLogin(){
		
	}

	/**
	 * Only leaves MainActivity for the login screen; on other screens the caller just shows the
	 * alert.
	 */
	private void gotoLogin() {
		if (mContext instanceof MainActivity) {
			LoginActivity.showActivity(mContext);
			((MainActivity) mContext).finish();
		}
	}

	/**
	 * Static synchronized methods share the class lock, so login and bindLogin calls never
	 * overlap.
	 */
	public synchronized static HashMap<String, Object> login(Context context,
			String name, String psw, String location) {
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_ING;
		Request request = Request.getTimeOutInstence(8000);
		// 查询服务端
		RequestModel model = new RequestModel();
		model.setUri("http://www.px-service.example/pxs/base/login/login.htm");
		model.addParam("loginName", name);
		model.addParam("password", psw);
		model.addParam("phoneCode", ZenvavanContext.initMobileId(context));
		model.addParam("phoneType", "0");
		model.addParam("versionCode", ZenvavanContext.SHOFT_VERSION);

		if (StringUtils.isNotBlank(location)) {
			// For "116.4,39.9", maps[0] "116.4" is sent as longitude and maps[1] "39.9" as
			// latitude; a blank location sends "0" for both.
			String[] maps = location.split(",");
			model.addParam("longitude", maps[0]);
			model.addParam("latitude", maps[1]);
		} else {
			model.addParam("longitude", "0");
			model.addParam("latitude", "0");
		}
		return handleResult(request, model);
	}

	/**
	 * Same as login, but sends the warrant code and type to the warrant endpoint.
	 */
	public synchronized static HashMap<String, Object> bindLogin(
			Context context, String code, String type, String location) {
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_ING;
		Request request = Request.getTimeOutInstence(8000);
		// 查询服务端
		RequestModel model = new RequestModel();
		model.setUri("http://www.px-service.example/pxs/base/login/loginByWarrant.htm");
		model.addParam("warrCode", code);
		model.addParam("type", type);
		model.addParam("phoneCode", ZenvavanContext.initMobileId(context));
		model.addParam("phoneType", "0");
		model.addParam("versionCode", ZenvavanContext.SHOFT_VERSION);
		if (StringUtils.isNotBlank(location)) {
			String[] maps = location.split(",");
			model.addParam("longitude", maps[0]);
			model.addParam("latitude", maps[1]);
		} else {
			model.addParam("longitude", "0");
			model.addParam("latitude", "0");
		}
		return handleResult(request, model);
	}

	private static HashMap<String, Object> handleResult(Request request,
			RequestModel model) {
		HashMap<String, Object> data;
		HttpPost httpPost = new HttpPost(model.getUri());
		String result = request.send(httpPost, model);
		if (result != null) {
			try {
				data = JsonHelper.getObject(result, HashMap.class);
			} catch (Exception e) {
				loginOut();
				data = new HashMap<String, Object>();
				data.put("code", "100");
				return data;
			}
			// Only a Boolean TRUE counts as success; it sets LOGIN_IN, so a later loginOut leaves
			// that state alone.
			if (Boolean.TRUE.equals(data.get("success"))) {
				ZenvavanContext.loginState = ZenvavanContext.LOGIN_IN;
				data.put("code", "1");
			} else {
				loginOut();
				// Keeps the server's code as a string; a missing code becomes "null".
				data.put("code", data.get("code") + "");
			}
		} else {
			loginOut();
			data = new HashMap<String, Object>();
			data.put("code", "300");
		}
		return data;
	}

	private static void loginOut() {
		// Resets the state and calls PXUtils.clear only while a login is still in progress.
		if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_ING) {
			ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
			PXUtils.clear();
		}
	}

	private void loginSuccess() {
		String isBindCreate = "0";
		String oldPsw = null;
		HashMap<String, String> user = PXUtils.getUserInfo(mContext);
		if (user != null) {
			String id = user.get("user_id");
			// Stored bind type, bind flag and password are reused only when the stored user id
			// equals the returned userId.
			if (id.equals(resultData.get("userId"))) {
				bindType = user.get("first_bind_type");
				isBindCreate = user.get("isBind_create");
				oldPsw = user.get("user_psd");
			}
		} else {
			isBindCreate = "1";
		}

		// A blank psw, as in warrant login, keeps the stored password or "".
		if (StringUtils.isBlank(psw)) {
			resultData.put("psw",oldPsw == null ? "" : oldPsw);
		} else {
			resultData.put("psw", psw);
		}
		if (StringUtils.isBlank(bindType)) {
			bindType = "-1";
		}
		// Updates the existing current user, otherwise inserts a new one.
		if (UserDao.getCurrentUser(mContext) != null) {
			UserDao.updateUser(mContext, resultData, bindType, isBindCreate);
		} else {
			UserDao.insertUser(mContext, resultData, bindType, isBindCreate);
		}
		PXUtils.reloadUser(mContext);
		// 将当前成长树广告保存下来
		HashMap<String, Object> map = (HashMap<String, Object>) resultData
				.get("data");
		Object advList = map.get("advList");
		String str = JsonHelper.createJson(advList);
		// Deletes before inserting so only the latest advList remains.
		PhoneDAO.delParam(mContext, "advList");
		PhoneDAO.insertParam(mContext, "advList", str);
		ZenvavanContext.saveVersion(mContext, map);
		// The same "data" map is passed to SysNotifyDao through an unchecked cast.
		HashMap<String, Long> dataMap = (HashMap) map;
		SysNotifyDao.insertNotify(mContext, dataMap, "2");
	}

}
