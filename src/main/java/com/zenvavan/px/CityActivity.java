/*
 * Shows a list of cities passed in by the launching intent and returns the tapped one as the
 * activity result. onCreate reads a List<String[]> from the intent, setData binds it to the list
 * view through the inner adapter, and each row's click listener sets RESULT_OK with that row's
 * array and finishes. The cancel button finishes without setting a result.
 */
package com.zenvavan.px;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CityActivity extends BaseActivity {

	CityActivity me = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city);
		
		@SuppressWarnings("unchecked")
		List<String[]> data = (List<String[]>) this.getIntent().getBundleExtra("citys").get("citys");
		setData(data);
		
		this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		
	}
	
	public void setData(List<String[]> data) {
		ListView list = (ListView) findViewById(R.id.city_panel);
		
		// mTo mixes kinds: index 0 is a view id for the label, index 1 a drawable resource for the
		// row icon.
		MyAdapter adapter = new MyAdapter(
				this,
				R.layout.city_item,
				new int[] {R.id.city_item_label, R.drawable.common_more},
				data);
		list.setAdapter(adapter);
	}
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
        private List<String[]> mData;
        private int mResource;
        private int[] mTo;
		
		public MyAdapter(Context context, int resource, int [] to, List<String []> data) {
			mData = data;
			mResource = resource;
			mTo = to;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(mResource, null);
			TextView tv = (TextView) view.findViewById(mTo[0]);
            tv.setText(mData.get(position)[0]);
			// Each row is read as label at [0] and a flag at [2], so arrays need at least three
			// elements; Boolean.valueOf gives true only for "true" in any case, so null or other
			// text adds no icon.
			if(Boolean.valueOf(mData.get(position)[2])){
				ImageView image = new ImageView(view.getContext());
                Bitmap bmp = BitmapFactory.decodeResource(CityActivity.this.getResources(), mTo[1]);
                image.setImageBitmap(bmp);
                
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // These rules take effect only if the inflated row root is a RelativeLayout,
                // placing the icon at its right edge, vertically centered.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                ((ViewGroup) view).addView(image, params);
            }
			final int itemPosition = position;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent result = new Intent();
					// The whole String[] is returned, so the caller gets every field of the row,
					// not just the label.
					result.putExtra("city", mData.get(itemPosition));
					CityActivity.this.setResult(RESULT_OK, result);
					CityActivity.this.finish();
				}
			});
			return view;
		}
	}
}
