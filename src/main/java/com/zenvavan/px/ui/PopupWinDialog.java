/*
 * Builds a bottom-anchored popup menu. The constructor inflates a full-screen layout into a
 * PopupWindow, optionally adds a title, and wires both the cancel button and the backdrop to
 * dismiss. Callers then add a row of buttons with addItems or addMenuItems, which also fill the
 * btns array. Only after that can click handlers be attached by index through
 * setItemOnClickListener. show places the window at the bottom of the given parent with its
 * background made fully transparent.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;

public class PopupWinDialog {

	private PopupWindow pop;
	private Context mContext;
	private LayoutInflater inflater;
	private View view;
	private LinearLayout content;
	private Button cancel;
	/**
	 * Holds the buttons of the latest addItems or addMenuItems call, indexed as passed. An earlier
	 * batch stays on screen but can no longer be reached here.
	 */
	private Button[] btns;

	public PopupWinDialog(Context context, String title) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.setting_openup_items, null);
		pop = new PopupWindow(context);
		pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_bg));
		pop.setAnimationStyle(R.style.AnimationActivityDialog);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.MATCH_PARENT);
		pop.setContentView(view);
		content = (LinearLayout) view.findViewById(R.id.setting_openup_opencontent);
		// With no title, the content gets 15dp of top spacing instead of a title row.
		if (StringUtils.isNotBlank(title)) {
			setTitle(title);
		} else {
			content.setPadding(content.getLeft(), PhoneUtils.DpToPix(context, 15), content.getRight(),
					content.getBottom());
		}
		cancel = (Button) view.findViewById(R.id.setting_openup_opencancel);
		View.OnClickListener dismissClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		cancel.setOnClickListener(dismissClick);
		// Clicking the full-screen root view outside any button also closes the popup.
		view.setOnClickListener(dismissClick);
	}

	public void setTitle(String title) {
		// The title TextView is created once and inserted at index 0 so it sits above every item
		// button. Later calls only replace its text.
		if (titleView == null) {
			titleView = new TextView(mContext);

			titleView.setSingleLine(true);
			titleView.setTextColor(Color.WHITE);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			titleView.setGravity(Gravity.CENTER);
			titleView.setPadding(10, 10, 10, 10);
			titleView.setLayoutParams(params);
			// The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
			// second time.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.title_text_size));
			content.addView(titleView, 0);
		}

		titleView.setText(title);
	}

	public void addItems(String[] items) {
		if (items != null) {
			btns = new Button[items.length];
			for (int i = 0; i < items.length; i++) {
				Button button = addItem(items[i]);
				btns[i] = button;
				content.addView(button);
			}
		}
	}

	private TextView titleView;

	@SuppressWarnings("deprecation")
	private Button addItem(String text) {
		Button button = new Button(mContext);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.title_text_size));
		button.setTextColor(Color.rgb(0x21, 0x21, 0x21));
		button.setBackgroundResource(R.drawable.dialog_btn_press_wite);
		button.setText(text);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		float scale = PhoneUtils.getScale(mContext);
		// Horizontal margins scale with screen density: at scale 2.0 each side gets
		// (int)(15*2.0)=30px. The bottom margin stays a fixed 5px.
		params.setMargins((int) (15 * (scale)), 0, (int) (15 * (scale)), 5);
		button.setLayoutParams(params);
		return button;
	}

	public void addMenuItems(ArrayList<MenuItem<Object>> items) {
		if (items != null) {
			btns = new Button[items.size()];
			int i = 0;
			for (MenuItem<Object> item : items) {
				Button button = addMenuItem(item);
				btns[i++] = button;
				content.addView(button);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Button addMenuItem(MenuItem<Object> item) {
		Button button = new Button(mContext);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.title_text_size));
		button.setText(item.getCaption());
		// A positive icon value gives white text on the red pressed background. Zero or a negative
		// value keeps the dark-on-white style.
		if (item.getIcon() > 0) {
			button.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			button.setBackgroundResource(R.drawable.dialog_btn_press_red);
		} else {
			button.setTextColor(Color.rgb(0x21, 0x21, 0x21));
			button.setBackgroundResource(R.drawable.dialog_btn_press_wite);
		}
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		float scale = PhoneUtils.getScale(mContext);
		params.setMargins((int) (15 * (scale)), 0, (int) (15 * (scale)), 5);
		button.setLayoutParams(params);
		// The MenuItem is stored as the button tag so a click handler can read it back from the
		// View.
		button.setTag(item);
		return button;
	}

	public void show(View parent) {
		// Alpha 0 makes the window background invisible while the layout still fills the screen.
		pop.getBackground().setAlpha(0);
		pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		if (pop.isShowing()) {
			pop.dismiss();
		}
	}

	public interface OnClickListener {
		public void onClick(int i, View v);
	}

	/**
	 * Requires addItems or addMenuItems to have run first. An out-of-range index is caught, shows
	 * a toast and closes the popup. Otherwise the listener gets the same index i back with the
	 * clicked view.
	 */
	public void setItemOnClickListener(final int i, final OnClickListener listener) {
		try {
			btns[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClick(i, v);
				}
			});
		} catch (IndexOutOfBoundsException e) {
			MessageBox.toast(mContext, "弹窗异常关闭！");
			dismiss();
		}
	}

	public void setItemOnClickListener(final OnClickListener listener) {
		// Attaches the same listener to every button in btns, passing each button's own index.
		for (int i = 0; i < btns.length; i++) {
			setItemOnClickListener(i, listener);
		}
	}

}
