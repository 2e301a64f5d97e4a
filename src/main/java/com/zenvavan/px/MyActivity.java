/*
 * A personal-area screen that shows or hides one section based on the stored "schoolType"
 * parameter and sends taps on seven buttons to other screens. onCreate inflates the layout, then
 * initView attaches one shared listener to every button. onResume reads the parameter again each
 * time, so a change made on another screen shows when the user returns.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;

public class MyActivity extends BaseActivity {
	MyActivity me = this;

	@Override
	protected void onResume() {
		// A value of "0" hides linearLayout1 and "1" shows it; any other value leaves its current
		// visibility as it is.
		if (PhoneDAO.getParamValue(me, "schoolType").equals("0")) {
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		} else if (PhoneDAO.getParamValue(me, "schoolType").equals("1")) {
			findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title request has to come before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my);
		// The buttons only exist after the layout is inflated, so wiring has to come after
		// setContentView.
		initView();
	}

	/**
	 * Opens this screen from the given activity with an explicit intent that carries no extras.
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MyActivity.class);
		context.startActivity(intent);
	}

	public void initView() {
		findViewById(R.id.btn_book).setOnClickListener(onClickListener);
		findViewById(R.id.btn_attention).setOnClickListener(onClickListener);
		findViewById(R.id.btn_collecton).setOnClickListener(onClickListener);
		findViewById(R.id.btn_sell_order).setOnClickListener(onClickListener);
		findViewById(R.id.btn_learn).setOnClickListener(onClickListener);
		findViewById(R.id.btn_setting).setOnClickListener(onClickListener);
		findViewById(R.id.btn_wallet).setOnClickListener(onClickListener);
	}

	/**
	 * A single listener serves all seven buttons and picks the target screen by view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_attention:
				AttentionActivity.showActivity(me,
						PXUtils.getUid(MyActivity.this));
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
				MyWalletActivity.showActivity(me);
				break;
			case R.id.btn_setting:
				// With no stored user id, the settings button opens login instead of settings.
				if (PXUtils.getUid(me) == null)
					LoginActivity.showActivity(me);
				else
					SetUpActivity.showActivity(me);
				break;
			}
		}
	};
}
