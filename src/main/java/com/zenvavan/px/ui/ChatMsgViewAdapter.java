/*
 * Binds a list of ChatEntity records to chat rows: a row whose sender id differs from the
 * logged-in user's id uses the left layout, and the user's own rows use the right layout. getView
 * fills the sender's avatar, an optional "history" time label and upload-state markers, then
 * rebuilds the body panel from the entity's numeric type, parsing its JSON content for image,
 * audio, video and location messages. Taps and long-taps are not handled here but passed to
 * listeners that callers install through setters. Long-taps open a PopupWinDialog menu whose copy,
 * delete and resend choices go back out through those listeners. The adapter reads coll by
 * position at bind time and again at menu time, and caches the user id after its first non-null
 * lookup.
 */
package com.zenvavan.px.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.entity.ChatEntity;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.OnDownLoadListener;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.OnPlayerListener;
import com.zenvavan.px.util.OnShowImgesListener;
import com.zenvavan.px.util.OnShowMapListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	/**
	 * Held by reference; setData only swaps this reference, and nothing in this class triggers a
	 * redraw.
	 */
	private List<ChatEntity> coll;
	private LayoutInflater mInflater;
	/**
	 * Zero means "not loaded yet", so getUid keeps querying UserDao until it gets a non-null id.
	 */
	private long uid=0;
	private OnLoadImgListener onLoadImgListener;
	private OnDownLoadListener onDownLoadListener;
	private Context me;
	private OnShowMapListener onShowMapListener;
	private OnPlayerListener onPlayerListener;
	private OnItemSubjectClickListener onItemSubjectClickListener;
	
	public ChatMsgViewAdapter(Context context, List<ChatEntity> coll) {
		this.me = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setData(List<ChatEntity> mData){
		this.coll=mData;
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Example: with the logged-in uid 42, an entity with userid 42 yields IMVT_TO_MSG (right
	 * bubble), and any other userid yields IMVT_COM_MSG (left bubble).
	 */
	public int getItemViewType(int position) {
		ChatEntity entity = coll.get(position);
		Log.i("chat...", position+"type_curentid"+getUid());
		Log.i("chat...", position+"type_chatUid"+entity.getUserid());
		return getUid()!=entity.getUserid()? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;

	}

	/**
	 * Must equal the number of IMsgViewType constants so that ListView hands getView only recycled
	 * views built from the same layout.
	 */
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * A null id from UserDao leaves uid at 0, so the lookup repeats on the next call; a
	 * non-numeric id makes Long.valueOf throw NumberFormatException.
	 */
	private long getUid(){
		if(uid==0){
			String id=UserDao.getuid(me);
			uid=id==null?0:Long.valueOf(id);
		}
		return uid;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatEntity entity = coll.get(position);
		int type = getItemViewType(position);
		
		ViewHolder viewHolder;
		// Inflation happens only for a fresh row; the default branch is unreachable because
		// getItemViewType returns only 0 or 1.
		if (convertView == null) {
			switch (type) {
			case IMsgViewType.IMVT_COM_MSG:
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
				break;
			case IMsgViewType.IMVT_TO_MSG:
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
				break;
			default:
				break;
			}
			viewHolder = new ViewHolder();
			viewHolder.header = (ImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.panel = (ViewGroup) convertView.findViewById(R.id.panel);
			viewHolder.uploadIng=convertView.findViewById(R.id.uploading);
			viewHolder.uploadError=convertView.findViewById(R.id.uploadError);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Some layouts may lack these markers, hence the null checks; state 1 shows the uploading
		// marker, state 2 shows the error marker, and any other state hides both, which also
		// resets a recycled row.
		if(viewHolder.uploadIng!=null){
			if(entity.getSate()==1){
				viewHolder.uploadIng.setVisibility(View.VISIBLE);
			}else{
				viewHolder.uploadIng.setVisibility(View.GONE);
			}
		}
		if(viewHolder.uploadError!=null){
			if(entity.getSate()==2){
				viewHolder.uploadError.setVisibility(View.VISIBLE);
			}else{
				viewHolder.uploadError.setVisibility(View.GONE);
			}
		}
		
		// The avatar reloads unless its tag already equals position followed by the URL, e.g. "3"
		// plus the URL for row 3; nothing in this class sets that tag, so skipping depends on the
		// listener.
		String url=PXUtils.getHeaderUrl(entity.getUserid());
		String iconUrl=(String)viewHolder.header.getTag();
		if(!(position+""+url).equals(iconUrl)&&onLoadImgListener!=null){
			onLoadImgListener.onLoadImg(viewHolder.header,url,position,R.drawable.user_head);
		}
		final int p=position;
		// An avatar tap reports kind 0 with the row position.
		viewHolder.header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onItemSubjectClickListener!=null){
					onItemSubjectClickListener.onClick(v, p, 0);
				}
			}
		});
		// Reset on every bind because the row may be recycled. For a row after the first, a label
		// is shown only if the gap from the previous message already yields one, and the text is
		// then recomputed from the previous message's time to now.
		viewHolder.tvSendTime.setVisibility(View.INVISIBLE);
		if (position>0) {
			ChatEntity oldData=coll.get(position-1);
			long oldTime=oldData.getCreatetime();
			long time=entity.getCreatetime();
		    String result=comperTime(new Date(oldTime), new Date(time));
		    if(result.length()>0){
		    	result=comperTime(new Date(oldTime), new Date());
		    	if(result.length()>0){
		    		viewHolder.tvSendTime.setVisibility(View.VISIBLE);
		    		viewHolder.tvSendTime.setText(result);
		    	}
		    }
		}
		
		HashMap<String, Object> map;
		// A non-numeric type throws NumberFormatException; types outside 0, 1, 2, 3 and 5 reach
		// default, and the panel is not touched.
		switch (Integer.valueOf(entity.getType())) {
		case 0:
			addTextView(viewHolder,entity.getContent(),entity.getId(),position);
			break;
		case 1:
			map = JsonHelper.getObject(entity.getContent(), HashMap.class);
			addImg(viewHolder,map,entity.getImg(),entity.getId(),position);
			break;
		case 2:
			// Audio content nests an "audio" object whose "second" value becomes the caption's
			// duration.
			HashMap<String,Object> audioMap = (HashMap<String,Object>) JsonHelper.getObject(entity.getContent(), HashMap.class).get("audio");
			addAudio(viewHolder,entity.getFile(),(Integer)audioMap.get("second"),entity.getId(),position);
			break;
		case 3:
			HashMap<String,Object> videoMap = (HashMap<String,Object>) JsonHelper.getObject(entity.getContent(), HashMap.class).get("video");
			addVideo(viewHolder,entity.getImg(),entity.getFile(),videoMap,entity.getId(),position);
			break;
		case 5:
			map = JsonHelper.getObject(entity.getContent(), HashMap.class);
			HashMap<String, Object> address = (HashMap<String, Object>) map.get("address");
			addLocal(viewHolder,entity.getFile(),address,entity.getId(),position);
			break;

		default:
			break;
		}
		
		return convertView;
	}

	/**
	 * The difference is taken in whole seconds and split into days, leftover hours and leftover
	 * minutes, and the coarsest matching unit wins. Example: 90061 s gives day1 = 1, so the result
	 * is "以上为1天前历史消息". A gap of exactly 10 minutes, or a negative gap, gives "".
	 */
	public String comperTime(Date begin,Date end){
		String result="";
		long between = (end.getTime() - begin.getTime()) / 1000;
		long day1 = between / (24 * 3600);
		long hour1 = between % (24 * 3600) / 3600;
		long minute1 = between % 3600 / 60;
		if (day1 >= 365)
			result = PXUtils.yearDF.format(begin);
		else if (day1 >= 7)
			result = PXUtils.dateDF.format(begin);
		else if (day1 >= 1)
			result = day1 + "天前";
		else if (hour1 >= 1)
			result = hour1 + "小时前";
		else if (minute1 > 10)
			result = minute1 + "分钟前";
		if(StringUtils.isNotBlank(result)){
			result="以上为"+result+"历史消息";
		}
		return result;
	}
	
	/**
	 * The long-tap menu goes on the panel, not the TextView. Item ids 0 (copy), 1 (delete) and 2
	 * (resend) are read back from the clicked view's tag.
	 */
	private void addTextView(ViewHolder view,String text,final long id,final int p){
		view.panel.removeAllViews();
		final TextView tv=(TextView) mInflater.inflate(R.layout.chat_text, null);
		tv.setText(PXUtils.getFaceText(me, text));
		view.panel.addView(tv);
		view.panel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				final PopupWinDialog appleDialog = new PopupWinDialog(me, "请选择");
				ArrayList<MenuItem<Object>> items = new ArrayList<MenuItem<Object>>();
				// Looked up when the menu opens, so the entity is whatever coll holds at p at that
				// moment.
				final ChatEntity entity=coll.get(p);
				int state=1;
				// Resend is offered only for a failed upload, and it is placed first; the copy
				// item's third argument then drops from 1 to 0.
				if(entity.getSate()==2){
					items.add(new MenuItem<Object>(2, "重新发送", state));
					state=0;
				}
				items.add(new MenuItem<Object>(0, "复制消息",state));
				items.add(new MenuItem<Object>(1,"删除消息",0));
				appleDialog.addMenuItems(items);
				appleDialog.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("ServiceCast")
					@Override
					public void onClick(final int position, View v) {
						@SuppressWarnings("unchecked")
						final MenuItem<Object> item = (MenuItem<Object>) v.getTag();
						switch (item.getId()) {
						case 0:
							ClipboardManager cmb = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
							// Copies the displayed text, i.e. the result of getFaceText, not the
							// raw content.
							cmb.setText(tv.getText());
							break;
						case 1:
							delChat(id,p);
							break;
						case 2:
							if(onReSendListener!=null){
								onReSendListener.reSend(entity,p);
							}
							break;
						default:
							break;
						}
						// The dialog closes after every choice, including ids the switch ignores.
						appleDialog.dismiss();
					}
				});
				appleDialog.show(v);
				return true;
			}
		});
	}
	
	/**
	 * size is the duration in seconds used for the caption.
	 */
	private void addAudio(ViewHolder view,final String file,int size,final long  id,final int p){
		view.panel.removeAllViews();
		final ViewGroup panel=(ViewGroup) mInflater.inflate(R.layout.chat_audio, null);
		final TextView tv=(TextView) panel.findViewById(R.id.caption);
		final ImageView icon=(ImageView) panel.findViewById(R.id.icon);
		final ImageView icon1=(ImageView) panel.findViewById(R.id.icon1);
		
		panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onPlayerListener!=null){
					// The caption and both icons go to the player so that it can update them
					// during playback; the final argument is always null here.
					onPlayerListener.onPlayer(file, tv, icon, icon1, null);
				}
			}
		});
		
		tv.setText(size+"秒");
		view.panel.addView(panel);
		
		panel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				delChatMsg(id,p,v);
				return true;
			}
		});
	}
	
	private void addImg(ViewHolder view,HashMap<String, Object> map,final String file,final long  id,final int p){
		view.panel.removeAllViews();
		final ImageView iv=(ImageView) mInflater.inflate(R.layout.chat_img, null);
		ArrayList<HashMap<String, Object>> pices = (ArrayList<HashMap<String, Object>>) map.get("pic");
		if(pices!=null&&!pices.isEmpty()){
			// Sized from the first "pic" entry's w and h; when the list is missing or empty, the
			// inflated layout parameters stay as they are.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((Integer)pices.get(0).get("w"), (Integer)pices.get(0).get("h"));
			iv.setLayoutParams(params);
		}
		ZenvavanContext.loadSDCardIcon(me, iv, file);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onShowImgesListener!=null){
					// Full view asks for the path with "_big.jpg" appended, as a single-element
					// array.
					onShowImgesListener.onShowImges(new String[]{file+"_big.jpg"});
				}
			}
		});
		view.panel.addView(iv);
		
		iv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				delChatMsg(id,p,v);
				return true;
			}
		});
	}
	
	private OnShowImgesListener onShowImgesListener;
	
	public void setOnShowImgesListener(OnShowImgesListener onShowImgesListener) {
		this.onShowImgesListener = onShowImgesListener;
	}

	private void addVideo(ViewHolder view,String img,final String file,HashMap<String, Object> videoMap,final long  id,final int p){
		view.panel.removeAllViews();
		ViewGroup panel=(ViewGroup) mInflater.inflate(R.layout.chat_video, null);
		ImageView icon=(ImageView) panel.findViewById(R.id.icon);
		RelativeLayout.LayoutParams params;
		
		HashMap<String, Object> pic = (HashMap<String, Object>) videoMap.get("img");
		// Uses the thumbnail's w and h when "img" is present; otherwise it falls back to a 200x200
		// centre-cropped box.
		if(pic!=null){
			params=new RelativeLayout.LayoutParams((Integer)pic.get("w"), (Integer)pic.get("h"));
		}else{
			params=new RelativeLayout.LayoutParams(200, 200);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		icon.setLayoutParams(params);
		ZenvavanContext.loadSDCardIcon(me, icon, img);
		
		panel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(onDownLoadListener!=null){
					// Tapping asks the download listener to fetch the video file into the video
					// cache directory.
					onDownLoadListener.onDownload(v, ZenvavanContext.getVideoCacheDir(), file);
				}
			}
		});
		view.panel.addView(panel);
		
		panel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				delChatMsg(id,p,v);
				return true;
			}
		});
	}
	
	public void setOnDownLoadListener(OnDownLoadListener onDownLoadListener) {
		this.onDownLoadListener = onDownLoadListener;
	}
	
    /**
     * The address map supplies w and h for the snapshot image, name for the caption, and latitude
     * and longitude for the map request.
     */
    private void addLocal(ViewHolder view,final String file,final HashMap<String, Object> address,final long  chatId,final int p){
    	view.panel.removeAllViews();
    	ViewGroup panel=(ViewGroup) mInflater.inflate(R.layout.chat_local, null);
    	ImageView iv=(ImageView) panel.findViewById(R.id.icon);
    	RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((Integer)address.get("w"), (Integer)address.get("h"));
    	iv.setLayoutParams(params);
    	ZenvavanContext.loadSDCardIcon(me, iv, file);
    	
    	TextView tv=(TextView) panel.findViewById(R.id.caption);
    	tv.setText(address.get("name")+"");
    	
        panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onShowMapListener!=null){
					// Joined with commas, e.g. "31.2,121.5,Park".
					onShowMapListener.onShowMap(address.get("latitude")+","+address.get("longitude")+","+address.get("name"));
				}
			}
		});
    	view.panel.addView(panel);
    	
    	panel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				delChatMsg(chatId,p,v);
				return true;
			}
		});
	}

	public void setOnShowMapListener(OnShowMapListener onShowMapListener) {
		this.onShowMapListener = onShowMapListener;
	}

	public void setOnPlayerListener(OnPlayerListener onPlayerListener) {
		this.onPlayerListener = onPlayerListener;
	}
	
	/**
	 * id is not used; deletion is reported as kind 1 with a null view, and the listener does the
	 * actual removal.
	 */
	private void delChat(final long id, final int p) {
		if(onItemSubjectClickListener!=null){
			onItemSubjectClickListener.onClick(null, p,1);
		}
	}
	
	/**
	 * The menu for non-text bodies offers no copy item, only resend (for failed uploads) and
	 * delete.
	 */
	private void delChatMsg(final long id, final int p,View v) {
		final PopupWinDialog appleDialog = new PopupWinDialog(me, "请选择");
		ArrayList<MenuItem<Object>> items = new ArrayList<MenuItem<Object>>();
		final ChatEntity entity=coll.get(p);
		if(entity.getSate()==2){
			items.add(new MenuItem<Object>(2, "重新发送", 1));
		}
		items.add(new MenuItem<Object>(1,"删除消息",0));
		appleDialog.addMenuItems(items);
		appleDialog.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("ServiceCast")
			@Override
			public void onClick(final int position, View v) {
				@SuppressWarnings("unchecked")
				final MenuItem<Object> item = (MenuItem<Object>) v.getTag();
				switch (item.getId()) {
				case 1:
					delChat(id,p);
					break;
				case 2:
					if(onReSendListener!=null){
						onReSendListener.reSend(entity,p);
					}
					break;
				default:
					break;
				}
				appleDialog.dismiss();
			}
		});
		appleDialog.show(v);
	}
	
	/**
	 * Called for resend choices from both menus; when it is unset, choosing resend only closes the
	 * dialog.
	 */
	private OnReSendListener onReSendListener;
	
	public void setOnReSendListener(OnReSendListener onReSendListener) {
		this.onReSendListener = onReSendListener;
	}
	
	/**
	 * Caches the row's view lookups in the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder { 
		public ImageView header; 
		public ViewGroup panel;
		public boolean isComMsg = true;
		public TextView tvSendTime;
		public View uploadIng;
		public View uploadError;
	}

	/**
	 * The values double as view-type indices and must stay within 0 to getViewTypeCount() - 1.
	 */
	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	public static interface OnReSendListener{
		public void reSend(ChatEntity entity, int position);
	}
	
	public void setOnLoadImgListener(OnLoadImgListener onLoadImgListener) {
		this.onLoadImgListener = onLoadImgListener;
	}
	
	public void setOnItemSubjectClickListener(
			OnItemSubjectClickListener onItemSubjectClickListener) {
		this.onItemSubjectClickListener = onItemSubjectClickListener;
	}

	/**
	 * Binds the last row with no convertView and no parent, which also fires the avatar loader. An
	 * empty list makes the index -1, which coll.get rejects.
	 */
	public int getLastViewHeight(){
		View view=getView(getCount()-1, null, null);
		measureView(view);
		return view.getMeasuredHeight();
	}
	
	/**
	 * Layout parameters that are missing default to fill-parent width and wrap-content height.
	 */
	private void measureView(View child) {  
        ViewGroup.LayoutParams p = child.getLayoutParams();  
        if (p == null) {  
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);  
        }  
  
        // With a parent spec of 0 (UNSPECIFIED), the width is left unconstrained for match or wrap
        // widths.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);  
        int lpHeight = p.height;  
        int childHeightSpec;  
        // An explicit positive height is measured exactly; otherwise the height is UNSPECIFIED, so
        // the view reports its natural height.
        if (lpHeight > 0) {  
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,  
                    View.MeasureSpec.EXACTLY);  
        } else {  
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,  
                    View.MeasureSpec.UNSPECIFIED);  
        }  
        child.measure(childWidthSpec, childHeightSpec);  
    } 
	
}
