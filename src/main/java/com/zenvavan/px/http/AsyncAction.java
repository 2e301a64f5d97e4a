/*
 * Runs a POST of a RequestModel in the background, parses the JSON reply into a map and records
 * the outcome as flags ("success", "wifiError", "logError", "failure") that onPostExecute
 * dispatches on the UI thread. start() checks connectivity and login state first; when not logged
 * in, it logs in through a BaseHandler and calls start again once the login state is LOGIN_IN. If
 * the reply is unsuccessful because the login expired, sendForm logs in again with stored
 * credentials and resends, counting attempts in loginCount. Subclasses hook in through handle
 * (background thread, success only), doUI, failure and error.
 */
package com.zenvavan.px.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvavan.px.LoginActivity;
import com.zenvavan.px.util.BaseHandler;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.webservice.LoginAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;

@SuppressLint("HandlerLeak")
public abstract  class AsyncAction extends AsyncTask<Void, Void, HashMap<String,Object>>{
	private boolean isCancel = false;

	protected Activity activity;
	private RequestModel model;
	private HttpPost post;
	
	protected boolean restart = false;
	
	/**
	 * Returns true only when the task executed immediately; the deferred login path returns false
	 * even if the later retry executes it.
	 */
	public boolean start(){
		boolean flag = false;
		if(PhoneUtils.isConnectInternet(activity)){
			if(ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN){
				execute();
				flag = true;
			}else{
				// If the login does not reach LOGIN_IN, onHandleResult does nothing further and
				// the request is not sent.
				new BaseHandler(){
					@Override
					public void send(Handler handler) {
						login();
						handler.sendMessage(new Message());
					}
					@Override
					public void onHandleResult(Message msg) {
						if(ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN){
							AsyncAction.this.start();
						}
					}
				}.start();
			}
		}else{
			MessageBox.toast(activity, "网络未连接,请设置网络");
		}
		
		return flag;
	}
	public AsyncAction(Activity context,int location){
		this(context,new RequestModel());
	}
	public AsyncAction(Activity context){
		this(context,new RequestModel());
	}
	public AsyncAction(Activity context,RequestModel model){	
		activity = context;
		this.model = model;
	}

	public RequestModel getModel() {
		return model;
	}

	public void setModel(RequestModel model) {
		this.model = model;
	}
	
	public void setUrl(CharSequence uri){
	    model.setUri(uri);
	}
	
	public void addParam(String key,String value){
		model.addParam(key, value);
	}
	public void addParam(String key,CharSequence value){
		model.addParam(key, value);
	}
	public void addParam(String key,File value){
		model.addParam(key, value);
	}
	
	@Override
	protected void onPreExecute() {
			
	}

	@Override
	protected HashMap<String, Object> doInBackground(Void... params) {
		HashMap<String,Object> data = new HashMap<String,Object>();
		sendForm(data);
		return data;
	}
	
	protected Request getRequest(){
		return Request.getInstence();
	}
	
