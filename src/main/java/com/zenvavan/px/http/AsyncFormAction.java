/*
 * Submits a RequestModel as a form POST in the background, shows progress UI while it runs, and
 * routes the parsed JSON reply to handle, error, failure or a forced logout. start() builds the UI
 * only when the constructor found a view for the given id: a full-screen popup with a percentage
 * bar and a cancel button for multipart uploads, or a dialog otherwise. onPreExecute shows that UI
 * and onPostExecute dismisses it. When not logged in, start shows a dialog, logs in through a
 * BaseHandler and calls start again if the login state became LOGIN_IN. sendForm flags the result
 * map, and when the login has expired it logs in again and resends.
 */
package com.zenvavan.px.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvavan.px.LoginActivity;
import com.zenvavan.px.R;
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
public abstract  class AsyncFormAction extends AsyncTask<Void, Void, HashMap<String,Object>>{
	/**
	 * onPreExecute and onPostExecute check pop before dialog, so when both are set the popup is
	 * the one shown and dismissed.
	 */
	private PopupWindow pop = null;
	private View view = null;
	private ImageView progressFill;
	private ImageView progressBackground;
	private TextView caption;
	private View btnCancel;
	private Dialog dialog;
	private MyHandler processHandler;
	/**
	 * dataSize is the multipart content length and transferred is the running byte count from the
	 * progress listener; MyHandler turns the two into a percentage.
	 */
	private long dataSize;
	private long transferred = 0;
	/**
	 * Set only by the cancel button, so that an aborted upload ends without the wifi error toast.
	 */
	private boolean isCancel = false;

	protected Activity activity;
	private RequestModel model;
	private HttpPost post;
	
	public boolean start(){
		boolean flag = false;
		if(PhoneUtils.isConnectInternet(activity)){
			if(ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN){
				
				// view is null when findViewById found nothing for the constructor's id; the task
				// then runs with no progress UI.
				if(this.view != null){
					if(model.isMutiPart()){
						View view = LayoutInflater.from(activity).inflate(R.layout.progress_panel, null);
						progressFill = (ImageView)view.findViewById(R.id.pb_audio);
						progressBackground = (ImageView)view.findViewById(R.id.pb_audio_bg);
						caption = (TextView)view.findViewById(R.id.caption);
						btnCancel = view.findViewById(R.id.btn_delete);
						btnCancel.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// isCancel is set before the abort, so if the aborted request ends
								// as wifiError, onPostExecute skips the toast.
								if(post != null && !post.isAborted()){
									isCancel = true;
									post.abort();
								}
							}});
						pop = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
						progressFill.setVisibility(View.VISIBLE);
						progressBackground.setVisibility(View.VISIBLE);
						dataSize = model.getMultiData().getContentLength();
					    processHandler = new MyHandler();
						transferred = 0;
					    // The listener only updates the counter and posts a message; MyHandler,
					    // bound to the looper of the thread that called start, does the view
					    // updates.
					    model.setOnProgressListener(new CountingOutputStream.OnProgressListener(){
							@Override
							public void onProgressUpdate(long len) {
								if(len > 0){
									transferred += len;
									processHandler.sendMessage(new Message());
								}
							}
						});
					}else{
						dialog = PXUtils.onCreateDialog(activity);
						dialog.setCanceledOnTouchOutside(true);
					}
				}
			
