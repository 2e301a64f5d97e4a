/*
 * A two-pane sliding menu. init inflates a layout holding two ListViews, sizes them from the
 * screen, and binds both to adapters over one list of maps keyed "name" and "data". Tapping a left
 * row loads that row's "data" list into the right adapter and slides the right pane in. Touches on
 * the right pane drag both panes, and on release decide whether the right pane slides out or
 * settles back in. Sliding is done by AsyncTasks that step a ListView's leftMargin in the
 * background and apply each step on the UI thread. Pane bounds, the visible flag and the selected
 * row are fields shared by the touch handler, adapters and tasks.
 */
package com.zenvavan.px.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered in init as the touch listener of rightListView only, so drags over the left pane do
 * not move anything.
 */
@SuppressLint("ResourceAsColor") public class SlideView extends LinearLayout implements View.OnTouchListener{
 
	/**
	 * Positions come from getRawX, which is in screen coordinates, so the distance from xDown
	 * stays correct while the pane under the finger moves.
	 */
	private float xDown,xUp,xMove;
	private ListView leftListView;  
	/**滑动leftListView的执行者*/  
	private LinearLayout.LayoutParams leftListParams; 
	private ListView rightListView;  
	/**滑动rightListView的执行者*/  
	private LinearLayout.LayoutParams rightListParams;  
	private ViewGroup main;  
	private LeftMenuControlsAdatper leftMenuAdapt = null; 
	private RightMenuControlsAdatper rightMenuAdapt = null; 
	private ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	private int screenWidth = 0;  
	/**
	 * Gap in pixels kept free at the left edge when the right pane is fully in; init turns it into
	 * rightListLEnd. With screenWidth 720 the right pane is 620 wide and rests at margin 100 (in)
	 * or 720 (out).
	 */
	private int toLeftPadding = 100;   
	private VelocityTracker mVelocityTracker;  
	/**
	 * Flipped as soon as a show method starts its tasks, not when the slide ends; onTouch only
	 * drags the panes while this is true.
	 */
	private boolean isMenuVisible = false; 
	/**
	 * Range of the left pane's leftMargin: 0 at rest, -70 when the right pane is in, so the left
	 * pane is pushed partly off screen.
	 */
	private int leftListLEnd = -70;
	private int leftListREnd = 0;
	/**
	 * Both stay 0 until init sets them from toLeftPadding and screenWidth; the scroll tasks and
	 * onTouch clamp to them.
	 */
	private int rightListLEnd = 0;
	private int rightListREnd = 0;
	Context content;
	/**
	 * Position of the highlighted left row; -1 means none, and only a left-row click changes it.
	 */
	private int selectIndex = -1;
	public SlideView(Context context) {
		super(context);
		content = context;
		init();
	}
	public SlideView(Context context, AttributeSet attrs){
		super(context, attrs);
		content = context;
		init();
	}
	
	public static void showActivity(Activity context,String userId) {
		Intent in = new Intent();
		in.setClass(context, SlideView.class);

	}
	
