/*
 * Shows the analysis of one exercise, whose id comes from the "prId" extra. initData posts that id
 * and stores the reply's "type" and the whole result map. It then calls initView, which loads the
 * media panel from that map. For type "1" (video), pressing play opens the "androidUrl" address in
 * an external video viewer.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.MultimediaPanel;

import java.util.HashMap;

public class ResolveContentActivity extends BaseActivity{

	private MultimediaPanel multPanel;
	
	/**
	 * Set from the "prId" intent extra in onCreate and sent as "xtId" by initData.
	 */
	private String prId = "";
	
	private HashMap<String,Object> map = new HashMap<String, Object>();
	
	/**
	 * Stays "" unless the reply succeeds, so on a failed reply initView takes the image branch.
	 */
	private String type = "";
	
	ResolveContentActivity me = this;
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resolve_content);
		prId = getIntent().getStringExtra("prId");
		initData();
	}
	
	public static void showActivity(Activity context, String prId){
    	
    	Intent intent = new Intent();
    	// Appending to a StringBuilder turns a null prId into the text "null" rather than a
    	// missing extra.
    	intent.putExtra("prId", new StringBuilder().append(prId).toString());
    	intent.setClass(context, ResolveContentActivity.class);
    	
    	context.startActivity(intent);
    	
    }
	
	
	public void initView(){
		
		multPanel = (MultimediaPanel) findViewById(R.id.midea_panel);
		// For video, the image URL goes in as the third argument, but only if an "androidUrl"
		// exists; otherwise a toast is shown and the panel is not filled. Any other type wraps the
		// image URL in a one-element array passed as the second argument.
		if(type.equals("1")){
			if(map.get("androidUrl") == null){
				MessageBox.toast(me, "该视频暂时无法播放。");
			}else{
				multPanel.initData(null, null, (String) map.get("imgUrl"), null, null);
			}
		}else{
			String[] str = {StringUtils.chagneToString(map.get("imgUrl"))}; 
			multPanel.initData(null, str, null, null, null);
		}
		
		multPanel.setVideoPlayListener(new MultimediaPanel.VideoPlayListener() {
			@Override
			public void doPlay() {
				String url = (String) map.get("androidUrl");
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setType("video/*");
				intent.setDataAndType(uri, "video/*");
				me.startActivityForResult(intent, 1);
			}
		});
		
		
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
	}
	
	
	public void initData(){
		
		new AsyncFormAction(me) {

			@Override
			public boolean start() {

				this.setUrl("http://www.px-learning.example/pxs/mobile/exercis/playAnalyze.htm");
				this.addParam("xtId", prId);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				
				// The reply's "success" value is compared as text, so both Boolean true and the
				// string "true" count as success.
				if (StringUtils.chagneToString(result.get("success")).equals("true")) {
					type = StringUtils.chagneToString(result.get("type"));
					map = result;
				} else {
					MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
				}
				// Runs whether or not the reply succeeded, so the panel and cancel button are set
				// up in both cases.
				initView();
			}
		}.start();
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_attention:
					AttentionActivity.showActivity(me, PXUtils.getUid(me));
					break;
				case R.id.btn_book:
					MyOrderActivity.showActivity(me);
					break;
				case R.id.btn_sell_order:
					SellOrderActivity.showActivity(me);
					break;
				case R.id.btn_collecton:
					CollectionActivity.showActivity(me);
					break;
				case R.id.btn_learn:
					MyLearnActivity.showActivity(me);
					break;
				case R.id.btn_wallet:
					AttentionActivity.showActivity(me, PXUtils.getUid(me));
					break;
				case R.id.btn_setting:
						// The settings screen opens only when PXUtils.getUid returns non-null;
						// otherwise the user is sent to log in.
						if(PXUtils.getUid(me) == null){
							LoginActivity.showActivity(me);
						}else{
							SetUpActivity.showActivity(me);
						}
					 break;
			}
		}
	};
}
