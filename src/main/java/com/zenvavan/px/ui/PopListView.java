/*
 * Shows a full-screen popup with a list of String-array rows and positions the list panel above or
 * below an anchor view, depending on which half of the display the anchor sits in. The constructor
 * inflates the layout, builds the PopupWindow and wires the adapter and the click handlers.
 * Callers pass rows with setData, set the public selIndex and redBgs arrays, then call
 * complateReFlash so the adapter re-reads them. A showAtLocation overload then displays the window
 * and calls setTop to move the panel. Item taps go to OnPopItemSelectedListener with the raw
 * array.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.MyLinearLayout;

import java.util.ArrayList;

public class PopListView {

	private Activity activity;
	private PopupWindow pop = null;
	/**
	 * Root view inflated from the layout, not a Context; every findViewById in this class searches
	 * it.
	 */
	private View context;
	public MyLinearLayout client;
	/**
	 * Rows may carry an optional third entry of flag text, read by both the click handler and
	 * getView.
	 */
	private ArrayList<String[]> mData = new ArrayList<String[]>();
	BaseAdapter adapter = null;

	private ListView listPanel;

	public ListView getListPanel() {
		return listPanel;
	}

	public PopListView(Activity context, String title) {
		this(context, title, R.layout.pop_listview);
	}

	public PopListView(Activity context, String title, int layout) {
		this.activity = context;
		this.context = LayoutInflater.from(context).inflate(layout, null);
		
		setTitle(title);
		
		// setTop replaces this panel's layout params with RelativeLayout params, so the layout
		// must place it inside a RelativeLayout.
		this.panel = (LinearLayout) this.context.findViewById(R.id.panel);
		client = (MyLinearLayout) this.context.findViewById(R.id.client);
		// The window spans the whole parent, so taps outside the panel land on the root view and
		// reach its dismiss listener below.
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
				String[] data = mData.get(position);
				boolean flag= false;
				// The row stays open only when the text before the first comma of entry [2] parses
				// as true, for example "true,x"; rows with two entries always dismiss.
				if(mData.get(position).length>2){
					flag = Boolean.valueOf(mData.get(position)[2].split(",")[0]);
				}
				if(!flag)
				pop.dismiss();
				// The listener runs after dismiss, so it can open another popup.
				if (itemSelectedListener != null) {
					itemSelectedListener.onItemSelected(view, position, data);
				}
			}
		});
		this.context.findViewById(R.id.close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pop.dismiss();
					}
				});
		// Taps handled by the list or the close button do not reach this listener, so only taps on
		// empty root area close the window here.
		this.context.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	private OnPopItemSelectedListener itemSelectedListener;

	public void setOnItemSelectedListener(
			OnPopItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}

	public interface OnPopItemSelectedListener {
		public void onItemSelected(View view, int position, String[] key);
	}

	/**
	 * 设置数据源
	 * 
	 * @param data
	 *            : String[],数组第一项为实际值（key），第二项为显示名称
	 */
	public void setData(ArrayList<String[]> data) {
		// Only the reference is swapped; the adapter reads mData on every getCount and getView, so
		// call complateReFlash afterwards.
		this.mData = data;
	}

	public PopListView(Activity context) {
		this(context, null);
	}

	public LinearLayout panel;

	private void setTitle(String title) {
		// For a null or empty title, title_panel keeps the visibility set in the layout.
		if(StringUtils.isNotEmpty(title)){
			context.findViewById(R.id.title_panel).setVisibility(View.VISIBLE);
			((TextView)context.findViewById(R.id.pop_title)).setText(title);
		}
	}
	/**
	 * 显示PopuWindow,已Y起始坐标按db算
	 * @param v
	 */
	public void showAtLocation(View v) {
		// A background drawable is needed for setOutsideTouchable to dismiss the window on outside
		// touches.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// The window is shown first and the panel is moved afterwards by setTop.
		pop.showAtLocation(context, Gravity.CENTER, 0, 0);
		// The default gap is 8dp, converted to pixels before setTop.
		int y = PhoneUtils.DpToPix(activity, 8);
		setTop(v, y);

	}
	/**
	 * 显示PopuWindow,已Y起始坐标按db算
	 * @param v
	 */
	public void showAtLocation(View v, int y) {
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(context, Gravity.CENTER, 0, 0);
		// Here y is given in dp and converted to pixels.
		setTop(v, PhoneUtils.DpToPix(activity, y));
	}

	public void setWidth(int w) {
		pop.setWidth(w);
	}

	public void setHeight(int h) {
		pop.setHeight(h);
	}
	public ArrayList<String[]> getData() {
		return this.mData;
	}
	/**
	 * Takes y in pixels. If the anchor's top is in the lower half, the panel is bottom-aligned;
	 * otherwise it is top-aligned below the anchor.
	 */
	private void setTop(View v, int y) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) this.panel
				.getLayoutParams();
		// Keeps the horizontal margins the panel already has from the layout; only the vertical
		// placement is recomputed.
		int mL = _lp.leftMargin;
		int mR = _lp.rightMargin;
		// Compares the anchor's top against half of index 1 of PhoneUtils.getDisplyer.
		if (location[1] > (PhoneUtils.getDisplyer(activity)[1] / 2)) {
			client.setDirection(1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			// Example: display value 1920, anchor top 1500, y 24 give a bottom margin of 1920 -
			// 1500 - 24 = 396, while the top margin keeps 60dp free.
			lp.setMargins(mL, PhoneUtils.DpToPix(activity, 60), mR,
					PhoneUtils.getDisplyer(activity)[1] - location[1] - y);
			LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) listPanel
					.getLayoutParams();
			// The list's params are changed in place, so a margin set in one branch stays when a
			// later call takes the other branch.
			llp.bottomMargin = PhoneUtils.DpToPix(activity, 15);

		} else {
			client.setDirection(0);
			int h = v.getHeight();
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			// Example: anchor top 300, y 24, height 100 give a top margin of 300 + 24 + 50 = 374.
			lp.setMargins(mL, location[1] + y + h / 2, mR + 0,
					PhoneUtils.DpToPix(activity, 60));
			LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) listPanel
					.getLayoutParams();
			llp.topMargin = PhoneUtils.DpToPix(activity, 15);

		}
		this.panel.setLayoutParams(lp);
	}

	/**
	 * Read on every getView: positions listed in selIndex get the select icon, and positions in
	 * redBgs get a red background. Call complateReFlash after changing them.
	 */
	public int[] selIndex;
	public int[] redBgs;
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
			// The row's views are looked up once and kept in the tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, null);
				cache = new ItemCache();
				cache.caption = (TextView) convertView.findViewById(mTo[0]);
				cache.selIcon = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(cache);
			} else {
				cache = (ItemCache) convertView.getTag();
			}
			boolean flag= false;
			// Unlike the click handler, the arrow uses the whole entry [2], so "true,x" keeps the
			// popup open but shows no arrow.
			if(mData.get(position).length>2){
				String key = mData.get(position)[2];
				flag = Boolean.valueOf(key);
			}
			
			
			LayoutParams lp = (LayoutParams) cache.caption.getLayoutParams();
			// Rows keyed "-100" get a 10dp indent and grey text; all others get a 40dp indent and
			// white text. Margins are reset on every bind because the row may be recycled.
			if("-100".equals(mData.get(position)[0])){
				lp.setMargins(PhoneUtils.DpToPix(activity, 10), lp.topMargin,  lp.rightMargin, lp.bottomMargin);
				cache.caption.setTextColor(Color.argb(255, 152, 152, 152));
			}else{
				lp.setMargins(PhoneUtils.DpToPix(activity, 40), lp.topMargin,  lp.rightMargin, lp.bottomMargin);
				cache.caption.setTextColor(Color.argb(255, 255, 255, 255));
			}
			cache.caption.setLayoutParams(lp);
			cache.caption.setText(mData.get(position)[1]);
			
			if (flag) {
				// The arrow is added to the recycled row once; the rules only take effect if the
				// row's root is a RelativeLayout.
				if (cache.more == null) {
					cache.more = new ImageView(convertView.getContext());
					Bitmap bmp = BitmapFactory.decodeResource(
							activity.getResources(), mTo[1]);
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
				// Recycled rows may still carry an arrow from an earlier item, so it is hidden
				// here.
				if (cache.more != null)
					cache.more.setVisibility(View.GONE);
			}
			
			// The icon is cleared first so a recycled row does not keep an old selection mark.
			cache.selIcon.setImageBitmap(null);
			if(selIndex != null){
				for(int i : selIndex){
					if(position == i)
						cache.selIcon.setImageResource(R.drawable.select);
				}
			}
			// When set, redBgs overrides the text colour chosen above. When redBgs is null or
			// empty, the background is left as the recycled row had it.
			if(redBgs != null && redBgs.length > 0){
				// an item is highlighted if it matches any entry in redBgs
				boolean isRed = false;
				for(int i : redBgs){
					if(position == i)
						isRed = true;
				}
				if(isRed){
					cache.caption.setTextColor(Color.WHITE);
					convertView.setBackgroundColor(Color.argb(255, 237, 0, 0));
				}else{
					cache.caption.setTextColor(Color.parseColor("#ffe0e0e0"));
					convertView.setBackgroundDrawable(null);
				}
			}
			return convertView;
		}
	}

	/**
	 * View holder stored in each row's tag; more stays null until a flagged row first uses that
	 * row.
	 */
	static class ItemCache {

		private ImageView more;
		private TextView caption;
		private ImageView selIcon;
	}
	/**
	 * Re-runs getCount and getView against the current mData, selIndex and redBgs.
	 */
	public void complateReFlash() {
		adapter.notifyDataSetChanged();
	}
}