	/**
	 * Order matters: the ListViews' LayoutParams exist only after inflation, the widths and
	 * margins are set before the adapters are built, and initData fills list before both adapters
	 * take that same list object.
	 */
	public void init(){
		 //获取主布局文件View对象  
        main = (ViewGroup) ((LayoutInflater) content.getSystemService(content.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_controls, null);  
                //在主布局中获取两个List控件leftListView,rightListView  
        leftListView = (ListView) main.findViewById(R.id.listView);  
        rightListView = (ListView) main.findViewById(R.id.listView1); 
        //获取屏幕宽度，用作调节ListView偏移量依据  
        screenWidth = PhoneUtils.getDisplyer(content)[0]>PhoneUtils.getDisplyer(content)[1]?PhoneUtils.getDisplyer(content)[1]:PhoneUtils.getDisplyer(content)[0];  
        //获取两个ListView控件的布局属性，待修改动态调整其偏移量  
        leftListParams = (LinearLayout.LayoutParams) leftListView.getLayoutParams();  
        rightListParams = (LinearLayout.LayoutParams)rightListView.getLayoutParams();  
        //leftListView与屏幕同宽，rightListView宽度为屏幕宽度减去左侧留白，并初始置于屏幕右侧之外  
        leftListParams.width = screenWidth;  
        rightListParams.width = screenWidth-toLeftPadding;  
        // A left margin equal to the screen width places the right pane just past the right edge,
        // out of view.
        rightListParams.leftMargin = screenWidth;  
        // Bounds for the right pane's margin: toLeftPadding when shown, screenWidth when hidden.
        rightListLEnd = toLeftPadding;
        rightListREnd = screenWidth;
        //更新两个ListView的布局参数  
        leftListView.setLayoutParams(leftListParams);  
        rightListView.setLayoutParams(rightListParams);  
        //为两个ListView填充数据  
        initData(list); 
        //为rightListView设置触摸监听器  
        rightListView.setOnTouchListener(this);  
        //为两个ListView绑定数据适配器  
        leftMenuAdapt = new LeftMenuControlsAdatper(list);
        rightMenuAdapt = new RightMenuControlsAdatper(list);
        leftListView.setAdapter(leftMenuAdapt);  
        rightListView.setAdapter(rightMenuAdapt);  
        //将获取的控件主布局view添加到当前界面中  
        this.addView(main, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
	}
	
	/**
	 * this.list must be replaced too, because a left-row click reads list.get(position) from the
	 * field, not from the adapter. Until a left row is tapped the right pane shows the top-level
	 * names as well.
	 */
	public void setData(ArrayList<HashMap<String, Object>> list){
		this.list = list;
		leftMenuAdapt.setData(list);
		rightMenuAdapt.setData(list);
		leftMenuAdapt.notifyDataSetChanged();
		rightMenuAdapt.notifyDataSetChanged();
	}
	
	/**
	 * Returns false in every case so rightListView still gets the events and can scroll and handle
	 * clicks.
	 */
	@Override  
	public boolean onTouch(View v, MotionEvent event) {  
	    // 创建VelocityTracker对象，并将触摸事件传递给它。  
	    createVelocityTracker(event);
	    int dis;  
	    switch (event.getAction()) {  
	    case MotionEvent.ACTION_DOWN://保存手指按下时x坐标  
	        xDown = event.getRawX();  
	        break;  
	    case MotionEvent.ACTION_MOVE://获取手指滑动时x坐标变化和当前rightListView的左边距调整该边距值  
	        xMove = event.getRawX();  
	        //获取移动的距离  
	        int distanceX = (int) (xMove - xDown);  
	        //当rightListView已经显示时，随手指移动调整两个ListView的偏移量  
	        if(isMenuVisible){  
	            // Left pane follows at a third of the finger's speed. Example: rightListLEnd 100,
	            // drag of +90 gives right margin 190 and left margin -70 + 30 = -40.
	            rightListParams.leftMargin = rightListLEnd + distanceX;  
	            rightListView.setLayoutParams(rightListParams);  
	            leftListParams.leftMargin = leftListLEnd + distanceX/3;  
	            leftListView.setLayoutParams(leftListParams);  
	        }
	        //将rightListView的左边距限制在边界范围内  
	        	if (rightListParams.leftMargin > rightListREnd)  
	        	rightListParams.leftMargin = rightListREnd;
	        	else if (rightListParams.leftMargin < rightListLEnd)  
	            rightListParams.leftMargin = rightListLEnd;           
	        break;  
	    case MotionEvent.ACTION_UP:
	        xUp = event.getRawX();  
	        dis = (int) (xUp - xDown);//滑动距离  
	        // A rightward drag of at least a third of screenWidth (240 px at 720) hides the right
	        // pane; any shorter or leftward drag slides it back to its shown position.
	        if(dis >= screenWidth/3){
	        	showLeftListView();
        	}else{
            	showRightListView();
        	}
	        break;  
	    default:  
	        break;  
	    }   
	    return false;  
	}
	
	/** 
	 * 创建用来跟踪触摸速度的VelocityTracker对象 
	 *  
	 * @param event 
	 *            触摸事件。 
	*/  
	private void createVelocityTracker(MotionEvent event) {  
	    // The tracker is obtained once and then reused; each event is added to it, across
	    // gestures.
	    if (mVelocityTracker == null) {  
	        mVelocityTracker = VelocityTracker.obtain();  
	    }  
	    mVelocityTracker.addMovement(event);  
	}  
	
	/** 
	 * 获取当前滚动速度 
	 *  
	 * @return 滚动速度，以每秒像素数为单位 
	 */  
	private int getScrollVelocity() {  
	    mVelocityTracker.computeCurrentVelocity(1000);  
	    int velocity = (int) mVelocityTracker.getXVelocity();  
	    return Math.abs(velocity);  
	}  
	
	/** 
	 * 回收VelocityTracker对象。 
	 */  
	private void recycleVelocityTracker() {  
	    mVelocityTracker.recycle();  
	    mVelocityTracker = null;  
	}
	
	/**
	 * Both tasks step their pane toward the right bounds: right pane +30 px and left pane +10 px
	 * per 20 ms step. From margin 100 the right pane needs about twenty steps to reach 720.
	 */
	private void showLeftListView(){  
        //将rightListView滑出到屏幕右侧  
	    new RightScrollTask().execute(30);  
        //将leftListView滑回原先位置  
	    new LeftScrollTask().execute(10); 
        isMenuVisible = false;  
	}  
	
	/**
	 * Mirror of showLeftListView: negative steps move both panes toward their left bounds, right
	 * pane to toLeftPadding and left pane to -70.
	 */
	private void showRightListView() {  
        //将rightListView滑入到距左边toLeftPadding的位置  
	    new RightScrollTask().execute(-30);  
        //将leftListView向左滑动至leftListLEnd  
	    new LeftScrollTask().execute(-10);  
        isMenuVisible = true;  
	}
	
	/** 
	 * 异步任务滚动rightListView布局 
	 */  
	class RightScrollTask extends AsyncTask<Integer,Integer,Integer>{  
	    @Override  
	    protected Integer doInBackground(Integer... speed) {  
	        // Starts from the margin current when the task runs, so a slide picks up from wherever
	        // a drag left the pane.
	        int leftMargin = rightListParams.leftMargin;  
	        //根据传入的速度来滚动界面，当滚动到达左边界或者右边界时，跳出循环。  
	        while (true) {  
	        // The sign of speed[0] sets the direction. The step that would cross a bound is
	        // clamped and returned instead of published. Example: from 720 with -30, margins 690
	        // down to 100 are published, then 70 is clamped to 100 and returned.
	        leftMargin = leftMargin + speed[0];  
	        if(leftMargin > rightListREnd){
	            leftMargin = rightListREnd;  
	            break;  
	        }
	        if (leftMargin < rightListLEnd) {  
	            leftMargin = rightListLEnd;  
	            break;  
	        }  
	        // Views can only be changed on the UI thread, so each step goes through
	        // publishProgress to onProgressUpdate.
	        publishProgress(leftMargin);  
	        //为了要有滚动效果产生，每次循环使线程睡眠20毫秒，这样肉眼才能够看到滚动动画。  
	        sleep(20);  
	        }
	        return leftMargin;  
	    }  
	    @Override  
	    protected void onProgressUpdate(Integer... leftMargin) {  
	        // Mutates the shared rightListParams object that onTouch also writes, then reapplies
	        // it to trigger a new layout.
	        rightListParams.leftMargin = leftMargin[0];  
	        rightListView.setLayoutParams(rightListParams);  
	    }  
	    @Override  
	    protected void onPostExecute(Integer leftMargin) {  
	        // Applies the clamped end value, which the loop never published.
	        rightListParams.leftMargin = leftMargin;  
	        rightListView.setLayoutParams(rightListParams);  
	    }  
	 }
	
	/** 
	 * 异步任务滚动leftListView布局 
	 *  
	 */  
	class LeftScrollTask extends AsyncTask<Integer,Integer,Integer>{  
	    @Override  
	    protected Integer doInBackground(Integer... speed) {  
	        // Same stepping as RightScrollTask but within leftListLEnd..leftListREnd (-70..0). At
	        // ±10 per step, a full slide takes seven 20 ms steps.
	        int leftMargin = leftListParams.leftMargin;  
	        //根据传入的速度来滚动界面，当滚动到达左边界或者右边界时，跳出循环。  
	        while (true) {  
	        leftMargin = leftMargin + speed[0];  
	        if(leftMargin > leftListREnd){
	            leftMargin = leftListREnd;  
	            break;  
	        } 
	        
	        if (leftMargin < leftListLEnd) {  
	            leftMargin = leftListLEnd;  
	            break;  
	        }  
	        if(speed[0] < 0){
	            publishProgress(leftMargin);  
		        //为了要有滚动效果产生，每次循环使线程睡眠20毫秒，这样肉眼才能够看到滚动动画。  
		        sleep(20); 
	        }else{
	        	publishProgress(leftMargin);  
		        //为了要有滚动效果产生，每次循环使线程睡眠20毫秒，这样肉眼才能够看到滚动动画。  
		        sleep(20); 
	        }
	          
	        }  
	        return leftMargin;  
	    }
	    @Override  
	    protected void onProgressUpdate(Integer... leftMargin) {  
	        leftListParams.leftMargin = leftMargin[0];  
	        leftListView.setLayoutParams(leftListParams);  
	    }  
	    @Override  
	    protected void onPostExecute(Integer leftMargin) {  
	        leftListParams.leftMargin = leftMargin;  
	        leftListView.setLayoutParams(leftListParams);  
	    }  
	}

	/**
	 * Left pane adapter: one row per top-level entry showing its "name"; a tapped row becomes
	 * selectIndex and opens its children in the right pane.
	 */
	private class LeftMenuControlsAdatper extends BaseAdapter {
		// Sets the data behind this LeftMenuControlsAdatper.
		public void setData(List<HashMap<String, Object>> data) {
			mData = data;
		}

		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public LeftMenuControlsAdatper(List<HashMap<String, Object>> data) {
			mData = data;
			mInflater = (LayoutInflater) content.getSystemService(content.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// A null data list shows an empty pane instead of throwing.
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
			// Each entry must have a "name" key, or the toString call below throws.
			HashMap<String, Object> tempData = mData.get(position);

			// A recycled row is reused only if it carries a ViewCache tag; otherwise a new row is
			// inflated from menu_controls_item.
			if (convertView == null || convertView.getTag() == null) {
				viewCache = new ViewCache();
				convertView = mInflater.inflate(R.layout.menu_controls_item, parent, false);
				viewCache.name = (TextView) convertView.findViewById(R.id.name);
			} else {
				viewCache = (ViewCache) convertView.getTag();
			}
			viewCache.name.setText(tempData.get("name").toString());

			// Only the row at selectIndex gets the gray background.
			if(position == selectIndex){
				convertView.setBackgroundColor(getResources().getColor(R.color.gray));
			}

			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "data" value of the tapped entry must be an ArrayList of maps, each with
					// a "name". Both adapters are refreshed so the right pane shows the children
					// and the left pane redraws its highlight. The right pane slides in only if it
					// is hidden.
					rightMenuAdapt.setData((ArrayList<HashMap<String, Object>>)list.get(position).get("data"));
					rightMenuAdapt.notifyDataSetChanged();
					leftMenuAdapt.notifyDataSetChanged();
					selectIndex = position;
					if(!isMenuVisible)showRightListView();
				}
			});

			return convertView;
		}
	}

