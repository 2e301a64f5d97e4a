/*
 * Shows the user's wallet: a balance text and a paged list of money records, with two tabs that
 * switch a type filter. Pull-down slides (direction 2) refresh the list, except the first one,
 * which only closes the header; other directions load more. reflash asks for 10 records around a
 * time anchor for the current type. handle updates the balance, merges the rows keyed by bcinId
 * with a limit of 30, and onRefreshComplete passes both the list and the type to MyWalletAdatper.
 * Each tab clears the list, sets type, recolours the tabs and calls onSlideUp.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.MyWalletAdatper;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyWalletActivity extends BaseActivity{

	MyWalletActivity me=this;
	private TextView allOrder;
	private TextView Paid;
	private PullToRefreshListView mListView;
	private MyWalletAdatper myWallet;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filter sent with every request and given to the adapter; it starts at 1, which the
	 * mic_course tab also sets, while the comment tab sets 0.
	 */
	private int type=1;
	private TextView textView;
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_wallet);
		initView();
	}

	public static void showActivity(Activity context){
		Intent intent=new Intent();
		intent.setClass(context, MyWalletActivity.class);
		context.startActivity(intent);
	}
	public void initView(){
		allOrder=(TextView)findViewById(R.id.mic_course);
		allOrder.setOnClickListener(onClickListener);
		Paid=(TextView)findViewById(R.id.comment);
		Paid.setOnClickListener(onClickListener);
		findViewById(R.id.edit).setOnClickListener(onClickListener);
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		textView=(TextView)findViewById(R.id.textView);
		mListView=(PullToRefreshListView)findViewById(R.id.listView);
		// The adapter gets the list view and the starting type as well as the rows.
		myWallet=new MyWalletAdatper(me, list, mListView, type);
		mListView.setAdapter(myWallet);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				// direction 2 is a pull-down refresh; the first one is skipped
				if(direction==2){
					// The first pull-down callback only closes the header without a request; later
					// ones refresh.
					if(firstCome){
						firstCome=false;
						mListView.onRefreshComplete();
					}else{
						me.onRefresh(direction);
					}
				}else{
					me.onMore(direction);
				}
			}
		});
		mListView.onSlideUp();
	}
	
	/**
	 * Resets both tabs to white with grey text, then highlights allOrder for 0 or Paid for 1; any
	 * other value leaves both plain.
	 */
	public void changeBtnColor(int i){
		allOrder.setBackgroundResource(R.color.white);
		allOrder.setTextColor(Color.parseColor("#737373"));
		Paid.setBackgroundResource(R.color.white);
		Paid.setTextColor(Color.parseColor("#737373"));
		switch (i) {
		case 0:
			allOrder.setBackgroundResource(R.drawable.buy_course_green_btn);
			allOrder.setTextColor(Color.WHITE);
			break;
		case 1:
			Paid.setBackgroundResource(R.drawable.buy_course_green_btn);
			Paid.setTextColor(Color.WHITE);
			break;
		default:
			break;
		}
	}
	
	View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mic_course:
				changeBtnColor(0);
				// The list is cleared before type changes, so the next anchor is the current time
				// and not a row from the other tab.
				me.list.clear();
				type = 1;
				mListView.onSlideUp();
				break;
			case R.id.comment:
				changeBtnColor(1);
				me.list.clear();
				type = 0;
				mListView.onSlideUp();
				break;
			case R.id.edit:
				EditWalletPasswordActivity.showActivity(me);
				break;
			case R.id.cancel:
				me.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Anchors on the last row's "time" field, or on the current time when the list is empty.
	 */
	public void onMore(int slide){

		if (list.isEmpty()) { 
			this.reflash(slide, PXUtils.df.format(new Date()));
		}else{
			this.reflash(slide,StringUtils.chagneToString(list.get(list.size()-1).get("time")));
		}
	}
	
	/**
	 * Anchors on the first row's "time" field instead.
	 */
	public void onRefresh(int slide) {

		if (list.isEmpty()) { 
			this.reflash(slide, PXUtils.df.format(new Date()));
		}else{
			this.reflash(slide,StringUtils.chagneToString(list.get(0).get("time")));
		}
	}
	
	private void reflash(final int slide, final String time){
		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {
			@Override
			public boolean start() {
				setUrl("http://www.lecture-platform.example/pxs/microlecture/findUserMoneyList.htm");
				addParam("time", time);
				// The page size is 10 here, while the merge below keeps at most 30 rows.
				addParam("results", "10");
				addParam("direction", slide + "");
				addParam("type", type + "");
				// A false result means no callback will close the refresh, so it is closed here.
				if(!super.start()){
					oldPostion=mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}
			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas=(ArrayList<HashMap<String,Object>>) result.get("data");
				// Same position rule as the other list: direction 2 adds the old row count to the
				// first visible row, and otherwise the 30-row limit decides.
				if(slide==2){
					oldPostion=mListView.getFirstVisiblePosition()+list.size();
				}else{
					int oldSize=me.list.size();
					int newSize=list.size();
					if(oldSize+newSize<=30){
						oldPostion=oldSize;
					}else{
						oldPostion=30-newSize;
					}
				}
				// Every successful response overwrites the balance, shown after a currency sign.
				textView.setText("￥"+StringUtils.chagneToString(result.get("balance")));
				// Records are merged using bcinId as the key.
				me.list = ListHelper.fillData(me.list,datas, "bcinId", 30, slide);
				me.onRefreshComplete(slide);
			}
			@Override
			protected void failure(HashMap<String,Object> result) {
				// The base class handles the failure before the refresh is closed; error below
				// skips that step.
				super.failure(result);
				oldPostion=mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			};
			
			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion=mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
		
	}
	
	/**
	 * True until the first pull-down callback has been swallowed.
	 */
	private boolean firstCome=true;
	private int oldPostion=0;

	private void onRefreshComplete(int state) {
		// Passes type along so the adapter renders rows for the tab that is selected.
		myWallet.setData(list,type);
		myWallet.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
}
