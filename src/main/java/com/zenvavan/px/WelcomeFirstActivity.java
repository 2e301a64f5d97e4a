/*
 * First-run guide that pages through three full-screen images. The last page shows a caption and,
 * when tapped, opens the login screen and closes the guide. The adapter inflates each page view on
 * demand, and the pager removes it when it goes out of range.
 */
package com.zenvavan.px;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * 第一次运行的引导页, 最后一页进入登录
 */
public class WelcomeFirstActivity extends BaseActivity {

	WelcomeFirstActivity me = this;
	/**
	 * Page images in order; the last entry is the page that gets the caption and the login tap.
	 */
	private static final int[] PAGES = { R.drawable.p1_1, R.drawable.p1_2, R.drawable.p1_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_first);
		ViewPager viewPager = (ViewPager) findViewById(R.id.guidePages);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				View item = getLayoutInflater().inflate(R.layout.welcome_item, null);
				((ImageView) item.findViewById(R.id.welcome_item)).setImageResource(PAGES[position]);
				if (position == PAGES.length - 1) {
					item.findViewById(R.id.caption).setVisibility(View.VISIBLE);
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LoginActivity.showActivity(me);
							// Finishing here keeps the back button from returning to the guide.
							me.finish();
						}
					});
				}
				((ViewPager) container).addView(item);
				return item;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
		});
	}
}
