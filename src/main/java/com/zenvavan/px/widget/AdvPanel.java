/*
 * Shows a swipeable advertisement banner: it inflates a layout holding a ViewPager and a row of
 * indicator dots, builds one page image and one dot per advertisement map, and advances the pages
 * automatically. The ads come from the stored "advList" JSON string at construction, or later from
 * setAdvImgs. A single-thread scheduler runs ScrollTask off the UI thread; that task bumps the
 * shared currentItem and posts to a Handler, which moves the pager on the main thread. Clicking an
 * ad passes that entry's "uri" value to the registered OnItemSubjectClickListener.
 */
package com.zenvavan.px.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvavan.px.R;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.ImgSDCardLoaderTask;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.TaskParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class AdvPanel extends LinearLayout implements OnClickListener {

	private ViewPager viewPager;
	private ViewGroup group;
	private ViewGroup main;
	/**
	 * One dot per ad, where dotImages[i] belongs to the page imageViews.get(i); the array is
	 * rebuilt on every setAdvImgs call.
	 */
	private ImageView[] dotImages;
	/**
	 * Index the pager scrolls to next; it is written on the scheduler thread and read by the
	 * handler on the thread that created it.
	 */
	private int currentItem = 0;
	/**
	 * Stays null until the last ad's image finishes loading, then is created once.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private Handler handler;
	private Context mContext;
	private OnItemSubjectClickListener onItemSubjectClickListener;
	
	public AdvPanel(Context context) {
		super(context);
		init(context);
	}

	public AdvPanel(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		main = (ViewGroup)inflater.inflate(R.layout.adv_list, null);
		group = (ViewGroup)main.findViewById(R.id.viewGroup);
		viewPager = (ViewPager)main.findViewById(R.id.guidePages);
		this.addView(main, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Created while the view is being constructed, so setCurrentItem runs on that thread
		// rather than on the scheduler thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				viewPager.setCurrentItem(currentItem);
			}
		};
		// Runs last because setAdvImgs needs viewPager, group and handler to be set already.
		initAdv();
	}
	
	private void initAdv(){
		MyAdapter myAdapter = new MyAdapter();
		// The adapter must be set before setAdvImgs, because setAdvImgs ends with
		// getAdapter().notifyDataSetChanged().
		viewPager.setAdapter(myAdapter);
		String advStr = PhoneDAO.getParamValue(mContext, "advList");
		if(StringUtils.isNotBlank(advStr)){
			// The stored value is read as a list of maps; only the "img" and "uri" keys are used.
			ArrayList<HashMap<String,Object>> advs = JsonHelper.getObject(advStr, ArrayList.class);
			this.setAdvImgs(advs);
		}
		
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	public void onStart(){
		// Recreates the scheduler only if one exists and has already been shut down, for example
		// after onStop. The first scroll comes after 1 second and then every 3 seconds; if no
		// scheduler exists yet, the method does nothing.
		if(scheduledExecutorService != null && 
				(scheduledExecutorService.isShutdown()||scheduledExecutorService.isTerminated())){
			scheduledExecutorService.shutdown();
			scheduledExecutorService.shutdownNow();
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);
		}
	}
	
	public void onStop(){
		if(scheduledExecutorService != null){
			scheduledExecutorService.shutdown();
		}
	}
	
	/**
	 * Replaces all pages and dots; a null list clears both. For 3 ads, this builds 3 page images
	 * and 3 dots, and the first dot gets page_indicator.
	 */
	public void setAdvImgs(ArrayList<HashMap<String,Object>> advs){
		if(scheduledExecutorService != null){
			scheduledExecutorService.isShutdown();
		}
		if(advs != null){
			dotImages = new ImageView[advs.size()];
			group.removeAllViews();
			imageViews.clear();
			int i = 0;
			for(HashMap<String, Object> adv : advs){
				ImageView imageView = new ImageView(mContext);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(params);
				imageView.setAdjustViewBounds(true);
				TaskParam taskParam = new TaskParam();
				// A missing "img" key passes a null filename to the loader.
				if(adv.get("img") == null){
					taskParam.setFilename(null);
				}else{
					taskParam.setFilename((String)adv.get("img"));
				}
				ImgSDCardLoaderTask task = new ImgSDCardLoaderTask(imageView);
				task.execute(taskParam);
				final HashMap<String,Object> adv_f = adv;
				imageView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(onItemSubjectClickListener != null){
							// Both position arguments are always 0, so the listener tells ads
							// apart only by the "uri" value and the view id.
							onItemSubjectClickListener.onClick(v, 0, 0, adv_f.get("uri"), v.getId());
						}
					}
				});
				imageViews.add(imageView);

				LinearLayout.LayoutParams params_i = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params_i.setMargins(10, 0, 0, 0);
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(params_i);
				imageView.setAdjustViewBounds(true);
				dotImages[i] = imageView;
				if (i == 0) { //初始化第一页
					dotImages[i]
							.setBackgroundResource(R.drawable.page_indicator);
				} else {
					dotImages[i]
							.setBackgroundResource(R.drawable.page_indicator_focused);
				}
				group.addView(dotImages[i]);
				i++;
				// Only the last entry's load task gets the completion hook. When it fires and
				// there is no scheduler yet, auto-scroll starts after 3 seconds. Later calls keep
				// the existing scheduler.
				if(i == advs.size()){
					task.setOnComplateImgLoad(new ImgSDCardLoaderTask.OnComplateImgLoad(){
						@Override
						public void onComplateLoad(Bitmap bitmap) {
							if (scheduledExecutorService == null) {
								// 设置 3秒钟为轮播间隔
								scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
								scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 3, 3, TimeUnit.SECONDS);
							}
						}
					});
				}
			}
		}else{
			group.removeAllViews();
			imageViews.clear();
		}
		// Combined with POSITION_NONE in getItemPosition, this makes the pager discard its current
		// pages and rebuild them from the new imageViews.
		viewPager.getAdapter().notifyDataSetChanged();
	}
	
	public void setOnItemSubjectClickListener(
			OnItemSubjectClickListener onItemSubjectClickListener) {
		this.onItemSubjectClickListener = onItemSubjectClickListener;
	}

	private class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return imageViews==null?0:imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so comparing identity is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			
			((ViewPager) container).removeView((View) object);
			
		}

		@Override
		public Object instantiateItem(View container, int position) {
			
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE marks every page as stale on each notifyDataSetChanged,
			// because the list is rebuilt as a whole.
			return POSITION_NONE;
		}

	}
	

	private class MyPageChangeListener implements OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
			
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Gives page_indicator to the dot of the leftmost visible page and
			// page_indicator_focused to every other dot. For 3 dots and arg0 = 1, dot 1 gets
			// page_indicator while dots 0 and 2 get page_indicator_focused. The guard skips pages
			// that have no dot.
			if(arg0 < dotImages.length){
				for (int i = 0; i < dotImages.length; i++) {
					dotImages[arg0].setBackgroundResource(R.drawable.page_indicator);
					if (arg0 != i) {
						dotImages[i]
								.setBackgroundResource(R.drawable.page_indicator_focused);
					}
				}
			}
		}

		public void onPageSelected(int arg0) {
			
		}

	}
	
	private class ScrollTask implements Runnable{
		@Override
		public void run() {
			synchronized (viewPager) {
				// Wraps around the pages, so with 3 images the order is 0, 1, 2, 0.
				currentItem = (currentItem+1)%imageViews.size();
				// Sends an empty message; the handler reads currentItem only when the message is
				// delivered.
				handler.obtainMessage().sendToTarget();
			}
		}
	}
}
