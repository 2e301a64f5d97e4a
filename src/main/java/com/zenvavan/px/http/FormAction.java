/*
 * Base for a form that is POSTed to a URL and whose response text goes to the subclass's handle.
 * Callers set the URL and parameters on the RequestModel, then call submit, which checks
 * connectivity, shows the optional dialog and calls BaseHandler.start. send performs the request
 * and posts the result under the key "result" to the given handler. onHandleResult reads it back,
 * dismisses the dialog and calls handle.
 */
package com.zenvavan.px.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenvavan.px.util.BaseHandler;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;

import java.io.File;

import org.apache.http.client.methods.HttpPost;

public abstract  class FormAction extends BaseHandler {
	private RequestModel model;
	protected Dialog pop = null;
	protected Context mContext;
	
	public void submit(){
		if(PhoneUtils.isConnectInternet(this.mContext)){
			if(pop != null)pop.show();
			super.start();
		}else{
			MessageBox.toast(this.mContext, "网络连接异常,请检查是否连接了正确的Wifi");
		}
	}
	
	public FormAction(Context context,int location){
		this(context,location,new RequestModel());
	}
	public FormAction(Context context){
		this(context,0,new RequestModel());
	}
	public FormAction(Context context,int location,RequestModel model){	
		// A waiting dialog is created only for a positive location. The one- and two-argument
		// constructors pass 0 or the given location along with a new RequestModel.
		if(location > 0){
			pop = PXUtils.onCreateDialog(context);
			pop.setCanceledOnTouchOutside(true);
		}
		this.model = model;
		mContext = context;
	}
	
	@Override
	public void send(Handler handler){
		Request request = Request.getInstence();
		HttpPost post = new HttpPost(model.getUri());	
		String result = request.send(post,model);
		Message msg = new Message();
        Bundle b = new Bundle();// 存放数据
        b.putString("result", result);
        msg.setData(b);
        handler.sendMessage(msg);
	}
	
	@Override
	public void onHandleResult(Message msg){ 
		// Skips the callback when there is no context or the Activity is finishing. In that case
		// the dialog is not dismissed and handle is not called.
		if(mContext == null || (mContext instanceof Activity && ((Activity)mContext).isFinishing())){
			return;
		}
		if(pop != null)pop.dismiss();
		String result = msg.getData().getString("result");   
		handle(result);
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
	public abstract void handle(String result);
}
