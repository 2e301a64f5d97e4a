/*
 * Shows a confirmation screen for buying a course series, filled from string extras in the
 * launching Intent. A click listener routes the buttons: cancel closes the screen, the details
 * link forwards the course extras to BuyCourseContentActivity, and OK posts an order form. When
 * the server reply allows it, the order identifiers and price go to PaymentActivity. Every click
 * handler reads back from the stored intent field, so init must run in onCreate before any click
 * can arrive.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class BuyCourseActivity extends BaseActivity {
	BuyCourseActivity me = this;
	/**
	 * Holds which option is chosen; init fixes it at 1, the series-course option, because the
	 * single micro-course row is hidden.
	 */
	public int selectType = 0;
	Intent intent;
	ImageView microSelect;
	TextView name;
	ImageView courseSelect;
	private String coursePrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buy_course);
		init();
	}

	/**
	 * Callers pass their own Intent already holding the extras; only its target class is set here.
	 */
	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, BuyCourseActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		intent = getIntent();
		coursePrice = intent.getStringExtra("coursePrice");
		name = (TextView) findViewById(R.id.name);
		microSelect = (ImageView) findViewById(R.id.micro_select);
		TextView microName = (TextView) findViewById(R.id.micro_name);
		TextView microMoney = (TextView) findViewById(R.id.micro_money);
		courseSelect = (ImageView) findViewById(R.id.course_select);
		TextView courseMore = (TextView) findViewById(R.id.course_more);
		TextView courseMoney = (TextView) findViewById(R.id.course_money);
		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		name.setText(intent.getStringExtra("microName"));
		microName.setText(intent.getStringExtra("microName"));
		microMoney.setText("￥" + intent.getStringExtra("microMoney"));
		courseMoney.setText("￥" + intent.getStringExtra("courseMoney"));
		courseMore.setOnClickListener(clickListener);
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.ok).setOnClickListener(clickListener);
		findViewById(R.id.linearLayout1).setOnClickListener(clickListener);
		linearLayout2.setOnClickListener(clickListener);
		// Hiding linearLayout1 and its divider leaves the course row as the only choice, which
		// matches the preset selectType and radio image below.
		findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		findViewById(R.id.line_1).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textView1)).setText("购买系列微课程");
		selectType = 1;
		courseSelect.setBackgroundResource(R.drawable.radio_select);
		courseMore.setText("查看详细");
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			// Copies just the five course extras into a fresh Intent, then finishes this screen so
			// Back does not return to it.
			case R.id.course_more:
				Intent it = new Intent();
				it.putExtra("courseName", intent.getStringExtra("courseName"));
				it.putExtra("courseMoney", intent.getStringExtra("courseMoney"));
				it.putExtra("courseId", intent.getStringExtra("courseId"));
				it.putExtra("buinId", intent.getStringExtra("buinId"));
				it.putExtra("microId", intent.getStringExtra("microId"));
				BuyCourseContentActivity.showActivity(me, it);
				me.finish();
				break;
			case R.id.ok:
				new AsyncFormAction(me, R.id.listview) {
					@Override
					public boolean start() {
						// Sends the course id as bcinId and courseMoney as price before the base
						// start runs.
						setUrl("http://www.training-app.example/pxs/eback/IndentController/addIndentInfo.htm");
						addParam("bcinId", me.intent.getStringExtra("courseId"));
						addParam("price", me.intent.getStringExtra("courseMoney"));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// Moves on to payment only when the reply's indentInfo flag is false;
						// otherwise the screen stays open.
						if (!(Boolean) result.get("indentInfo")) {
							Intent inte = new Intent();
							// name, bideId and price are wrapped in one-element arrays, while
							// bcinId stays a plain string.
							inte.putExtra("name", new String[] { intent.getStringExtra("courseName") });
							inte.putExtra("bideId", new String[] { StringUtils.chagneToString(result.get("biinId")) });
							inte.putExtra("bcinId", intent.getStringExtra("courseId"));
							inte.putExtra("price", new String[] { StringUtils.chagneToString(result.get("tranPrice")) });
							PaymentActivity.showActivity(me, inte);
							me.finish();
						}
					}
				}.start();
				break;
			}
		}
	};

}