	/**
	 * Right pane adapter: shows the "name" of each entry in whatever list it was last given, with
	 * no click handling or highlight.
	 */
	private class RightMenuControlsAdatper extends BaseAdapter {
		// Sets the data behind this RightMenuControlsAdatper.
		public void setData(List<HashMap<String, Object>> data) {
			mData = data;
		}

		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public RightMenuControlsAdatper(List<HashMap<String, Object>> data) {
			mData = data;
			mInflater = (LayoutInflater) content.getSystemService(content.LAYOUT_INFLATER_SERVICE);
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

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
			HashMap<String, Object> tempData = mData.get(position);

			if (convertView == null || convertView.getTag() == null) {
				viewCache = new ViewCache();
				convertView = mInflater.inflate(R.layout.menu_controls_item, parent, false);
				viewCache.name = (TextView) convertView.findViewById(R.id.name);
			} else {
				viewCache = (ViewCache) convertView.getTag();
			}
			viewCache.name.setText(tempData.get("name").toString());

			return convertView;
		}
	}

	/**
	 * Holds the row's TextView, so a row reused via its tag skips findViewById.
	 */
	static class ViewCache {
		private TextView name;
	}
	
	/** 
	 * 线程睡眠指定的时间 
	 *  
	 * @param millis 
	 *            指定当前线程睡眠多久，以毫秒为单位 
	 */  

