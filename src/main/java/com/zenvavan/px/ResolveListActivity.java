/*
 * Lists the answers for one course: init reads "courseId" from the launching intent and binds a
 * ResolveAdapter to the ListView. reflash then posts that id and replaces the adapter's rows with
 * the "data" list from the reply.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.ResolveAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ResolveListActivity extends BaseActivity {

	ResolveListActivity me = this;

	private ListView mListView;

	private ResolveAdapter resAdapter;

	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

	private String courseId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resolve_list);
		init();
	}

	/**
	 * The caller builds the intent and should put the "courseId" extra on it; only the target
	 * class is set here.
	 */
	public static void showActivity(Activity context, Intent intent) {

		intent.setClass(context, ResolveListActivity.class);
		context.startActivity(intent);

	}

	public void init() {

		courseId = this.getIntent().getStringExtra("courseId");

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				me.finish();
			}
		});

		mListView = (ListView) findViewById(R.id.listView);
		// The adapter starts on the empty datas list; rows appear only after reflash's reply.
		resAdapter = new ResolveAdapter(me, mListView, datas);
		mListView.setAdapter(resAdapter);
		reflash();
	}

	private void reflash() {

		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.px-learning.example/pxs/mobile/exercis/anwserList.htm");
				addParam("wcId", courseId);
				// When the base start returns false, the current first visible row is kept in
				// oldPostion; this override reports true either way.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// Unchecked cast of the reply's "data" entry; it goes straight to the adapter, and
				// the datas field is left unchanged.
				ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result.get("data");
				resAdapter.setData(data);
				resAdapter.notifyDataSetChanged();
			}
		}.start();
	}

	private void onRefreshComplete(int state) {

		// Points the adapter back at the datas field; the state argument is not read.
		resAdapter.setData(datas);
		resAdapter.notifyDataSetChanged();

	}

	int oldPostion;
}
