/*
 * Shows a full-screen popup menu of MenuItem<T> entries, placed above or below an anchor view the
 * same way the String-array list popup does. The constructor builds the window and the adapter,
 * callers supply items with setData and refresh with complateReFlash, then call a showAtLocation
 * overload, which calls setTop. Parent items keep the window open and show an arrow; other items
 * close it. Every tap is reported to OnMenuItemSelectedListener with the item.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.widget.MyLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PopMenuView<T> {

	private PopupWindow pop = null;
	private View context;
	public MyLinearLayout client;
	private ArrayList<MenuItem<T>> mData = new ArrayList<MenuItem<T>>();
	BaseAdapter adapter = null;
	private Context mContext;
	private ListView listPanel;

	public ListView getListPanel() {
		return listPanel;
	}
	/**
	 * Held for callers through getMap and setMap, along with index.
	 */
	private HashMap<String, Object> map;
	private int index;
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Object> map) {
		this.map = map;
	}

	public PopMenuView(Context context, String title, int layout) {
		this.mContext = context;
		this.context = LayoutInflater.from(context).inflate(layout, null);
		// setTop swaps the panel's params for RelativeLayout params, so the panel must sit inside
		// a RelativeLayout.
		this.panel = (LinearLayout) this.context.findViewById(R.id.panel);
		client = (MyLinearLayout) this.context.findViewById(R.id.client);
		// The window fills the parent, so taps beside the panel reach the root listener, which
		// dismisses it.
		pop = new PopupWindow(this.context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pop.setFocusable(true);
		listPanel = (ListView) this.context.findViewById(R.id.list_panel);
		adapter = new MenuItemAdapter(context, R.layout.pop_list_item,
		new int[] {R.id.item_label,R.drawable.common_more});
		listPanel.setAdapter(adapter);
		listPanel.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MenuItem<T> data = mData.get(position);
				// Parent items keep the window open so the listener can change the data, for
				// example to show child items, and then refresh.
				if(!mData.get(position).isParent())
				pop.dismiss();
				if (onMenuItemSelectedListener != null) {
					onMenuItemSelectedListener.onItemSelected(view, position, data);
				}
			}
		});
		// No close button is wired here; dismissing relies on root taps, outside touches or leaf
		// items.
		this.context.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
				
			}
		});
	}

	private OnMenuItemSelectedListener<T> onMenuItemSelectedListener;

	public void setOnMenuItemSelectedListener(
			OnMenuItemSelectedListener<T> onMenuItemSelectedListener) {
		this.onMenuItemSelectedListener = onMenuItemSelectedListener;
	}

	public interface OnMenuItemSelectedListener<T> {
		public void onItemSelected(View view, int position, MenuItem<T> item);
	}

	/**
	 * 设置数据源
	 * 
	 * @param data
	 *            : 菜单项列表
	 */
	public void setData(ArrayList<MenuItem<T>> data) {
		// The adapter reads mData live, so complateReFlash must follow.
		this.mData = data;
	}

	public PopMenuView(Context context) {
		this(context, null);
	}

	public PopMenuView(Context context, String title) {
		this(context, title, R.layout.pop_listview);
	}

	public LinearLayout panel;

	/**
	 * 显示PopuWindow,已Y起始坐标按db算
	 * @param v
	 */
	public void showAtLocation(View v) {
		// The int literal picks the dp overload, giving an 8dp gap.
		showAtLocation(v, 8);
	}

	
	public void showAtLocation(View v, int y) {
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(context, Gravity.CENTER, 0, 0);
		// Here y is in dp and converted to pixels.
		setTop(v, PhoneUtils.DpToPix(mContext, y));
	}

	/**
	 * This overload treats y as pixels, with no dp conversion: 8f moves the panel by 8 pixels, not
	 * 8dp.
	 */
	public void showAtLocation(View v, float y) {
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(context, Gravity.CENTER, 0, 0);
		setTop(v, (int)y);
	}

	public void setWidth(int w) {
		pop.setWidth(w);
	}

	public void setHeight(int h) {
		pop.setHeight(h);
	}
	public ArrayList<MenuItem<T>> getData() {
		return this.mData;
	}
	/**
	 * Like the list popup's placement, but the panel is made MATCH_PARENT wide instead of wrapping
	 * its content. Example: display value 1920, anchor top 1500, y 24 give a bottom margin of 396
	 * when the anchor is in the lower half.
	 */
	private void setTop(View v, int y) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) this.panel
				.getLayoutParams();
		int mL = _lp.leftMargin;
		int mR = _lp.rightMargin;
		if (location[1] > (PhoneUtils.getDisplyer(mContext)[1] / 2)) {
			client.setDirection(1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.setMargins(mL, PhoneUtils.DpToPix(mContext, 60), mR,
					PhoneUtils.getDisplyer(mContext)[1] - location[1] - y);
			LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) listPanel
					.getLayoutParams();
			// The list's params are mutated in place, so the margin set by either branch persists
			// into later calls.
			llp.bottomMargin = PhoneUtils.DpToPix(mContext, 15);

		} else {
			client.setDirection(0);
			int h = v.getHeight();
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.setMargins(mL, location[1] + y + h / 2, mR + 0,
					PhoneUtils.DpToPix(mContext, 60));
			LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) listPanel
					.getLayoutParams();
			llp.topMargin = PhoneUtils.DpToPix(mContext, 15);

		}
		this.panel.setLayoutParams(lp);
	}

	class MenuItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int mResource;
		private int[] mTo;

		public MenuItemAdapter(Context context, int resource, int[] to) {
			this.mResource = resource;
			this.mTo = to;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemCache cache = null;
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, null);
				cache = new ItemCache();
				cache.caption = (TextView) convertView.findViewById(mTo[0]);
				cache.icon = (ImageView) convertView.findViewById(R.id.img);
				// type is only checked when a row is first inflated. Type 1 hides the icon and
				// gives the label a 40dp height with a 10 pixel left margin.
				if(type == 1){
					cache.icon.setVisibility(View.GONE);
					TextView tx = (TextView) convertView.findViewById(R.id.item_label);
					RelativeLayout.LayoutParams menu = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, PhoneUtils.DpToPix(mContext, 40));
					menu.setMargins(10, 0, 0, 0);
					tx.setLayoutParams(menu);
				}else
					cache.icon.setVisibility(View.VISIBLE);
				convertView.setTag(cache);
			} else {
				cache = (ItemCache) convertView.getTag();
			}
			cache.caption.setText(mData.get(position).getCaption());
			if (mData.get(position).isParent()) {
				// The arrow ImageView is created once per recycled row and only toggled after
				// that.
				if (cache.more == null) {
					cache.more = new ImageView(convertView.getContext());
					Bitmap bmp = BitmapFactory.decodeResource(
							mContext.getResources(), mTo[1]);
					cache.more.setImageBitmap(bmp);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					((ViewGroup) convertView).addView(cache.more, params);
				} else {
					cache.more.setVisibility(View.VISIBLE);
				}
			} else {
				// Recycled rows may carry an arrow from an earlier parent item, so it is hidden
				// here.
				if (cache.more != null)
					cache.more.setVisibility(View.GONE);
			}
			// The icon resource is set on every bind, even when type 1 has hidden it.
			cache.icon.setImageResource(mData.get(position).getIcon());
			return convertView;
		}
	}
	/**
	 * Set after the delegated constructor returns, but before any row is drawn, so getView sees
	 * it.
	 */
	int type = 0;
	public PopMenuView(Context context, String title, int layout, int type) {
		this(context, title, layout);
		this.type = type;
	}
	/**
	 * View holder kept in each row's tag; more stays null until the row first shows a parent item.
	 */
	static class ItemCache {

		private TextView caption;
		private ImageView icon;
		private ImageView more;
	}
	
	public void complateReFlash() {
		adapter.notifyDataSetChanged();
	}
}
