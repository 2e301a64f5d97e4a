/*
 * Shows a message in a full-size popup over an activity, dismissed by its delete button, by a tap
 * on its content, or five seconds after construction. The close guard makes later triggers do
 * nothing once one has closed it.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvavan.px.R;

public class InfoDilogView {
	private Activity mContext;
	private PopupWindow pop = null;
	private View contentView;


	public InfoDilogView(Activity activity, String msg) {
		this.mContext = activity;
		contentView = LayoutInflater.from(mContext).inflate(
				R.layout.pop_infoview, null);
		setTitle(msg);
		pop = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		pop.setFocusable(true);
		contentView.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		contentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		// Auto-close starts when the object is built, not when shown, so a popup shown late stays
		// up for less than five seconds.
		new BaseHandler() {

			public void send(Handler handler) {
				handler.sendMessageDelayed(new Message(), 5000);
			}

			@Override
			public void onHandleResult(Message msg) {
				close();
			}

		}.start();
	}
	
	public InfoDilogView(Activity activity) {
		this(activity, null);
	}

	/**
	 * Returns without action if the activity is null or finishing, or the popup is not showing.
	 */
	private void close() {
		if (mContext == null || mContext.isFinishing()) {
			return;
		}
		if (pop == null || !pop.isShowing()) {
			return;
		}
		pop.dismiss();
	}

	public void setTitle(String msg) {
		// A null or empty message leaves the title panel as the layout defines it.
		if (StringUtils.isNotEmpty(msg)) {
			contentView.findViewById(R.id.title_panel).setVisibility(View.VISIBLE);
			((TextView) contentView.findViewById(R.id.caption)).setText(msg);
		}
	}

	public void showAtLocation(View v) {
		// The background drawable lets outside touches dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.PopupAnimation);
		pop.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Overrides the constructor's MATCH_PARENT; call before showing.
	 */
	public void setWidth(int width){
		pop.setWidth(width);
	}
	
	public void setHeight(int height){
		pop.setHeight(height);
	}

}
