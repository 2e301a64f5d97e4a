/*
 * Inflates a layout into a full-screen focusable PopupWindow and shows it centred over the anchor
 * view's window. Subclasses can override initContext to build the root differently; it runs in the
 * constructor before pop exists, so an override must not touch pop.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zenvavan.px.R;

public class PopNavView implements OnClickListener {
	public PopNavView(Activity activity, String title) {
		this(activity, title, R.layout.pop_nav);
	}

	protected ViewGroup context;
	protected PopupWindow pop = null;

	public PopNavView(Activity activity, String title, int layout) {
		initContext(activity, layout);
		// The root must be a ViewGroup because initContext casts it.
		pop = new PopupWindow(this.context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setFocusable(true);
		this.context.setOnClickListener(this);
	}

	protected void initContext(Activity activity, int layout) {
		context = (ViewGroup) LayoutInflater.from(activity).inflate(layout,
				null);
	}

	public PopNavView(Activity activity) {
		this(activity, null);
	}

	public void showAtLocation(View v) {
		// The background lets outside touches dismiss the window.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	public void setWidth(int w) {
		pop.setWidth(w);
	}

	public void setHeight(int h) {
		pop.setHeight(h);
	}

	/**
	 * Root taps are routed here but do nothing, so unlike the list popups a root tap does not
	 * close the window.
	 */
	@Override
	public void onClick(View v) {
	}
}
