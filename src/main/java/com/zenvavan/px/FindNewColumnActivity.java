/*
 * Shows one channel page: a banner of adverts above a list whose rows each hold two image tiles.
 * onCreate builds the views in init, then initData posts the stored item id to the server through
 * a NoLoginFormAction. That action's handle step turns the JSON reply into the advert list and
 * two-per-row tile data, kept in the action's own fields. Its doUI step reads those fields to set
 * the caption, show or hide the banner, refill the adapter and hide the progress bar. Taps on
 * tiles and on the banner are passed to PXUtils.paserUrl.
 */
package com.zenvavan.px;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.FindNewAdapter;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.widget.AdvPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class FindNewColumnActivity extends BaseActivity
{
	private AdvPanel advPanel;
	private String itemId;

	FindNewAdapter mAdapter = null;
	/**
	 * One entry per list row; each row is a two-element list of maps with "img" and "uri" keys,
	 * and the second element is null when a row has only one tile.
	 */
	ArrayList<ArrayList<HashMap<String, Object>>> mList = new ArrayList<ArrayList<HashMap<String, Object>>>();
	
	SharedPreferences sharedPrefs;
	

	/**
	 * Lets the anonymous listeners and the request action below refer to the activity.
	 */
	FindNewColumnActivity me = this;
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.cancel:
				me.finish();
				break;

				default:
					break;
			}
		}
	};
	
	/**
	 * The banner's start and stop follow the activity's; advPanel is set in init during onCreate,
	 * which runs before either callback.
	 */
	@Override
	protected void onStart() {
		advPanel.onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		advPanel.onStop();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_new_column);
		
		title = (TextView)findViewById(R.id.caption);
		title.setText(getIntent().getStringExtra("title"));
		init();
		initData();
	}
	
	
	/**
	 * The id is stored as the "url" extra, which init reads back as the item id sent with the
	 * request.
	 */
	public static void showActivity(Context context, String id) {
		
		Intent intent = new Intent();
		intent.putExtra("url", id + "");
		intent.setClass(context, FindNewColumnActivity.class);
		context.startActivity(intent);
	}
	
	private TextView title;
	public void init()
	{
		
		View head = getLayoutInflater().inflate(R.layout.find_new_head, null);
		itemId = getIntent().getStringExtra("url");
		advPanel = (AdvPanel) head.findViewById(R.id.adv_panel);
		advPanel.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				// Expects obj[0] to be a String target and obj[1] an Integer; other types make
				// these casts throw.
				PXUtils.paserUrl(me,(String)obj[0], (Integer)obj[1]);
			}
		});
		
		// Banner keeps a 430:215 shape across the display width less 20dp; on a 1080px screen
		// where 20dp is 60px, w = 1020 and h = 510.
		int w = PhoneUtils.getDisplyer(me)[0] - PhoneUtils.DpToPix(me, 20);
        int h = w * 215 / 430;
		ViewGroup.LayoutParams lp = advPanel.getLayoutParams();
		lp.height = h;
		// Hidden until doUI learns whether the reply carries any adverts.
		advPanel.setVisibility(View.GONE);
		
		mListView = (ListView)findViewById(R.id.listView);
		// The header is added before setAdapter, since older ListView versions reject headers
		// added after an adapter is set.
		mListView.addHeaderView(head);
		mAdapter = new FindNewAdapter(me.getApplicationContext(), mList);
		mAdapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View v, int position, int index, Object... obj) {
				String uri = (String)obj[0];
				PXUtils.paserUrl(me, uri, R.id.listview);
			}
		});
		mAdapter.setOnLoadImgListener(new OnLoadImgListener() {
			
			@Override
			public void onLoadImg(ImageView view, String uri, int position,
					Object... obj) {
				ZenvavanContext.loadSDCardIcon(me, view, uri);
			}
		});
        mListView.setAdapter(mAdapter);
		
		
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		
		
	}
	private ListView mListView;
	
	public void footerButton(int type){
	}
	
	public void initData()
	{
		final ProgressBar pb = (ProgressBar) findViewById(R.id.loading);

		new NoLoginFormAction(me) {
			ArrayList<HashMap<String, Object>> advs;
			ArrayList<ArrayList<HashMap<String, Object>>> items = new ArrayList<ArrayList<HashMap<String, Object>>>();
			
			@SuppressWarnings("unchecked")
			@Override
			public boolean start() {
				
				setUrl("http://www.px-platform.example/pxs/base/home/items.htm");
				addParam("itemId", itemId + "");
				boolean result = super.start();
				// When start reports failure the progress bar is hidden at once rather than left
				// showing.
				if(!result){
					pb.setVisibility(View.GONE);
				}
				return result;
			}

			// Fills advs and items from the reply; when "success" is not true or "data" is
			// missing, both keep their initial values, so doUI shows no banner and an empty list.
			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData;
				try {
					resultData = (HashMap<String, Object>) JsonHelper.getObject(result,HashMap.class);
				} catch (Exception e) {
					return;
				}
				if (Boolean.TRUE.equals(resultData.get("success"))) {

					HashMap<String, Object> data = (HashMap<String, Object>)resultData.get("data");
					if(data!=null)
					{
						advs=(ArrayList<HashMap<String, Object>>)data.get("advList");
						ArrayList<HashMap<String, Object>> sortList = (ArrayList<HashMap<String, Object>>)data.get("sortList");
						
						// group the entries into rows of two
						for(int i = 0;i<sortList.size();i+=2){
							// Pairs consecutive entries into rows: five entries give rows [0,1],
							// [2,3] and [4,null], so an odd-length list ends with a null second
							// slot.
							HashMap<String, Object> map = new HashMap<String, Object>();
							HashMap<String, Object> map1 = new HashMap<String, Object>();
							map.put("img", sortList.get(i).get("img"));
							map.put("uri", sortList.get(i).get("uri"));
							if(i+1<sortList.size()){
								map1.put("img", sortList.get(i+1).get("img"));
								map1.put("uri", sortList.get(i+1).get("uri"));
							}else
								map1 = null;
							ArrayList<HashMap<String, Object>> maps = new ArrayList<HashMap<String,Object>>();
							maps.add(map);
							maps.add(map1);
							items.add(maps);
						}
								 
					}else
						return;
				}
				
			}
			
			// Re-parses the reply only to read "channelTitle" for the caption; the banner and list
			// then use advs and items as handle left them.
			@Override
			public void doUI(String result) {
            HashMap<String, Object> resultData;
	
            try {
                resultData = (HashMap<String, Object>) JsonHelper.getObject(result,HashMap.class);
            } catch (Exception e) {
                return;
            }
            if (Boolean.TRUE.equals(resultData.get("success"))) {
                HashMap<String, Object> data = (HashMap<String, Object>)resultData.get("data");
                if(data != null && data.get("channelTitle") != null){
                	title.setText((data.get("channelTitle")).toString());
                }
            }
			if(advs==null || advs.size()==0)
				advPanel.setVisibility(View.GONE);
			else{
				advPanel.setAdvImgs(advs);
				advPanel.setVisibility(View.VISIBLE);
			}
			
				// Replaces the whole list rather than appending, so each load shows only the
				// latest reply's rows.
				mList = items;
				mAdapter.setData(mList);
				mAdapter.notifyDataSetChanged();
			
			pb.setVisibility(View.GONE);
			}
		}.start();
		
	}
	
}
