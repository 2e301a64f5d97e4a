/*
 * Asks the server for the description of a newer app version and shows it on a screen where the
 * user chooses to update or cancel. The static start posts the stored know_version and, on a
 * success reply, opens this activity for result with the description and the max version. The
 * choice goes back to the caller as RESULT_OK or RESULT_CANCELED, along with the clicked button's
 * id. Unless the user chose update, onDestroy stores maxVersion as know_version, so the next check
 * sends it.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.RequestCode;

import java.util.Map;

public class SysUpdateACtivity extends BaseActivity {

	SysUpdateACtivity me = this;
	private TextView tv ;
	/**
	 * Stays 0 until a button is pressed, and 0 equals RESULT_CANCELED, so leaving by the back key
	 * also counts as not updating.
	 */
	private int result;
	private String maxVersion;

	// 查询服务器上的版本说明，成功后打开更新提示页面
	public static void start(final Activity activity,final String maxVersion){
		RequestModel rq = new RequestModel();
		rq.setUri("http://px-service.example/pxs/base/getVersion.htm");
		rq.addParam("bverType", "0");
		// bverNum is the value that onDestroy stores under know_version.
		rq.addParam("bverNum", PhoneDAO.getParamValue(activity, "know_version"));
		new FormAction(activity,0, rq){
			@Override
			public void handle(String result) {
				Map<String,Object> resultData;
				try{
				// A reply that JsonHelper cannot parse into a Map shows the network alert and
				// stops here.
				resultData = JsonHelper.getObject(result, Map.class);
				}catch (Exception e) {
					MessageBox.alert(mContext, "网络连接异常,请检查是否连接了正确的Wifi");
					return;
				}
				// success must be a boolean true; a string "true" takes the else branch, which
				// only dismisses pop when it exists.
				if(Boolean.TRUE.equals(resultData.get("success"))){
					Object map = resultData.get("data");
					Object obj = ((Map)map).get("bverDescribe");
					String text = String.valueOf(obj);
					Intent intent = new Intent();
					intent.putExtra("max_version", maxVersion);
					intent.putExtra("text", text);
					intent.setClass(mContext, SysUpdateACtivity.class);
					((Activity)mContext).startActivityForResult(intent, RequestCode.UPDATA_VESION_CODE);
				}else{
					if(pop!=null){
						pop.dismiss();
					}
				}
				
			}
		}.submit();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renew_list);
		tv = (TextView) findViewById(R.id.update_widget_textView);
		Button btn1 = (Button) findViewById(R.id.upate_widget_update);
		btn1.setOnClickListener(listener);
		Button btn2 = (Button) findViewById(R.id.upate_widget_cancel);
		btn2.setOnClickListener(listener);
		maxVersion = getIntent().getStringExtra("max_version");
		tv.setText(getIntent().getStringExtra("text"));
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The clicked button's id goes back in the data extra; any button other than update
			// returns RESULT_CANCELED.
			intent.putExtra("data", v.getId());
			if(v.getId() == R.id.upate_widget_update){
				result = RESULT_OK;
				setResult(RESULT_OK,intent);
			}else{
				result = RESULT_CANCELED;
				setResult(RESULT_CANCELED,intent);
			}
			me.finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		// 未选择更新时记住该版本，避免重复提示
		if(result != RESULT_OK){
			// The old value is deleted before the new one is inserted, so the stored entry is
			// replaced.
			PhoneDAO.delParam(me, "know_version");
			PhoneDAO.insertParam(me, "know_version", maxVersion);
		}
		super.onDestroy();
	}
}
