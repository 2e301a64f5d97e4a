/*
 * Shows a pull-to-refresh list of the fans of the user whose id arrives in the "userId" extra, and
 * lets the viewer follow a fan or open a chat with them. A slide gesture picks a direction, and
 * onRefresh or onMore turns the newest or oldest row's createtime into a paging cursor for
 * reflash. reflash posts the request and merges the returned rows into the shared list. It then
 * calls onRefreshComplete, which hands that list to the adapter and scrolls to oldPostion. The
 * follow and message buttons in each row are shown only when the listed user is the logged-in
 * user.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncAction;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FansActivity extends BaseActivity {
	
	private PullToRefreshListView listView;
	private TextView title;
	FansActivity me=this;
	/**
	 * Built over the same list in init; onRefreshComplete gives it the current list again because
	 * each merge replaces me.list.
	 */
	fansAdatper fanAdapt = null;
	/**
	 * Each row is a map read by key: "id", "name", "type" (an Integer) and "createtime" (a Long
	 * used as the paging cursor).
	 */
	ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
	private String userId="";
	/**
	 * Row index that onRefreshComplete scrolls to, so the view stays near where the user was after
	 * rows are added.
	 */
	public int oldPostion=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fans);
		// Held for every request and compared with the logged-in uid in getView to decide whether
		// the row actions are visible.
		userId=this.getIntent().getStringExtra("userId");
		init();
	}
	
	public static void showActivity(Activity context, String userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.setClass(context, FansActivity.class);
		// Started for a result so the caller is told, through RESULT_OK from the cancel button,
		// when this screen closes.
		context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
	}
	
	
	
	public void init(){
		findViewById(R.id.cancel).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				me.setResult(RESULT_OK, intent);
				me.finish();
			}});
		title=(TextView)findViewById(R.id.title);
		listView=(PullToRefreshListView)findViewById(R.id.listView);
		fanAdapt= new fansAdatper(me.list);
		listView.setAdapter(fanAdapt);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			public void onSlide(int direction) {
				// Direction 2 asks for newer rows above the top; any other value asks for older
				// rows below the last one.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long id) {
				// The pull-to-refresh list places header rows before the data, so the adapter
				// index is the clicked position minus the header count.
				int p=position - listView.getHeaderViewsCount();
				HomeOtherActivity.show(me, StringUtils.chagneToString(list.get(p).get("id")),arg1.getId());
			}});
		
		// Called after the slide and click listeners are attached, so any slide callback it
		// triggers reaches onSlide.
		listView.onSlideUp();
	}
	
	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
			return;
		}
		// The oldest row's createtime, formatted with PXUtils.df, is the cursor for older data; on
		// an empty list no cursor is sent and the server decides the page.
		Date time = new Date((Long) list.get(list.size() - 1).get("createtime"));
		reflash(slide, PXUtils.df.format(time));
	}
	
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
			return;
		}
		// The newest row, index 0, gives the cursor for a pull-down refresh.
		Date time = new Date((Long) list.get(0).get("createtime"));
		reflash(slide, PXUtils.df.format(time));
	}
	/**
	 * Requests up to 10 rows around the cursor time in the given direction; handle runs first and
	 * merges rows, then doUI updates the title and the list.
	 */
	private void reflash(final int slide,final String time) {
		new AsyncAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.px-portal.example/pxs/base/base/findFansList.htm");
				addParam("results", "10");
				addParam("time", time);
				addParam("direction", slide+ "");
				addParam("userId",userId);
				// If the request cannot be started, the current scroll position is kept and the
				// pull indicator is closed so the list does not stay in its loading state.
				if (!super.start()) {
				    oldPostion=listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				if(slide==2){
					// New rows go in above, so the visible row moves down by the current list
					// size; this runs before the merge.
					oldPostion=listView.getFirstVisiblePosition()+list.size();
				}else{
					int oldSize=me.list.size();
					int newSize=list.size();
					// The merged list is capped at 30 rows, so the target is kept inside that
					// bound, e.g. sizes 20 and 20 give 40 > 30 and a target of 30 - 20 = 10.
					if(oldSize+newSize<=30){
						oldPostion=oldSize;
					}else{
						oldPostion=30-newSize;
					}
				}
				// Merges the rows by "id" into at most 30 entries, in the direction given by
				// slide, and replaces me.list with the result.
				me.list=ListHelper.fillData(me.list, datas, "id", 30, slide);
			}
			
			@Override
			@SuppressWarnings("unchecked")
			public void doUI(HashMap<String, Object> result) {
				HashMap<String, Object> data=(HashMap<String, Object>)result.get("data");
				// The heading shows the total fan count sent by the server, not the number of
				// loaded rows.
				title.setText("粉丝("+StringUtils.chagneToString(data.get("fansCount"))+")");
				me.onRefreshComplete(slide);
			}
			
			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion=listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
			
			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion=listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}
	
	/**
	 * Builds one row per map in mData; getItem and getItemId return placeholders, so clicks are
	 * resolved through the activity's list.
	 */
	private class fansAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;
		
		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}
		
		public fansAdatper(List<HashMap<String, Object>> data) {
			mData = data;
			mInflater = getLayoutInflater();
		}
		
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);
			// A new row view is inflated on every call and convertView is not reused, so listeners
			// set below never carry over from another row.
			View view = mInflater.inflate(R.layout.fans_item, parent,false);
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.user_head);
			// The default head image shows until loadIcon fills in the user's avatar, which is
			// fetched from the row's numeric id.
			ZenvavanContext.loadIcon(me, listView, iv, PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data.get("id")))),position);
			((TextView) view.findViewById(R.id.title)).setText(StringUtils.chagneToString(data.get("name")));
			final LinearLayout remark = (LinearLayout) view.findViewById(R.id.remark);
			final LinearLayout remark1 =(LinearLayout) view.findViewById(R.id.remark1);
			// The follow and message controls are hidden when the list belongs to someone other
			// than the logged-in user.
			if(!(userId.equals(PXUtils.getUid(me)))){
				view.findViewById(R.id.layout).setVisibility(View.INVISIBLE);
			}
			// Type 1 shows the follow button and hides remark1; for other types the layout's own
			// visibility is kept.
			if(((Integer)data.get("type"))==1){
				remark.setVisibility(View.VISIBLE);
				view.findViewById(R.id.remark1).setVisibility(View.GONE);
			}
			remark.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Sends addAttention for this fan, and on success shows the server's "info"
					// text and swaps the follow button for remark1.
					new AsyncFormAction(me,R.id.title){
						@Override
						public boolean start(){
		    			   setUrl("http://www.px-portal.example/pxs/base/base/addAttention.htm");
		    			   addParam("attenId",StringUtils.chagneToString(data.get("id")));
		    			   return super.start();
		    		   }
					    @Override
						public void handle(HashMap<String, Object> result){
					    	MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
					    	remark.setVisibility(View.GONE);
					    	remark1.setVisibility(View.VISIBLE);
					    }
					}.start();
		       }
			});
			view.findViewById(R.id.mail).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ChatActivity.showByUid(me,R.id.listView, StringUtils.chagneToString(data.get("id")));
				}
			});
			return view;
		}
		
	}
	
	/**
	 * Shared end point for success, failure, error and a failed start, so the pull indicator is
	 * always closed and the list jumps to oldPostion.
	 */
	private void onRefreshComplete(int state)  {
		fanAdapt.setData(list);
		fanAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}
	
}
