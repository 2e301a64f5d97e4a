/*
 * Shows an order summary from the launching intent's extras and, on submit, creates the order on
 * the server and moves on to payment. showActivity reuses the caller's intent, so the name, money,
 * type, id, describe, buinId and img extras set by the caller reach init through getIntent. The
 * server's reply supplies the fee and order id that are handed to PaymentActivity.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderActivity extends BaseActivity{
	
	OrderActivity me=this;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order);
		
		init();
	}
	
	/**
	 * 显示一个Activity
	 */
	public static void showActivity(Activity context, Intent intent) {
		// The caller's intent is retargeted rather than copied, so it keeps every extra it already
		// holds.
		intent.setClass(context, OrderActivity.class);
		context.startActivity(intent);
	}
	
	public void init(){
		intent = getIntent();
		TextView name = (TextView) findViewById(R.id.content);
		TextView money = (TextView) findViewById(R.id.money);
		TextView textView = (TextView) findViewById(R.id.textView);

		name.setText(intent.getStringExtra("name"));
		// money is shown unchanged in two views with the 元 suffix; if the extra is missing, string
		// concatenation displays null元.
		money.setText(intent.getStringExtra("money") + "元");
		textView.setText(intent.getStringExtra("money") + "元");

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncFormAction(me, R.id.listview) {

					@Override
					public boolean start() {
						setUrl("http://www.training-app.example/pxs/eback/IndentController/addIndentInfo.htm");
						// type picks the id field: "0" sends id as bmchId, "1" sends it as bcinId,
						// and any other value sends neither.
						if (intent.getStringExtra("type").equals("0")) {
							addParam("bmchId", intent.getStringExtra("id"));
						} else if (intent.getStringExtra("type").equals("1")) {
							addParam("bcinId", intent.getStringExtra("id"));
						}

						// The same money value is sent as both price and tranPrice.
						addParam("price", intent.getStringExtra("money"));
						addParam("tranPrice", intent.getStringExtra("money"));
						addParam("name", intent.getStringExtra("name"));
						addParam("describe", intent.getStringExtra("describe"));
						addParam("businessId", intent.getStringExtra("buinId"));
						addParam("cover", intent.getStringExtra("img"));

						return super.start();
					}

					@SuppressWarnings("unchecked")
					@Override
					public void handle(HashMap<String, Object> result) {
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
								.get("data");
						MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
						// Extras for PaymentActivity: name, price and bideId go as single-element
						// String arrays, sendMoney comes from the reply's tranPrice, and bcinId is
						// the original id extra.
						Intent inte = new Intent();
						inte.putExtra("name", new String[] { intent.getStringExtra("name") });
						inte.putExtra("price", new String[] { intent.getStringExtra("money") });
						inte.putExtra("sendMoney",StringUtils.chagneToString(result.get("tranPrice")));
						inte.putExtra("bideId", new String[] { StringUtils.chagneToString(result.get("biinId")) });
						inte.putExtra("bcinId", intent.getStringExtra("id"));
						PaymentActivity.showActivity(me, inte);
					}
				}.start();
			}
		});
	}
}
