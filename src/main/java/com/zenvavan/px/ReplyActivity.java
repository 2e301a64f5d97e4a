/*
 * Shows a pull-to-refresh list of reply notices that it loads from a server page by page, and lets
 * the user open or delete each one. init wires the list and its adapter over the shared datas
 * field: a tap opens the row's url, and a slide calls onRefresh or onMore. initLongClick builds
 * the delete popup. Every load goes through reflash, which sends a direction, a createtime anchor
 * and a page size of 30. It merges the reply into datas with ListHelper.fillData, and
 * onRefreshComplete then rebinds the adapter and scrolls to oldPostion.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.zenvavan.px.entity.AudioPlayer;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.ReplyAdapter;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ReplyActivity extends BaseActivity {

	ReplyActivity me = this;
	
	private PullToRefreshListView mListView = null;
	
	ReplyAdapter adapter = null;
	
	ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String,Object>>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reply);
        init();
        initLongClick();
        
        // Copies replyTime from the notify record stored under "2" into the record under "1" and
        // saves it, but only when record "1" exists.
        HashMap<String, Long> oldNotifyEntity = SysNotifyDao.getNotify(me, "1");
        HashMap<String, Long> newNotifyEntity = SysNotifyDao.getNotify(me, "2");
        if(oldNotifyEntity != null){
        	oldNotifyEntity.put("replyTime", newNotifyEntity.get("replyTime"));
        	SysNotifyDao.insertNotify(me, oldNotifyEntity, "1");
        }
    }
	@Override
	protected void onStop() {
	    super.onStop();
	    if (player != null) player.stop();
	}
	
	public static void showActivity(Activity context){
    	Intent intent = new Intent();
    	intent.setClass(context, ReplyActivity.class);
    	context.startActivity(intent);
    }
	
	public void init(){
		
    	findViewById(R.id.cancel).setOnClickListener(onClickListener);
    	
    	mListView = (PullToRefreshListView) findViewById(R.id.listView);
    	
		adapter = new ReplyAdapter(me, mListView , datas);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count header views, so the header count is taken off to index
				// into datas.
				int p = position - mListView.getHeaderViewsCount();
				String url = String.valueOf(datas.get(p).get("url"));
                PXUtils.paserUrl(me, url, R.id.listView);
			}
		});
		
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Direction 2 goes to onRefresh, which anchors on the first row's createtime; any
				// other value goes to onMore, which anchors on the last row's.
				if(direction == 2) me.onRefresh(direction);
				else me.onMore(direction);
				
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int p = arg2 - mListView.getHeaderViewsCount();
				HashMap<String, Object> data = datas.get(p);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				// The menu has one entry, id 1, which the switch in initLongClick matches to send
				// the delete request.
				longClickMenus.add(new MenuItem<Object>(1, "删除", R.drawable.mainmenu_del));
				longClickPopMenu.setData(longClickMenus);
				// The index and row map are stored on the popup so that the selection listener can
				// read the row back through getMap.
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
                longClickPopMenu.showAtLocation(arg1);
				return true;
			}
		});
		
		mListView.onSlideUp();
    }
	
	
    /**
     * 点击事件处理,设置到需要对应的控件上
     */
	View.OnClickListener onClickListener = new View.OnClickListener() {
    	 
    	@Override
    	public void onClick(View v) {
    		switch (v.getId()) {
    			case R.id.cancel :
    				// Goes back to MainActivity with argument 3 and closes this screen.
    				MainActivity.show(me, 3);
    				me.finish();
    	    		break;
    		}
    	}
    };
    
    private PopMenuView<Object> longClickPopMenu = null;
    
    private void initLongClick(){
    	longClickPopMenu = new PopMenuView<Object>(me);
    	longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {
			@Override
			public void onItemSelected(View v, int p, MenuItem<Object> result) {
				final HashMap<String, Object> item = longClickPopMenu.getMap();
				switch (result.getId()) {
					case 1:
						new AsyncFormAction(me){
							@Override
							public boolean start() {
								setUrl("http://www.px-learning.example/pxs/base/UserInformController/deleteReplyWarn.htm");
								// The row's id is sent as bmesId.
								addParam("bmesId", StringUtils.chagneToString(item.get("id")));
								return super.start();
							}
							@Override
							public void handle(HashMap<String, Object> result) {
								MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
								if(StringUtils.chagneToString(result.get("success")).equals("true")){
									// On success the whole list is dropped and loaded again;
									// because datas is now empty, onMore anchors on the current
									// time.
									datas.clear();
									adapter.notifyDataSetChanged();
									me.onMore(1);
								}
							}
						}.start();
						break;
				}
			}
		});
    }
    
    /**
     * List position restored after each load; the reflash callbacks set it and onRefreshComplete
     * applies it.
     */
    private int oldPostion = 0;
    
    public void onMore(int slide){
    	// With no rows yet, the current time formatted by PXUtils.df is the anchor.
    	if(datas.isEmpty()){
    		Date time = new Date();
    		reflash(slide, PXUtils.df.format(time));
    	}else{
    		reflash(slide, (String) datas.get(datas.size() - 1).get("createtime"));
    	}
    }
    
    public void onRefresh(int slide){
    	if(datas.isEmpty()){
    		Date time = new Date();
    		reflash(slide, PXUtils.df.format(time));
    	}else{
    		reflash(slide, (String) datas.get(0).get("createtime"));
    	}
    }
    
    /**
     * Sends one page request for the given slide direction and anchor time, and ends every outcome
     * in onRefreshComplete so the list leaves its refreshing state.
     */
    private void reflash(final int slide, final String time){
    	new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.px-learning.example/pxs/base/UserInformController/getReplyWarn.htm");
				addParam("direction", new StringBuilder().append(slide).toString());
				addParam("time", time);
				addParam("results", "30");
				// When the base start returns false, no reply will arrive, so the refresh is
				// closed here with the scroll position unchanged; true is returned either way.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}
			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// This local list shadows the field; me.datas is the field.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				if(slide == 2){
					// Adds the count received to the first visible position, for example 4 plus 10
					// rows gives 14.
					oldPostion = mListView.getFirstVisiblePosition() + datas.size();
				}else{
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// Example: 25 old rows plus 10 new makes 35, over 30, so the position is 30 -
					// 10 = 20; 12 old plus 10 new gives 12.
					if(oldSize + newSize <= 30){
						oldPostion = oldSize;
					}else{
						oldPostion = 30 - newSize;
					}
				}
				// The field is replaced by fillData's result, merged by "id" with a limit of 30
				// and the slide direction.
				me.datas = ListHelper.fillData(me.datas, datas, "id", 30, slide);
				me.onRefreshComplete(slide);
			}
			@Override
			protected void failure(HashMap<String, Object> data) {
				// Unlike error, failure runs the base handling first; both keep the current scroll
				// position.
				super.failure(data);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
			@Override
			protected void error(HashMap<String, Object> data) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
    }
    
    private void onRefreshComplete(int state) {
    	// The adapter gets the current list again because reflash reassigns the datas field.
    	adapter.setData(datas);
    	adapter.notifyDataSetChanged();
    	
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
    	
	}
    
    private AudioPlayer player;
}
