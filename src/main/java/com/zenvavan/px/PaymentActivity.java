/*
 * Shows a payment screen listing the classes handed in by the caller, with each item's name and
 * its price to two decimals, and offers cancel, pay or wallet pay. The caller puts parallel string
 * arrays "bideId", "name" and "price" plus a "bcinId" string into the Intent. initData zips the
 * arrays into row maps that PaymentAdapter renders. Submit asks the server whether the order is
 * already paid and, if not, opens AlipayActivity with order details from the reply. Wallet asks
 * whether the wallet is enabled and then opens either WalletPaymentActivity for the first item or
 * OpenWalletActivity.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentActivity extends BaseActivity implements
		View.OnClickListener{

	/**
	 * Used inside the anonymous classes below in place of PaymentActivity.this.
	 */
	PaymentActivity me = this;
	
	private ListView listView;
	private PaymentAdapter payAdapter; //适配器

	/**
	 * One map per row with keys bideId, name and price; the adapter keeps this same list object,
	 * not a copy.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private String [] bideIds;
	private String [] prices;
	/**
	 * Summed in initData, e.g. prices "12.5" and "7.5" give 20.0.
	 */
	private Float allPrice = 0.0f;//所有班级的总金额
	private Intent intent;

	
	/**
	 * The caller must already have filled the extras; this only sets the target class and starts
	 * the activity.
	 */
	public static void showActivity(Activity context,Intent intent) {
		intent.setClass(context,PaymentActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payment);
		init();
	}

	/**
	 * initData runs first so the list is filled before its size is checked.
	 */
	public void init() {
		initData();
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.wallet).setOnClickListener(this);
		RelativeLayout relativeLayout1 = (RelativeLayout)findViewById(R.id.relativeLayout1);
		// With more than 3 rows the container gets a fixed height of 280 px and the list scrolls
		// within it.
		if(list.size()>3){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 280);//创建LayoutParams对象——线性布局
			relativeLayout1.setLayoutParams(params);//列表超过3项时固定高度
		}
	}

	/**
	 * The loop is bounded by prices.length, so bideId and name must be at least as long or
	 * indexing throws; a non-numeric price makes Float.valueOf throw.
	 */
	public void initData() {
		intent = getIntent();
		bideIds = intent.getStringArrayExtra("bideId");
		String [] name = intent.getStringArrayExtra("name");
		prices = intent.getStringArrayExtra("price");
		for (int i = 0; i < prices.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("bideId", bideIds[i]);
			map.put("name", name[i]);
			map.put("price", prices[i]);
			allPrice += Float.valueOf(prices[i]);
			list.add(map);
		}
		
		listView = (ListView) findViewById(R.id.listView);
		payAdapter = new PaymentAdapter(list);
		listView.setAdapter(payAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.submit:
			final String bcinId = intent.getStringExtra("bcinId");
			final AsyncFormAction task = new AsyncFormAction(me, R.id.listview) {
				@Override
				public boolean start() {
					setUrl("http://www.lecture-host.example/pxs/eback/PayController/isPay.htm");
					addParam("bcinId", bcinId);
					return super.start();
				}
				
				// Any isPay value other than "true" is treated as unpaid, and the reply must then
				// carry a "data" map.
				public void handle(HashMap<String,Object> result){
					if(StringUtils.chagneToString(result.get("isPay")).equals("true")){
						MessageBox.toast(me,"该订单已经付款");
					}else{
						@SuppressWarnings("unchecked")
						HashMap<String,Object> data = (HashMap<String, Object>) result.get("data");
						// biinId, price and courseName from the reply are concatenated directly
						// into the query string.
						AlipayActivity.show(me, "http://www.lecture-host.example/pxs/eback/PayController/phonePay.htm?biinId="+data.get("biinId")+"&price="+data.get("price")+"&courseName="+data.get("courseName"));
						// Closing here means Back from the payment page skips this screen.
						me.finish();
					}
				}
			};
			task.start();
			break;
		case R.id.wallet:
			
			final AsyncFormAction checkWallet = new AsyncFormAction(me) {
				@Override
				public boolean start() {
					setUrl("http://www.lecture-host.example/pxs/microlecture/user/isWeidou.htm");
					addParam("payPwd", "");
					return super.start();
				}
				
				@Override
				public void handle(HashMap<String, Object> result) {
					if(StringUtils.chagneToString(result.get("success")).equals("true")){
						// Type "1" pays for the first item only; type "0" sends the user to open a
						// wallet; any other type does nothing.
						if(StringUtils.chagneToString(result.get("type")).equals("1")){
							Intent intent = new Intent();
							intent.putExtra("id", bideIds[0]);
							intent.putExtra("price", prices[0]);
							WalletPaymentActivity.showActivity(me, intent);
						}else if(StringUtils.chagneToString(result.get("type")).equals("0")){
							MessageBox.toast(me, "你还没有开通微豆");
							OpenWalletActivity.showActivity(me);
						}
					} else {
						// On failure the server's info text is shown.
						MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));	
					}
				}
			};
			checkWallet.start();
			break;
		}
	}

	
	
	/**
	 * Row holder stored as the view tag so recycled rows skip findViewById.
	 */
	static class ViewCache {
		private TextView name; //名称
		private TextView money; //金额

	}

	public class PaymentAdapter extends BaseAdapter {
		private LayoutInflater mInflater; //动态布局映射
		private List<HashMap<String, Object>> mData;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}
		
		public PaymentAdapter(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row is inflated only when there is no recycled view; otherwise its tagged holder
		 * is reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache holder;
			if (convertView == null) {
				holder = new ViewCache();
				convertView = mInflater.inflate(R.layout.payment_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.money = (TextView) convertView.findViewById(R.id.money);
				convertView.setTag(holder);
			} else {
				holder = (ViewCache) convertView.getTag();
			}
			HashMap<String, Object> data = mData.get(position);
			holder.name.setText((String) data.get("name"));
			// The price is parsed as a double and shown to two decimals, e.g. "7.5" gives ￥7.50; a
			// non-numeric price throws.
			holder.money.setText("￥"+String.format("%.2f", Double.parseDouble(StringUtils.chagneToString(data.get("price")))));
			
			return convertView;
		}
	}
}