				execute();
				flag = true;
			}else{
				// This dialog covers the login round trip; onHandleResult dismisses it before
				// start runs again and builds its own UI.
				dialog = PXUtils.onCreateDialog(activity);
				dialog.show();
				new BaseHandler(){
					@Override
					public void send(Handler handler) {
						login();
						handler.sendMessage(new Message());
					}
					@Override
					public void onHandleResult(Message msg) {
						dialog.dismiss();
						if(ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN){
							AsyncFormAction.this.start();
						}
					}
				}.start();
			}
		}else{
			MessageBox.toast(activity, "网络未连接,请设置网络");
		}
		return flag;
	}
	
	/**
	 * Example: with a 400 px background, dataSize 1000 and transferred 250, the fill becomes 100
	 * px and the caption shows 25%. Only the percentage is capped at 100.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int mWidth = progressBackground.getWidth();
			ViewGroup.LayoutParams param = progressFill.getLayoutParams();
			param.width = (int) (mWidth * transferred / dataSize);
			progressFill.setLayoutParams(param);
			int per = (int) (transferred * 100 / dataSize);
			if (per > 100) {
				per = 100;
			}
			caption.setText("提交数据中,已完成" + per + "%");
		}
	}
	public AsyncFormAction(Activity context,int location){
		this(context,location,new RequestModel());
	}
	public AsyncFormAction(Activity context){
		this(context,0,new RequestModel());
	}
	/**
	 * location is a view id in the activity; the view found there anchors the popup and turns on
	 * progress UI in start.
	 */
	public AsyncFormAction(Activity context,int location,RequestModel model){	
		this.activity = context;
		this.view = context.findViewById(location);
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
		if (pop != null) {
			pop.showAtLocation(this.view, Gravity.TOP, 0, 0);
		} else if (dialog != null) {
			dialog.show();
		}	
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
	 * The reply is classified by its "login" field in the same way as elsewhere, but handle is not
	 * called here; onPostExecute calls it on the UI thread. A null login result or code "2000"
	 * ends as logError, code "100" as wifiError, and any other code resends through a recursive
	 * call with the same result map.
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
			return;
		}
		if(!Boolean.TRUE.equals(resultModel.get("wifiError"))){
			if(!Boolean.TRUE.equals(data.get("success"))){		
				Object login = data.get("login");
				if(login == null){
					resultModel.put("wifiError", true);
					return;
				}				
				if(Boolean.TRUE.equals(login)){
					resultModel.put("failure", true);
					return;
				}

				HashMap<String,Object> loginData = login();
				if(loginData != null && !"2000".equals(loginData.get("code")) ){
					if("100".equals(loginData.get("code"))){
						resultModel.put("wifiError", true);	
					}else{
						sendForm(resultModel);
					}
					return;
				}else{
					resultModel.put("logError", true);
				}						
			}
		}
	}
	
	/**
	 * Picks bind login, using user_sina when first_bind_type is "1", when no password is stored
	 * and the type is not "-1"; otherwise it uses password login with the nickname. With no stored
	 * user info it returns null and opens LoginActivity.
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

	/**
	 * The progress UI is dismissed before dispatch, so the hooks run with it closed. handle
	 * receives only the parsed "data" map.
	 */
	@Override
	protected void onPostExecute(HashMap<String, Object> data) {
		if(pop != null){
			pop.dismiss();
		}else if(dialog != null){
			dialog.dismiss();
		}
		if(Boolean.TRUE.equals(data.get("success"))){
			handle((HashMap<String,Object>)data.get("data"));
		}else if(Boolean.TRUE.equals(data.get("wifiError"))){
			if(!isCancel){
				MessageBox.toast(activity,"服务器返回数据异常,请检查是否连接了正确的Wifi");
			}
			error(data);
		}else if(Boolean.TRUE.equals(data.get("logError"))){
			// Login could not be restored: mark the user logged out, clear stored state and return
			// to the login screen.
			ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
			PXUtils.clear();
			LoginActivity.showActivity(activity);
			activity.finish();
			Log.i("loginState", "asyncFormAction");		
		}else if(Boolean.TRUE.equals(data.get("failure"))){
			failure((HashMap<String,Object>)data.get("data"));
		}
	}
	
	/**
	 * Shows the server's "info" text as an alert when the reply carries one.
	 */
	protected void failure(HashMap<String,Object> data){
		if(data.get("info") != null){
			MessageBox.alert(activity, (String)data.get("info"));
		}
	}
	
	/**
	 * Called after wifiError, whether or not the user cancelled; the default does nothing.
	 */
	protected void error(HashMap<String,Object> data){		
	}


}
