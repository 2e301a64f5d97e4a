/*
 * Shows the schools the current user belongs to and lets the user pick one, leave one, or put a
 * home-screen shortcut to one. On start it reads the stored selection from PhoneDAO, and then a
 * form request fills the shared list. The adapter draws that list and puts a check mark on the row
 * whose schoolId matches the selection. Tapping a row stores the new selection and returns it to
 * the caller. A long press opens a menu: the leave option posts a request and replaces the list
 * with the server's reply, and the shortcut option loads a logo in the background before handing
 * it to ShortcutHelper.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.ConfirmDialog;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.BitmapCache;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.ShortcutHelper;
import com.zenvavan.px.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 学校选择界面
 */
public class SchoolSelectActivity extends BaseActivity {
	
	/**
	 * Created in initView and handed each new list through setData, so it must exist before
	 * initData's reply arrives.
	 */
	SchoolSelectAdatper adapter;
	/**
	 * Refers to the activity from inside the anonymous listeners and tasks, where plain this would
	 * mean the inner object.
	 */
	SchoolSelectActivity me = this;
	/**
	 * Rows are maps read by the keys schoolId, schoolName and isOfficial. Each server reply
	 * replaces the whole list rather than changing it in place, so the adapter must be given the
	 * new reference every time.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Compared as a string with each row's schoolId to decide which row shows the check icon.
	 */
	private String schoolId = "";					//选中节点
	/**
	 * Kept in step with schoolId in PhoneDAO and replaced together with it.
	 */
	private String schoolType = "";
	/**
	 * Kept as a field so the menu's click handler, which runs after the long-press method has
	 * returned, can dismiss the popup.
	 */
	private PopupWinDialog longClickPopMenu = null;		//长按菜单
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is removed before setContentView, and initView runs before initData so the
		// adapter exists when the list arrives.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.school_select);
		initView();
		initData();
	}
	
	/**
	 * The caller receives the chosen school in the "schoolId" extra of the result for
	 * RequestCode.SELECT_SCHOOL.
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SchoolSelectActivity.class);
		context.startActivityForResult(intent, RequestCode.SELECT_SCHOOL);
	}
	
	@SuppressLint("ParserError")
	private void initView() {
		// The stored value has the form uid, comma, schoolId, as written by the item click
		// handler, so the second part is the id; "42,7" gives "7".
		schoolId = PhoneDAO.getParamValue(me, "schoolId").split(",")[1];
		schoolType = PhoneDAO.getParamValue(me, "schoolType");
		final ListView mListView = (ListView) findViewById(R.id.listView);
		adapter = new SchoolSelectAdatper(me, list);
		mListView.setAdapter(adapter);
		
		// Both buttons share one listener that switches on the view id.
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		findViewById(R.id.ok).setOnClickListener(onClickListener);

		
        //点击item选择学校
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View v, int l, long arg3)
            {
            	
            	// Header rows count as list positions, so they are subtracted to index into list;
            	// with one header, position 1 maps to index 0.
            	int p = l - mListView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
            	
        		schoolId = StringUtils.chagneToString(data.get("schoolId"));
        		schoolType = StringUtils.chagneToString(data.get("isOfficial"));
        		
        		// The old params are deleted before inserting so that each key holds one value.
        		// The id is stored behind the uid and a comma to match the split in initView.
        		PhoneDAO.delParam(me, "schoolId");
        		PhoneDAO.delParam(me, "schoolType");
        		PhoneDAO.insertParam(me, "schoolId", PXUtils.getUid(me) + "," + schoolId);
        		PhoneDAO.insertParam(me, "schoolType", schoolType);
            	adapter.notifyDataSetChanged();
            	// Carries the new id under the same "schoolId" key that the cancel button uses.
            	Intent intent=new Intent();
            	intent.putExtra("schoolId", schoolId);
            	setResult(RESULT_OK, intent);
            	me.finish();
            }
        });
        
      //长按选择
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int point,
					long id) {
				
				// Same header offset as for a plain click.
				int p = point - mListView.getHeaderViewsCount();
				final HashMap<String, Object> data = list.get(p);
				
				// The first argument of each MenuItem is the id that the switch below uses to
				// choose a branch.
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "退出学校", 1));
				longClickMenus.add(new MenuItem<Object>(2, "创建快捷方式到桌面", 0));
				
				longClickPopMenu = new PopupWinDialog(me, "请选择");
	            longClickPopMenu.addMenuItems(longClickMenus);
	            
	            longClickPopMenu.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					
					@Override
					public void onClick(int position, View v) {
						@SuppressWarnings("unchecked")
						MenuItem<Object> item = (MenuItem<Object>) v.getTag();
						switch (item.getId()) {
						
						// Leaving needs a confirmation first; the request is only posted from the
						// dialog's OK handler.
						case 1:
							ConfirmDialog cd = new ConfirmDialog(me, "您确定要退出该学校吗？");
							cd.setOnOkClickListener(new ConfirmDialog.OnOkClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									new AsyncFormAction(me, R.id.cancel) {

										@Override
										public boolean start() {
											setUrl("http://www.school-portal.example/pxs/school/UserSchool/delUserSchool.htm");
											// The map captured at long-press time supplies the id,
											// so the request acts on the row that was pressed.
											addParam("schoolId", StringUtils.chagneToString(data.get("schoolId")));
					
											return super.start();
										}

										@SuppressWarnings("unchecked")
										@Override
										public void handle(HashMap<String, Object> result) {
											// The server's info text is shown whatever the
											// outcome. Only when success reads "true" does schList
											// replace the list; otherwise the old rows stay.
											MessageBox.toast(me, (String)result.get("info"));
											if (StringUtils
													.chagneToString(result.get("success"))
													.equals("true")) {
												list=(ArrayList<HashMap<String, Object>>) result.get("schList");
					
												adapter.setData(list);
												adapter.notifyDataSetChanged();
												return;
											}
										}
										
										
										public void doUI(HashMap<String, Object> result) {
											adapter.notifyDataSetChanged();
										}
									}.start();
								}
							
							});
							cd.showConfirm();
							break;
						case 2:
							// A shortcut is looked up by school name, and a new one is added only
							// if none with that name exists.
							boolean sc = ShortcutHelper.hasShortcut(me, (String) data.get("schoolName"));
							if(!sc) {
								addShortcut(data);
							}
							break;
						default:
							break;
						}

						// The popup closes after any item, including ids that match no case.
						longClickPopMenu.dismiss();
					}
	            });
	            longClickPopMenu.show(v);
				
				// Returning true consumes the long press, so the plain item click does not fire as
				// well.
				return true;
			}
		});
        
        
	}
	

	
	/**
	 * Asks the server for the user's schools by uid, and the reply's "data" entry becomes the new
	 * list. It runs from onCreate and again whenever a started activity returns RESULT_OK.
	 */
	public void initData() {
		
		new AsyncFormAction(me, R.id.cancel) {

			@Override
			public boolean start() {
				setUrl("http://www.school-portal.example/pxs/school/School/getUserSchoolList.htm");
				addParam("uid",PXUtils.getUid(me));

				return super.start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// If the reply has no "data" entry the list becomes null, and the adapter's
				// getCount then reports zero rows.
				list = (ArrayList<HashMap<String, Object>>) result.get("data");

				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}
			
			public void doUI(HashMap<String, Object> result) {
				adapter.notifyDataSetChanged();
			}
			
		}.start();
	}

	/**
	 * Holds its own reference to the rows, so setData must follow every swap of the activity's
	 * list.
	 */
	public class SchoolSelectAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mData;

		public SchoolSelectAdatper(Context context,
				List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			// A null list is treated as empty.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			HashMap<String, Object> data = mData.get(position);
			ViewCache cache = null;
			// A row view is reused only if it carries a tag; otherwise a new row is inflated and
			// its child views are looked up.
			if (convertView != null && convertView.getTag() != null) {
				cache = (ViewCache) convertView.getTag();
			} else {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.school_select_item,
						parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.quitSchool = (LinearLayout) convertView.findViewById(R.id.line_1);
			}
			// The icon is shown on the row whose schoolId string equals the selected id. INVISIBLE
			// keeps its space so titles stay aligned.
			if(schoolId.equals(StringUtils.chagneToString(data.get("schoolId")))){
				cache.icon.setVisibility(View.VISIBLE);
			}else{
				cache.icon.setVisibility(View.INVISIBLE);
			}
			// The quit area is visible only while the global login state is LOGIN_IN; any other
			// state hides it but keeps its space.
			if(ZenvavanContext.loginState != ZenvavanContext.LOGIN_IN){
				cache.quitSchool.setVisibility(View.INVISIBLE);
			}else{
				cache.quitSchool.setVisibility(View.VISIBLE);
			}
			cache.title.setText(StringUtils.chagneToString(data.get("schoolName")));

			return convertView;

		}

	}
	/**
	 * Holds a row's child views, found once when the row is inflated.
	 */
	public class ViewCache {

		// 选中标记
		private ImageView icon;
		// 标题
		private TextView title;
		private LinearLayout quitSchool;
	}
	
	/**
	 * Handles both the cancel and the ok button, choosing by view id.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			// 返回上一页
			case R.id.cancel:
				// Cancel still reports RESULT_OK with the current schoolId, so the caller gets the
				// selection that is already stored.
				Intent intent=new Intent();
				intent.putExtra("schoolId", schoolId);
            	setResult(RESULT_OK, intent);
            	me.finish();
				break;
			
			// 绑定学校
			case R.id.ok:
				// When the bind screen finishes with RESULT_OK, onActivityResult reloads the list.
				BindSchoolActivity.showActivity(me);
				
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code reloads on RESULT_OK, not only the bind screen's.
		if (resultCode == RESULT_OK) {
			initData();
		}
	}
	
	private void addShortcut(final HashMap<String, Object> data) {
		// Picks the largest size in this table that does not exceed the launcher icon size. For 72
		// px the loop keeps 36, 48 and 72, then stops at 96, so temp is 72. Below 36, temp stays
		// 0.
		int[] size = new int[] {36, 48, 72, 96, 144};
		int iconSize = (int) me.getResources().getDimension(android.R.dimen.app_icon_size);
		int temp = 0;
		for(int s : size) {
			if( s - iconSize > 0) {
				break;
			}
			temp = s;
		}
		
		String schoolId = StringUtils.chagneToString(data.get("schoolId"));
		// The logo address is the school's path from PXUtils followed by "logo", the chosen size
		// and ".png".
		String url = "http://www.school-portal.example" + PXUtils.getSchoolUrl(Long.valueOf(schoolId)) + "logo" + temp + ".png";
		
		// Loading runs off the UI thread, and the shortcut is added in onPostExecute on the UI
		// thread.
		new AsyncTask<String, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(String... param) {
				return loadImageFile(param[0]);
			}

			// If the string names an existing local file, its path is returned. Otherwise the text
			// from the last slash on, plus "img", names a file in the image cache directory, so
			// "/logo72.png" becomes "/logo72.pngimg". A failed download is ignored and that path
			// is still returned.
			protected String getImage(String url) throws IOException {
				if (StringUtils.isBlank(url)) {
					return null;
				}
				File imgFile = new File(url);

				if (imgFile.exists()) {
					return imgFile.getAbsolutePath();
				} else {
					String fileName = url.substring(url.lastIndexOf("/")) + "img";

					File file = new File(ZenvavanContext.getImgCacheDir(), fileName);

					try {
		                URL picUrl = new URL(PXUtils.getUrl(url));
		                URLConnection conn = picUrl.openConnection();
		                conn.connect();
		                InputStream is = conn.getInputStream();
						ZenvavanContext.saveFileTo(is, file);
					} catch (Exception e) {
					}
					return file.getAbsolutePath();
				}
			}

			// Any exception from getImage or BitmapCache is logged, and the result is then null.
			protected Bitmap loadImageFile(String url) {
				Bitmap bitmap = null;
				try {
					String fn = getImage(url);
					bitmap =  BitmapCache.getInstance().getBitmap(fn);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
				}

				return bitmap;
			}
			
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				
				// A cancelled task passes null, but the shortcut is still added with the school's
				// name, id and isOfficial. A null bitmap also reaches ShortcutHelper when loading
				// fails.
				Bitmap bitmap1 = isCancelled() ? null : bitmap;
				ShortcutHelper.addShortcut(me, bitmap1,
					StringUtils.chagneToString(data.get("schoolName")),
					StringUtils.chagneToString(data.get("schoolId")),
					StringUtils.chagneToString(data.get("isOfficial")));
			}
		}.execute(new String[] {url});
	}
	
	/**
	 * Builds five sample groups named aaaaa to eeeee, each with a "data" list of five maps
	 * carrying the same name. It appends them to the list passed in and returns that same list.
	 */
	public ArrayList<HashMap<String, Object>> initDatas(
			ArrayList<HashMap<String, Object>> list) {
		
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", "aaaaa");
		ArrayList<HashMap<String, Object>> list10 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map11 = new HashMap<String, Object>();
		map11.put("name", "aaaaa");
		HashMap<String, Object> map12 = new HashMap<String, Object>();
		map12.put("name", "aaaaa");
		HashMap<String, Object> map13 = new HashMap<String, Object>();
		map13.put("name", "aaaaa");
		HashMap<String, Object> map14 = new HashMap<String, Object>();
		map14.put("name", "aaaaa");
		HashMap<String, Object> map15 = new HashMap<String, Object>();
		map15.put("name", "aaaaa");
		list10.add(map11);
		list10.add(map12);
		list10.add(map13);
		list10.add(map14);
		list10.add(map15);
		map1.put("data", list10);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("name", "bbbbb");
		ArrayList<HashMap<String, Object>> list20 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map21 = new HashMap<String, Object>();
		map21.put("name", "bbbbb");
		HashMap<String, Object> map22 = new HashMap<String, Object>();
		map22.put("name", "bbbbb");
		HashMap<String, Object> map23 = new HashMap<String, Object>();
		map23.put("name", "bbbbb");
		HashMap<String, Object> map24 = new HashMap<String, Object>();
		map24.put("name", "bbbbb");
		HashMap<String, Object> map25 = new HashMap<String, Object>();
		map25.put("name", "bbbbb");
		list20.add(map21);
		list20.add(map22);
		list20.add(map23);
		list20.add(map24);
		list20.add(map25);
		map2.put("data", list20);
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("name", "ccccc");
		ArrayList<HashMap<String, Object>> list30 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map31 = new HashMap<String, Object>();
		map31.put("name", "ccccc");
		HashMap<String, Object> map32 = new HashMap<String, Object>();
		map32.put("name", "ccccc");
		HashMap<String, Object> map33 = new HashMap<String, Object>();
		map33.put("name", "ccccc");
		HashMap<String, Object> map34 = new HashMap<String, Object>();
		map34.put("name", "ccccc");
		HashMap<String, Object> map35 = new HashMap<String, Object>();
		map35.put("name", "ccccc");
		list30.add(map31);
		list30.add(map32);
		list30.add(map33);
		list30.add(map34);
		list30.add(map35);
		map3.put("data", list30);
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("name", "ddddd");
		ArrayList<HashMap<String, Object>> list40 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map41 = new HashMap<String, Object>();
		map41.put("name", "ddddd");
		HashMap<String, Object> map42 = new HashMap<String, Object>();
		map42.put("name", "ddddd");
		HashMap<String, Object> map43 = new HashMap<String, Object>();
		map43.put("name", "ddddd");
		HashMap<String, Object> map44 = new HashMap<String, Object>();
		map44.put("name", "ddddd");
		HashMap<String, Object> map45 = new HashMap<String, Object>();
		map45.put("name", "ddddd");
		list40.add(map41);
		list40.add(map42);
		list40.add(map43);
		list40.add(map44);
		list40.add(map45);
		map4.put("data", list40);
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("name", "eeeee");
		ArrayList<HashMap<String, Object>> list50 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map51 = new HashMap<String, Object>();
		map51.put("name", "eeeee");
		HashMap<String, Object> map52 = new HashMap<String, Object>();
		map52.put("name", "eeeee");
		HashMap<String, Object> map53 = new HashMap<String, Object>();
		map53.put("name", "eeeee");
		HashMap<String, Object> map54 = new HashMap<String, Object>();
		map54.put("name", "eeeee");
		HashMap<String, Object> map55 = new HashMap<String, Object>();
		map55.put("name", "eeeee");
		list50.add(map51);
		list50.add(map52);
		list50.add(map53);
		list50.add(map54);
		list50.add(map55);
		map5.put("data", list50);
		list.add(map1);
		list.add(map2);
		list.add(map3);
		list.add(map4);
		list.add(map5);

		return list;
	}


	
}
