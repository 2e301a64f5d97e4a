/*
 * Adapts a list of string-keyed maps, one per search result, into rows of a ListView. The
 * constructor and setData supply the list, and getCount reads its size. getView inflates the row
 * layout, fills it from fixed map keys and wires the detail text to open BuyCourseContentActivity
 * for that row's course. setData only swaps the list reference and does not notify observers
 * itself.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.BuyCourseContentActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class SearchCourseAdapter extends BaseAdapter {
	/**
	 * The host activity, used to load icons and as the launch context for the purchase screen.
	 */
	private Activity me;
	private ListView listView;
	/**
	 * Each map is read by key in getView; a null list counts as empty in getCount.
	 */
	private List<HashMap<String, Object>> mData;
	private LayoutInflater mInflater;

	/**
	 * Holds the row's view lookups so a recycled row can reuse them through its tag.
	 */
	static class ViewCache {
		private ImageView coursePrice;
		private ImageView icon;
		private ImageView type;
		private TextView title;
		private TextView courseTitle;
		private TextView teacher;
		private TextView money;
		private TextView lable;
		private ImageView mediaIcon;
		private TextView detailed;
	}

	public SearchCourseAdapter(Activity context, ListView listView, List<HashMap<String, Object>> mData) {

		me = context;
		this.listView = listView;
		this.mData = mData;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
	}

	public void setData(List<HashMap<String, Object>> mData) {
		this.mData = mData;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers receive no item object or stable id here; rows are addressed only by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if ((convertView == null) || (convertView.getTag() == null)) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.search_course_result_item, parent, false);

			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.type = (ImageView) convertView.findViewById(R.id.type);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.courseTitle = (TextView) convertView.findViewById(R.id.course_title);
			cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
			cache.money = (TextView) convertView.findViewById(R.id.money);
			cache.lable = (TextView) convertView.findViewById(R.id.lable);
			cache.coursePrice = (ImageView) convertView.findViewById(R.id.imageView);
			cache.mediaIcon = (ImageView) convertView.findViewById(R.id.type);
			cache.detailed = (TextView) convertView.findViewById(R.id.textView1);
		} else {
			cache = (ViewCache) convertView.getTag();
		}

		// The position is passed along with the list, presumably so the loader can match the image
		// to the row it was requested for.
		ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("string_cover")), position);
		cache.type.setVisibility(View.GONE);
		cache.title.setText("微课名：" + StringUtils.chagneToString(data.get("text_title")));
		if (data.get("string_bcin_title") == null) {
			cache.courseTitle.setVisibility(View.GONE);
		} else {
			cache.courseTitle.setText("所属课程：" + (String) data.get("string_bcin_title"));
		}
		cache.teacher.setText((String) data.get("text_uname"));

		if (data.get("int_is_video") != null && String.valueOf(data.get("int_is_video")).equals("1")) {
			cache.mediaIcon.setVisibility(View.VISIBLE);
			cache.mediaIcon.setImageResource(R.drawable.media_vedio);

		} else if (data.get("int_is_audio") != null && String.valueOf(data.get("int_is_audio")).equals("1")) {
			cache.mediaIcon.setVisibility(View.VISIBLE);
			cache.mediaIcon.setImageResource(R.drawable.media_audio);

		} else if (data.get("int_is_file") != null && String.valueOf(data.get("int_is_file")).equals("1")) {
			cache.mediaIcon.setVisibility(View.VISIBLE);
			cache.mediaIcon.setImageResource(R.drawable.media_att);

		} else if (data.get("int_is_img") != null && String.valueOf(data.get("int_is_img")).equals("1")) {
			cache.mediaIcon.setVisibility(View.GONE);

		}
		// A blank or zero price shows the free label; a non-numeric price throws
		// NumberFormatException. For example "0.00" parses to 0 and the row shows the free label.
		if (StringUtils.isBlank((String) data.get("string_price")) || Double.parseDouble((String) data.get("string_price")) == 0) {
			cache.money.setText("免费");
		} else {
			// With a paid price, a nonzero string_price_t also shows the extra price image. For
			// example price "12.5" and string_price_t "8" show that image and "￥12.5".
			if (StringUtils.isBlank((String) data.get("string_price_t")) || Double.parseDouble((String) data.get("string_price_t")) == 0) {
				cache.coursePrice.setVisibility(View.GONE);
				cache.money.setText("￥" + (String) data.get("string_price"));
			} else {
				cache.coursePrice.setVisibility(View.VISIBLE);
				cache.money.setText("￥" + (String) data.get("string_price"));
			}
		}
		if (data.get("text_lable") != null) {
			cache.lable.setText((String) data.get("text_lable"));
		} else {
			// Clears text left over from a reused row.
			cache.lable.setText("");
		}

		// A new listener is set on each bind and captures this row's map, so a click uses the data
		// shown. Ids go through chagneToString because they may not be strings, and courseMoney
		// comes from string_price_t.
		cache.detailed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("courseName", (String) data.get("string_bcin_title"));
				it.putExtra("courseMoney", (String) data.get("string_price_t"));
				it.putExtra("courseId", StringUtils.chagneToString(data.get("long_bcin_id")));
				it.putExtra("microId", StringUtils.chagneToString(data.get("long_id")));
				BuyCourseContentActivity.showActivity(me, it);

			}
		});

		return convertView;
	}

}