	private void sleep(long millis) {  
	    // Runs on the AsyncTask's worker thread. An interruption is printed and the slide goes on
	    // with its next step.
	    try {  
	        Thread.sleep(millis);  
	    } catch (InterruptedException e) {  
	        e.printStackTrace();  
	    }  
	} 
	
	/**
	 * Appends five top-level entries to the given list and returns that same list. Each entry has
	 * a "name" and a "data" list of five child maps, each with its own "name". A second call adds
	 * five more entries rather than replacing them.
	 */
	public ArrayList<HashMap<String,Object>> initData(ArrayList<HashMap<String,Object>> list){
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("name", "aaaaa");
		ArrayList<HashMap<String,Object>> list1 = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> content1 = new HashMap<String, Object>();
		content1.put("name", "aaaaa");
		HashMap<String, Object> content2 = new HashMap<String, Object>();
		content2.put("name", "aaaaa");
		HashMap<String, Object> content3 = new HashMap<String, Object>();
		content3.put("name", "aaaaa");
		HashMap<String, Object> content4 = new HashMap<String, Object>();
		content4.put("name", "aaaaa");
		HashMap<String, Object> content5 = new HashMap<String, Object>();
		content5.put("name", "aaaaa");
		list1.add(content1);
		list1.add(content2);
		list1.add(content3);
		list1.add(content4);
		list1.add(content5);
		content.put("data", list1);
		
		HashMap<String, Object> content_1 = new HashMap<String, Object>();
		content_1.put("name", "bbbbb");
		ArrayList<HashMap<String,Object>> list_1 = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> content1_1 = new HashMap<String, Object>();
		content1_1.put("name", "bbbbb");
		HashMap<String, Object> content2_1 = new HashMap<String, Object>();
		content2_1.put("name", "bbbbb");
		HashMap<String, Object> content3_1 = new HashMap<String, Object>();
		content3_1.put("name", "bbbbb");
		HashMap<String, Object> content4_1 = new HashMap<String, Object>();
		content4_1.put("name", "bbbbb");
		HashMap<String, Object> content5_1 = new HashMap<String, Object>();
		content5_1.put("name", "bbbbb");
		list_1.add(content1_1);
		list_1.add(content2_1);
		list_1.add(content3_1);
		list_1.add(content4_1);
		list_1.add(content5_1);
		content_1.put("data", list_1);
		
		HashMap<String, Object> content_2 = new HashMap<String, Object>();
		content_2.put("name", "ccccc");
		ArrayList<HashMap<String,Object>> list_2 = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> content1_2 = new HashMap<String, Object>();
		content1_2.put("name", "ccccc");
		HashMap<String, Object> content2_2 = new HashMap<String, Object>();
		content2_2.put("name", "ccccc");
		HashMap<String, Object> content3_2 = new HashMap<String, Object>();
		content3_2.put("name", "ccccc");
		HashMap<String, Object> content4_2 = new HashMap<String, Object>();
		content4_2.put("name", "ccccc");
		HashMap<String, Object> content5_2 = new HashMap<String, Object>();
		content5_2.put("name", "ccccc");
		list_2.add(content1_2);
		list_2.add(content2_2);
		list_2.add(content3_2);
		list_2.add(content4_2);
		list_2.add(content5_2);
		content_2.put("data", list_2);
		
		HashMap<String, Object> content_3 = new HashMap<String, Object>();
		content_3.put("name", "ddddd");
		ArrayList<HashMap<String,Object>> list_3 = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> content1_3 = new HashMap<String, Object>();
		content1_3.put("name", "ddddd");
		HashMap<String, Object> content2_3 = new HashMap<String, Object>();
		content2_3.put("name", "ddddd");
		HashMap<String, Object> content3_3 = new HashMap<String, Object>();
		content3_3.put("name", "ddddd");
		HashMap<String, Object> content4_3 = new HashMap<String, Object>();
		content4_3.put("name", "ddddd");
		HashMap<String, Object> content5_3 = new HashMap<String, Object>();
		content5_3.put("name", "ddddd");
		list_3.add(content1_3);
		list_3.add(content2_3);
		list_3.add(content3_3);
		list_3.add(content4_3);
		list_3.add(content5_3);
		content_3.put("data", list_3);
		
		HashMap<String, Object> content_4 = new HashMap<String, Object>();
		content_4.put("name", "eeeee");
		ArrayList<HashMap<String,Object>> list_4 = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> content1_4 = new HashMap<String, Object>();
		content1_4.put("name", "eeeee");
		HashMap<String, Object> content2_4 = new HashMap<String, Object>();
		content2_4.put("name", "eeeee");
		HashMap<String, Object> content3_4 = new HashMap<String, Object>();
		content3_4.put("name", "eeeee");
		HashMap<String, Object> content4_4 = new HashMap<String, Object>();
		content4_4.put("name", "eeeee");
		HashMap<String, Object> content5_4 = new HashMap<String, Object>();
		content5_4.put("name", "eeeee");
		list_4.add(content1_4);
		list_4.add(content2_4);
		list_4.add(content3_4);
		list_4.add(content4_4);
		list_4.add(content5_4);
		content_4.put("data", list_4);
		
		
		list.add(content);
		list.add(content_1);
		list.add(content_2);
		list.add(content_3);
		list.add(content_4);
		return list;
	}
}
