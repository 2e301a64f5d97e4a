/*
 * A slide-out subject picker. prepare screenshots the calling screen into a static bitmap.
 * onCreate shows that bitmap on a cover image and slides it right to reveal two lists loaded from
 * one server request: class types from "data" and subjects from "dataSubject". Picking a subject,
 * or pressing cancel, returns RESULT_OK with typeName and subjectName extras. Tapping the cover or
 * pressing Back slides it back and finishes with code 3020. onCreate calls initAnim before open,
 * because open plays the animation that initAnim builds.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 名师选择科目
 * 
 */
@SuppressWarnings("all")
public class SubjectSelectActivity extends BaseActivity {
	/**
	 * Alias for the activity, used inside the anonymous listeners and the request object, where
	 * this means the inner instance.
	 */
	SubjectSelectActivity me=this;
	ListView listView1,listView2;
	addAdapter addAdapt = null;
	addsAdapter addsAdapt=null;
    private static final int DURATION_MS = 200;
	/**
	 * Holds the caller's screenshot taken by prepare. Being static, it outlives each activity
	 * instance, and prepare recycles the old bitmap before storing the next one.
	 */
	private static Bitmap sCoverBitmap = null;

	private ArrayList<HashMap<String, Object>> addList=new ArrayList<HashMap<String,Object>>();
	ArrayList<HashMap<String, Object>> addsList=new ArrayList<HashMap<String,Object>>();
	private ImageView mCover;
	/**
	 * Index of the highlighted type row. It starts at 0, so the first row is highlighted before
	 * any tap, and reloading data does not reset it.
	 */
	int select=0;
	private TextView textView;
	private Intent intent;
	private String typeName="",subjectName="";
	private Animation mStartAnimation;
	private Animation mStopAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subject_select);
		initAnim();
		mCover = (ImageView) findViewById(R.id.slidedout_cover);
		mCover.setImageBitmap(sCoverBitmap);
		// The cover is the visible strip of the previous screen. Only ACTION_DOWN is consumed, and
		// it starts the closing slide.
		mCover.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    close();
                    return true;
                }
                return false;
            }
        });
		init();
		open();
	}
	
	
	
	
	/**
	 * 切换出
	 */
	public static void showActivity(Activity mContext,String typeName,String subjectName){
		// The screenshot has to be taken before startActivityForResult, while the caller's screen
		// is still what is drawn.
		SubjectSelectActivity.prepare(mContext);
		Intent in = new Intent();
		in.putExtra("typeName", typeName);
		in.putExtra("subjectName", subjectName);
		in.setClass(mContext,SubjectSelectActivity.class);
		// 3020,自已定义一个返回码，用于判断 
		mContext.startActivityForResult(in, RequestCode.SELECT_SUBJECT);
		// Disables the window transition, so the only motion seen is the cover slide started in
		// onCreate.
		mContext.overridePendingTransition(0, 0);
	}
	/**
	 * 初始化
	 */
	public void init(){
		intent = getIntent();
		listView1 = (ListView)findViewById(R.id.listView);
		listView2 = (ListView)findViewById(R.id.listView1);
		addList.clear();
		addsList.clear();
		textView = (TextView) findViewById(R.id.textView);
		addAdapt = new addAdapter(addList);
		listView1.setAdapter(addAdapt);
		addsAdapt = new addsAdapter(addsList);
		listView2.setAdapter(addsAdapt);
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty names mean "all". The result reuses the launching intent, so its extras
				// are overwritten with the emptied values.
				typeName="";
				subjectName="";
				textView.setText("当前选择--全部");
				intent.putExtra("typeName", typeName);
				intent.putExtra("subjectName", subjectName);
				me.setResult(RESULT_OK, intent);
				me.finish();
			}
		});
		int i;
		// i is the smaller of the two values from getDisplyer. The title gets i-60 and each list
		// gets (i-70)/2. For example, with i=720 the title is 660 and each list is 325.
		if(PhoneUtils.getDisplyer(me)[0]>PhoneUtils.getDisplyer(me)[1]){
			i = PhoneUtils.getDisplyer(me)[1];
		}else{
			i =PhoneUtils.getDisplyer(me)[0];
		}
		LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams(i-60,
				LinearLayout.LayoutParams.WRAP_CONTENT);				
		LinearLayout.LayoutParams listViewLin = new LinearLayout.LayoutParams((i-70)/2,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout re=(RelativeLayout)findViewById(R.id.title);
		re.setLayoutParams(lin);
		listView1.setLayoutParams(listViewLin);
		listView2.setLayoutParams(listViewLin);
		//判断是否有选中
		typeName = intent.getStringExtra("typeName");
		subjectName = intent.getStringExtra("subjectName");
		// A non-blank type or subject is shown as the type followed directly by the subject.
		// Otherwise the label reads "all".
		if (StringUtils.isNotBlank(typeName)||StringUtils.isNotBlank(subjectName)) {
			textView.setText("当前选择--" + typeName+subjectName);
		}else{
			textView.setText("当前选择--全部");
		}
		initData();
	}
	/**
	 * 数据初始化
	 */
	public void initData() {
		// The lists are emptied before the request, so a failed or unparsable response leaves both
		// lists empty.
		addList.clear();
		addsList.clear();
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.px-service.example/pxs/front/famous/getClassType.htm");
				return super.start();
			}
			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData;
				try {
					resultData = (HashMap<String, Object>) JsonHelper
							.getObject(result, HashMap.class);
				} catch (Exception e) {
					// A parse failure returns without touching the adapters, so no rows appear.
					return;
				}
				// The fields are replaced by the parsed lists, and setData hands the new
				// references to the adapters. Repainting is left to doUI.
				addList=(ArrayList<HashMap<String, Object>>)resultData.get("data");
				addsList=(ArrayList<HashMap<String, Object>>)resultData.get("dataSubject");
				addAdapt.setData(addList);
				addsAdapt.setData(addsList);
			}
			@Override
			public void doUI(String result) {
				addAdapt.notifyDataSetChanged();
				addsAdapt.notifyDataSetChanged();
			}
		}.start();

	}
	
	
	

    /**
     * 父Activity调用以启动View
     */
    private static void prepare(Activity activity) {
        // 若前一View还未销毁，先销毁之
        if (sCoverBitmap != null) {
            sCoverBitmap.recycle();
        }
        sCoverBitmap = shot(activity);
    }

    /**
     * 对父View截屏
     */
    private static Bitmap shot(Activity activity) {
        // The decor view's drawing cache holds the whole window, including the status bar.
        View view = activity.getWindow().getDecorView();
        view.buildDrawingCache();
 
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // frame.top is the status bar height. The crop starts there, so the status bar is left
        // out.
        int statusBarHeight = frame.top;
 
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // The height is clamped to the cache height so the crop cannot run past the bitmap. For
        // example, with a display of 1280, a cache of 1280 and a status bar of 50, the bitmap is
        // 1229 rows taken from y=50.
        height = height > view.getDrawingCache().getHeight() ? view.getDrawingCache().getHeight() : height;
 
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0,
                statusBarHeight, width, height - statusBarHeight - 1);
        return bmp;
    }
    
    /**
     * 初始化动画
     */
    public void initAnim() {
    	// Places the placeholder at 0,0, filling the absolute layout, underneath the cover.
    	AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
    	findViewById(R.id.slideout_placeholder).setLayoutParams(lp);
    	
    	
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int displayWidth = wm.getDefaultDisplay().getWidth();
        // shift is the display width minus 60dp. For example, a 720px display at density 2 gives
        // 60dp = 120px, so shift = 600 and a 120px strip of the cover stays visible.
        int sWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                .getDisplayMetrics());
        final int shift = displayWidth - sWidth;
        
    	// Type 0 is Animation.ABSOLUTE. The start animation moves the cover from x=0 to x=shift,
    	// and the stop animation moves it by -shift.
    	mStartAnimation = new TranslateAnimation(0, 0, 0, shift, 0, 0, 0, 0);
        mStopAnimation = new TranslateAnimation(0, 0, 0, -shift, 0, 0, 0, 0);
        
        mStartAnimation.setDuration(DURATION_MS);
        mStartAnimation.setFillAfter(true);
        mStartAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After sliding, the animation is dropped and the cover is placed at x=shift
                // through its layout params. Its real position then matches what is drawn, so
                // touches land on the visible strip.
                mCover.setAnimation(null);
                AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, shift, 0);
                // Because the cover now sits at shift, the stop animation's -shift brings it back
                // to x=0 on screen.
                mCover.setLayoutParams(lp);
            }
        });
        
        mStopAnimation.setDuration(DURATION_MS);
        mStopAnimation.setFillAfter(true);
        mStopAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent();
                // 3020 differs from RESULT_OK, letting the caller tell a dismissal from a choice.
                // The intent carries no extras.
                setResult(3020,intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }


	 /**
     * 打开菜单
     */
    public void open() {
    	 mCover.startAnimation(mStartAnimation);
    }

    /**
     * 关闭菜单
     */
    public void close() {
        mCover.startAnimation(mStopAnimation);
    }
	
	/**
	 * 筛选适配器
	 *
	 */
	private class addAdapter extends BaseAdapter{	
		/**
		 * Holds a list reference that setData can swap. Callers must call notifyDataSetChanged
		 * themselves.
		 */
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mData;
		public addAdapter(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = getLayoutInflater();
		}
		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);			
			// A new row is inflated on every call and convertView is not reused.
			convertView = mInflater.inflate(R.layout.subject_select_item , parent,false);
			TextView city=(TextView) convertView.findViewById(R.id.city);
			city.setText(StringUtils.chagneToString(data.get("name")));
			// Only the row at the select index gets the highlight colour, and all other rows get
			// the normal one.
			if(select==position){
				convertView.setBackgroundResource(R.color.subject_select_listView2);
			}else{
				convertView.setBackgroundResource(R.color.subject_select_listView1);
			}
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a type only records it, updates the label and repaints this list.
					// The activity stays open and the subject list is unchanged.
					typeName=StringUtils.chagneToString(data.get("name"));
					select=position;
					textView.setText("当前选择--"+typeName);
					addAdapt.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	/**
	 * 筛选子项适配器
	 */
	private class addsAdapter extends BaseAdapter{
		/**
		 * Same pattern as addAdapter, but with no highlight and no selection index.
		 */
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;		
		public addsAdapter(ArrayList<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater =getLayoutInflater();	
		}
		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);
			final String name = StringUtils.chagneToString(data.get("name"));			
			convertView = mInflater.inflate(R.layout.subject_select_item , parent,false);
			TextView city=(TextView) convertView.findViewById(R.id.city);
			city.setText(name);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {	
					// The result is built from the type chosen earlier, or from the incoming extra
					// if no type was tapped, plus this subject.
					subjectName=StringUtils.chagneToString(data.get("name"));
					textView.setText("当前选择--"+typeName+subjectName);
					Intent intent=new Intent();
					intent.putExtra("typeName", typeName);
					intent.putExtra("subjectName", subjectName);
					// Unlike cancel, this returns a fresh intent rather than the launching one.
					me.setResult(RESULT_OK,intent);
					me.finish();
				
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Back is routed through the closing slide, so the activity finishes with 3020 only after the
	 * animation ends.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	close();
        	return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