	/**
	 * Any exception while parsing ends as wifiError, including a null parse result, because
	 * data.get then throws.
	 */
	private void sendForm(HashMap<String,Object> resultModel){
		Request request = getRequest();
		post = new HttpPost(model.getUri());		
		String result = request.send(post,model);
		HashMap<String,Object> data = null;
				
		try{
			data = JsonHelper.getObject(result, HashMap.class);
			resultModel.put("data", data);
			resultModel.put("success", data.get("success"));
		}catch(Exception e){
			resultModel.put("wifiError", true);
			Log.e("request...", "Exception:" + result);
			return;
		}
		if(!Boolean.TRUE.equals(resultModel.get("wifiError"))){
			if(!Boolean.TRUE.equals(data.get("success"))){		
				// The "login" field decides the failure type: missing means an unexpected reply
				// (wifiError), true means the session is valid so it is a business failure, and
				// any other value means the login expired.
				Object login = data.get("login");
				
				if(login == null){
					resultModel.put("wifiError", true);
					Log.e("request...", "login == null:" + result);
					return;
				}				
				if(Boolean.TRUE.equals(login)){
					resultModel.put("failure", true);
					return;
				}

				// A null login result or code "2000" ends as logError, and code "100" as
				// wifiError. Any other code resends, limited by loginCount: with counts 0, 1 and 2
				// it resends, so the fourth such login (count 3) ends as failure.
				HashMap<String,Object> loginData = login();
				if(loginData != null && !"2000".equals(loginData.get("code"))){
					if("100".equals(loginData.get("code"))){
						resultModel.put("wifiError", true);	
						Log.e("request...", "code == 100");
					}else if(loginCount ++ > 2){
						resultModel.put("failure", true);
					}else{
						sendForm(resultModel);
					}
				}else{
					resultModel.put("logError", true);
				}
			}else if(Boolean.TRUE.equals(data.get("success"))){
				// handle runs inside doInBackground, off the UI thread, before doUI sees the same
				// reply.
				handle(data);
			}
		}
	}

	/**
	 * This is not reset between resends, so it bounds the total re-logins for this task instance.
	 */
	private int loginCount = 0;
	/**
	 * Uses bind login when no password is stored and first_bind_type is not "-1", taking user_sina
	 * instead of user_qq when the type is "1". Otherwise it uses password login keyed by nickname.
	 * With no stored user info it returns null and opens LoginActivity unless that is already the
	 * current activity.
	 */
	private HashMap<String,Object> login(){
		HashMap<String,Object> userData = null;
		HashMap<String,String> userInfo = PXUtils.getUserInfo(activity);
		if(userInfo != null){
			String _psw = userInfo.get("user_psd");
			String qq = userInfo.get("user_qq");
			String sina = userInfo.get("user_sina");
			String type = userInfo.get("first_bind_type");
			String location = PhoneDAO.getParamValue(activity, "lon_loc");
			if(StringUtils.isEmpty(_psw) && !"-1".equals(type)){
				if("1".equals(type)){
					qq = sina;
				}
				userData = LoginAction.bindLogin(activity, qq, type, location);
			}else{
				String key = PXUtils.getNickName(activity);
				userData = LoginAction.login(activity, key, _psw, location);
			}
		}else{
			if(!(this.activity instanceof LoginActivity)){
				LoginActivity.showActivity(activity);
				activity.finish();		
			}
		}
		return userData;
	}
	
	
	public void handle(HashMap<String,Object> result){
	
	}
	
	public void doUI(HashMap<String,Object> result){
		
	}

	/**
	 * Flags are checked in order success, wifiError, logError, failure; a map with none set does
	 * nothing. doUI gets the whole result map, while failure gets only the parsed "data" map.
	 */
	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		if(Boolean.TRUE.equals(result.get("success"))){
			doUI(result);
		}else if(Boolean.TRUE.equals(result.get("wifiError"))){
			if(!isCancel){
				MessageBox.toast(activity,"服务器返回数据异常,请检查是否连接了正确的Wifi");
			}
			error(result);
		}else if(Boolean.TRUE.equals(result.get("logError"))){
			// Session could not be restored: mark the user logged out, clear stored state and
			// return to the login screen.
			ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
			PXUtils.clear();
			LoginActivity.showActivity(activity);
			activity.finish();
			Log.i("loginState", "asyncFormAction");		
		}else if(Boolean.TRUE.equals(result.get("failure"))){
			failure((HashMap<String,Object>)result.get("data"));
		}
	}
	
	/**
	 * Shows the server's "info" text as an alert when the reply carries one.
	 */
	protected void failure(HashMap<String,Object> result){
		if(result.get("info") != null){
			MessageBox.alert(activity, (String)result.get("info"));
		}
	}
	
	protected void error(HashMap<String,Object> result){	
	
	}



}
