/*
 * Shows one chat group's conversation. It loads cached messages from the local chat store, pages
 * messages from the server as the list is slid, sends text, picture, audio, video and location
 * messages, and appends messages that arrive by the "chat_updated" broadcast. Outgoing messages
 * are shown at once as pending entries keyed by a generated uuid in uploadDatas; when the server
 * answers they are updated in place and in the local store, or they are flagged as failed. mDatas
 * is the list shared by the adapter, the receiver, the send path and the paging path, while
 * isLoaded and oldPostion carry paging state from reflash to onRefreshComplete.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zenvavan.px.entity.AudioPlayer;
import com.zenvavan.px.entity.AudioProperty;
import com.zenvavan.px.entity.ChatEntity;
import com.zenvavan.px.entity.LocalProperty;
import com.zenvavan.px.entity.PicProperty;
import com.zenvavan.px.http.AsyncAction;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.Request;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.ChatMsgViewAdapter;
import com.zenvavan.px.ui.ChatMsgViewAdapter.OnReSendListener;
import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ChatDao;
import com.zenvavan.px.util.ChatGroupDao;
import com.zenvavan.px.util.FileDownloading;
import com.zenvavan.px.util.FileDownloading.OnComplationLoading;
import com.zenvavan.px.util.ImageCrop;
import com.zenvavan.px.util.ListChatHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnDownLoadListener;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.OnPlayerListener;
import com.zenvavan.px.util.OnShowImgesListener;
import com.zenvavan.px.util.OnShowMapListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.ReceiverUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.util.VidioUtil;
import com.zenvavan.px.widget.ChatRefreshListView;
import com.zenvavan.px.widget.ChatRefreshListView.OnSlideListener;
import com.zenvavan.px.widget.MsgEditPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatActivity extends BaseActivity {
	/**
	 * Group type codes. show() passes one of them as a string extra, initView parses it back, and
	 * the header buttons depend on it. Neither field is final.
	 */
	public static int PRIVATE_GROUP = 0;
	public static int PUBLIC_GROUP = 1;
	private ChatActivity me=this;
	private ChatMsgViewAdapter mAdapter;
	private ChatRefreshListView mListView;
	private ArrayList<ChatEntity> mDatas=new ArrayList<ChatEntity>();
	private MsgEditPanel tool;
	/**
	 * Messages still waiting for a server answer, keyed by the uuid sent with the request. handle,
	 * failure and error look the entity up here by that uuid to change its state.
	 */
	private HashMap<String,ChatEntity> uploadDatas=new HashMap<String,ChatEntity>();
	/**
	 * Built at field initialisation with this activity. onActivityResult asks it whether a result
	 * came from the camera or the gallery.
	 */
	private ImageCrop camra = new ImageCrop(me);
	private String groupId;
	private String groupName;
	private int    groupType;
	BroadcastReceiver mChatReceiver =null;
	private AudioPlayer player ;
	private NotificationManager notificationManager;
    /**
     * Asks the server to create a chat group for the given user ids. It then opens the returned
     * groupId and groupName as a private group.
     */
    public static void showByUid(final Activity context, final int resId,
			final String uid) {
        new AsyncFormAction(context,resId,new RequestModel(true)) {

			@Override
			public boolean start() {
				setUrl("http://www.pxhost.example/pxs/chat/groups/createChatGroup.htm");
				addParam("userIds", uid);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// The groupId is read through chagneToString, while groupName is cast directly, so
				// the server must return groupName as a string.
				String groupId=StringUtils.chagneToString(result.get("groupId"));
				ChatActivity.show(context, resId, groupId, (String)result.get("groupName"), PRIVATE_GROUP);
			}
        	
		}.start();
	
	}
    /**
     * groupType is sent as a string because initView reads it with Integer.parseInt. Starting this
     * activity without that extra would throw there.
     */
    public static void show(Activity context,int resId,String groupId,String name,int groupType){
    	  Intent intent=new Intent(context,ChatActivity.class);
    	  intent.putExtra("groupId", groupId);
    	  intent.putExtra("groupName",name);
    	  intent.putExtra("groupType",groupType+"");
    	  context.startActivity(intent);
   
    }
    
    Service  service;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat);
        notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
        getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        registerReceiver();
        // initView must run before ChatDao.getChats, because groupId is only read from the intent
        // inside initView.
        initView();
        ArrayList<ChatEntity> entities=ChatDao.getChats(me, groupId);
        if(mDatas.size()<5){
        	  mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        	  mListView.setStackFromBottom(false);
        }
        // mDatas is replaced by the cached list from ChatDao, and the adapter is pointed at the
        // new list. Later code must keep calling setData whenever mDatas is reassigned.
        mDatas=entities;
        mAdapter.setData(mDatas);
        mAdapter.notifyDataSetChanged();    
        oldPostion=mDatas.size()-1;
        // Marks the footer hidden and then triggers a slide-up on the list. This starts the server
        // load that the paging listener handles.
        mListView.isHideFooter=true;
        mListView.onSlideUp();
        
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Until the first server page has loaded, each resume jumps to the newest message. After
    	// that, the scroll position left by paging is kept.
    	if(!isLoaded){
    		gotoBottom();
    	}
    }
    /**
     * Receives chat broadcasts and ignores those whose uid is the current user's own, since the
     * send path already shows that user's messages. Only broadcasts with a positive id are stored.
     * Each stored message goes into the local chat store for its group; it is appended to the list
     * only when it belongs to the open group, and otherwise it raises a notification.
     */
    private void registerReceiver() {
		mChatReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!me.isFinishing()) {
					String uid = intent.getStringExtra("uid");
					if (!PXUtils.getUid(me).equals(uid)) {
						String msg = intent.getStringExtra("content");
						String gid = intent.getStringExtra("gid");
						long id = intent.getLongExtra("id", 0);
						int type = intent.getIntExtra("type", -1);
						if (id > 0) {
							String file = intent.getStringExtra("file");
							String img = intent.getStringExtra("img");
							String username = intent.getStringExtra("username");
							long createTime = intent.getLongExtra("createtime",
									0);
							ChatDao.insertChat(context, id, gid, uid,
									createTime, username, msg, file, img, type,
									null);
							ChatEntity entity = new ChatEntity(Long.valueOf(id),
									Long.valueOf(gid), Long.valueOf(uid),
									createTime, type, msg, file, img, username,
									uid.equals(UserDao.getuid(me))?0:1);
							if (groupId.equals(gid)){
								mDatas.add(entity);
								// Caps the list after each incoming message. For example, 35
								// entries gives len 5, so indices 5 down to 0 are removed and 29
								// remain. With 29 or fewer entries len is negative and nothing is
								// removed.
								int len=mDatas.size()-30;
								for(int i=len;i>-1;i--){
									mDatas.remove(i);
								}
								mAdapter.notifyDataSetChanged();
								gotoBottom();
							}else{
								// A type of -1 means the broadcast carried no "type" extra. Such
								// messages are stored but produce no notification.
								if(type>-1){
									PXUtils.notification(context, notificationManager, "聊天消息提示", type, msg);
								}
							}
						}
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("chat_updated");
		// The receiver is registered with a permission, so only senders holding
		// ReceiverUtils.PERMISSION can deliver to it. onDestroy unregisters it.
		registerReceiver(mChatReceiver, filter, ReceiverUtils.PERMISSION, null);

	}
    
    @Override
    protected void onStop() {
    	// Writes the current time in milliseconds, as a string, to this group's record each time
    	// the screen stops.
    	ChatGroupDao.updateGroup(me, groupId, new Date().getTime()+"");
    	super.onStop();
    }
    @Override
    protected void onDestroy() {
    	if(mChatReceiver!=null){
    		unregisterReceiver(mChatReceiver);
    	}
    	if(player!=null){
    		// Stops any audio started by palyer so playback does not outlive the screen.
    		player.stop();
    	}
    	super.onDestroy();
    }
    OnClickListener onClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.textView:
				EditGroupActivity.showActivity(me,groupId);
				break;
			case R.id.textView1:
				GroupMemberActivity.showActivity(me, groupId);
				break;
			case  R.id.btn_back:
				  me.finish();
				  break;
			default:
				   break;
			}
		}
	};
	 public void initView(){
    	 groupId=getIntent().getStringExtra("groupId");
    	 groupName=getIntent().getStringExtra("groupName");
    	 groupType=Integer.parseInt(getIntent().getStringExtra("groupType"));
    	 TextView title=(TextView) findViewById(R.id.title);
    	 title.setText(groupName);
    	 tool=(MsgEditPanel) findViewById(R.id.msg_tool);
    	 // For this one fixed group id, the edit button is removed and the member button is
    	 // hidden. The member button keeps its space because it is made INVISIBLE, not GONE.
    	 if(groupId.equals("54607509162889008")){
    		    findViewById(R.id.textView).setVisibility(View.GONE);
    		    findViewById(R.id.textView1).setVisibility(View.INVISIBLE);
    	 }
    	 // The three tool items are added in this order, and the click switch below relies on it:
    	 // position 0 is faces, 1 is picture and 2 is location.
    	 HashMap<String,Object> item=new HashMap<String, Object>();
    	 item.put("icon", R.drawable.msg_face);
    	 item.put("caption", "表情");
    	 tool.datas.add(item);
    	 item=new HashMap<String, Object>();
    	 item.put("icon", R.drawable.msg_camara);
    	 item.put("caption", "图片");
    	 tool.datas.add(item);
    	 item=new HashMap<String, Object>();
    	 item.put("icon", R.drawable.msg_local);
    	 item.put("caption", "定位");
    	 tool.datas.add(item);
    	 tool.adapter.notifyDataSetChanged();
    	 tool.tools.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position){
				case 0:
					tool.initFaceWall();
					break;
				case 1:
					camra.getAppleDialog().show(view);
					break;
				case 2:
					  LocationOverlay.show(me);
					  break;
				}
			}
		});
    	 tool.setOnSubmitLisenter(new MsgEditPanel.OnSubmitLisenter() {
			
			@Override
			public void onSubmit(String msg) {
				// For text, the message is passed as submit's file argument. Type 0 turns it into
				// the content parameter.
				submit(msg,null,0);
			}
		});
    	 // 监听发送语音回调
    	 tool.setOnCompletedAudioListener(new MsgEditPanel.OnCompletedAudioListener() {
			
			@Override
			public void onCompleted(String file) {
				// Type 2 is a voice message. file is the recorded audio path, which submit uploads
				// together with its audio properties.
				submit(file,null,2);
			}
		});
    	 mListView = (ChatRefreshListView) findViewById(R.id.listview);
         mAdapter = new ChatMsgViewAdapter(me.getApplicationContext(), mDatas);
         mAdapter.setOnDownLoadListener(new OnDownLoadListener() {
			
			@Override
			public void onDownload(View v, File savePath, String imgUrl) {
				
				FileDownloading  downloading=new FileDownloading(me, v, savePath);
				downloading.setOnComplationLoading(new OnComplationLoading() {
					
					@Override
					public void onCancel() {
					}

					@Override
					public void onDownloaded(String result,boolean isNotDown) {
						// The downloaded file is opened in the video player whether or not it was
						// freshly downloaded.
						VideoPlayerActivity.show(me, result);
					}

					@Override
					public void progress(long progress, long size) {
					}
				});
				downloading.start(imgUrl);
			}
		});
         //定位图片展示
         mAdapter.setOnShowMapListener(new OnShowMapListener() {
			
			@Override
			public void onShowMap(String loation) {
				  ShowMapActivity.showActivity(me, loation);
			}
		});
         // 图片展示
    	 mAdapter.setOnShowImgesListener(new OnShowImgesListener() {
			
			@Override
			public void onShowImges(String[] urls) {
				 ViewImgActivity.show(me, urls);
			}
		});
    	 
    	 mAdapter.setOnLoadImgListener(new OnLoadImgListener() {
			
			@Override
			public void onLoadImg(ImageView view, String url, int position, Object... params) {
				ZenvavanContext.loadIcon(me,mListView,view,url,position,(Integer)params[0]);
			}
		});
    	 mAdapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View v,final int p, int index,Object... params) {
				// index 0 opens the sender's profile and index 1 deletes the message. An entity
				// with id 0 was never confirmed by the server, so it is removed only from the list
				// and the local store, without a request.
				final ChatEntity entity=mDatas.get(p);
				switch(index){
				case 0:
					HomeOtherActivity.show(me, String.valueOf(entity.getUserid()), v.getId());
					break;
				case 1:
					if(entity.getId()==0){
						mDatas.remove(p);
						mAdapter.setData(mDatas);
						mAdapter.notifyDataSetChanged();
						uploadDatas.remove(entity);
						ChatDao.delChatByuuid(me, entity.getUuid());
						break;
					}
					new AsyncFormAction(me,R.id.listview) {

						@Override
						public boolean start() {
							setUrl("http://www.pxhost.example/pxs/chat/content/deletechatcontent.htm");
							addParam("chatId", entity.getId()+"");
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							// p was captured when the click happened, so the removal assumes
							// mDatas has not shifted before the server answers.
							mDatas.remove(p);
							mAdapter.setData(mDatas);
							ChatDao.delChat(me, entity.getId()+"");
							mAdapter.notifyDataSetChanged();
							MessageBox.toast(me, "消息删除成功。");
						}
					}.start();
					break;
				}
			}
		});
    	 mAdapter.setOnPlayerListener(new OnPlayerListener() {
			
			@Override
			public void onPlayer(String file, TextView tv, ImageView icon, ImageView icon2,
					ProgressBar loadPb) {
				// No progress bar is passed here, so the player and the download get a null pb.
				me.palyer(mListView,file,null, tv, icon, icon2);
			}
		});
    	 mAdapter.setOnReSendListener(new OnReSendListener() {
			
			@Override
			public void reSend(ChatEntity entity,int position) {
				// Works for every type because addEntity stores text messages with their text in
				// file as well as content. The new submit adds a fresh pending entity, and the old
				// one is then removed from the list and the local store by its uuid.
				submit(entity.getFile(),entity.getImg(),entity.getType());
				uploadDatas.remove(entity.getUuid());
				ChatDao.delChatByuuid(me, entity.getUuid());
				mDatas.remove(position); 
			}
		});
        mListView.setAdapter(mAdapter);
        mListView. setOnSlideListener(new OnSlideListener() {
				
				@Override
				public void onSlide(int direction) {
					// Direction 2 goes to onRefresh, which pages from the time of the oldest
					// loaded message. Every other direction goes to onMore.
					if(direction==2){
						 me.onRefresh(direction);
					}else{
						 me.onMore(direction);
					}
				}
			});	 
         findViewById(R.id.btn_back).setOnClickListener(onClickListener);
         View button= findViewById(R.id.textView);
         // In private groups the edit button is hidden. In public groups the title is laid out to
         // the left of that button so the two do not overlap.
         if(groupType==PRIVATE_GROUP){
        	 button.setVisibility(View.GONE);
         }else{
        	 button.setVisibility(View.VISIBLE);
        	 RelativeLayout.LayoutParams lp=(LayoutParams) title.getLayoutParams();
        	 lp.addRule(RelativeLayout.LEFT_OF, R.id.textView);
        	 title.setLayoutParams(lp);
         }
         button.setOnClickListener(onClickListener);
         findViewById(R.id.textView1).setOnClickListener(onClickListener);
     }
/**
 * Location details from the map screen. submit reads them for type 5 and handle clears them after
 * the server answers.
 */
String longitude,latitude,adress;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The picked video's file path is read from its DATA column. A 300x300 micro thumbnail
			// is saved as a timestamp-named jpg and sent as the preview of a type 3 message. Any
			// failure along the way only shows a toast.
			if (requestCode == RequestCode.PICK_VIDEO_CODE) {// 本地视频
				try {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					String path = cursor.getString(column_index);
					Bitmap bitmap = VidioUtil.getVideoThumbnail(path, 300, 300,
							Thumbnails.MICRO_KIND);
					String preView = ZenvavanContext.saveBitmap(bitmap,
							System.currentTimeMillis() + ".jpg");
					submit(path, preView, 3);
				} catch (Exception e) {
					MessageBox.toast(me, "导入失败.");
				}

			} else if (requestCode == RequestCode.VIDEO_CODE) {// 录制视频
				String strVideoPath = data.getStringExtra("videoPath");
				Bitmap bitmap = VidioUtil.getVideoThumbnail(strVideoPath, 300,
						300, Thumbnails.MICRO_KIND);
				String preView = ZenvavanContext.saveBitmap(bitmap,
						System.currentTimeMillis() + ".jpg");
				submit(strVideoPath, preView, 3);
			} else if (requestCode == RequestCode.EDIT_IMG_CODE) {
				submit(data.getStringExtra("bigImg"), data.getStringExtra("samllImg"), 1);
			} else if (camra.capituredImage(requestCode, resultCode, data)) { // 照相,相册
				Uri uri = camra.getImageCaptureUri();
				String uPath;
				if (requestCode == ImageCrop.PICK_FROM_CAMERA) {
					uPath = uri.getPath();
				} else {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					uPath = cursor.getString(column_index);
				}
				Intent intent = new Intent();
				intent.setClass(me, ImageEditActivity.class);
				intent.putExtra("imgUrl", uPath);
				startActivityForResult(intent, RequestCode.EDIT_IMG_CODE);
			}else if(requestCode==RequestCode.MAP_SEND_CODE){
				String file=data.getStringExtra("file");
				longitude=data.getStringExtra("longitude");
				latitude=data.getStringExtra("latitude");
				adress=data.getStringExtra("adress");
				// Type 5 sends the map image as the file. submit then parses longitude and
				// latitude with Float.valueOf, so both must be numeric strings.
				submit(file, null, 5);
			}
		}

	}

    /**
     * Sends one message. Type codes are 0 text, 1 picture with preview, 2 audio, 3 video with
     * preview and 5 location with map image. The pending entity is added before the request, so it
     * shows at once with state 1. It ends at state 0 after the server confirms it, or at state 2
     * after failure, error, a refused start or a restart.
     */
    private void submit(final String file,final String img,final int type){
    	  new AsyncAction(me,new RequestModel(true)) {
    		private String uuid;
    		  @Override
    		protected Request getRequest() {
    			// Sets a 1000*60 = 60000 timeout for sends, which may upload large files.
    			return Request.getTimeOutInstence(1000*60);
    		}
			@Override
    		public boolean start() {
    			// On restart no request is sent. The entity registered under this action's uuid is
    			// marked with state 2 so it shows as failed.
    			if(restart){
    				ChatEntity entity=uploadDatas.get(uuid);
    				entity.setSate(2);
					mAdapter.notifyDataSetChanged();
					gotoBottom();
    				return false;
    			}
    			// map holds the JSON body of content. Its single key ("pic", "audio", "video" with
    			// "img", or "address") matches the type.
    			HashMap<String,Object> map=new HashMap<String, Object>();
    			String content=null;
    			switch(type){
    			case 0:
    				 content=file; 
    				 addParam("content",content);
    				 break;
    			case 1:
    				 PicProperty pp=PXUtils.getPicProperty(img);
    				 ArrayList<PicProperty> pps=new ArrayList<PicProperty>();
    				 pps.add(pp);
    				 map.put("pic", pps);
    				 content=JsonHelper.createJson(map);
    				 addParam("content",content);
    				 addParam("file",new File(file));
    				 addParam("img",new File(img));
    				 break;
    			case 2:
    				 AudioProperty ap=PXUtils.getAudioProperty(file);
    				 map.put("audio", ap);
    				 content=JsonHelper.createJson(map);
    				 addParam("content",content);
    				 addParam("file",new File(file));
    				 break;
    			case 3:
    				 map.put("video", PXUtils.getVideoProperty(file));
    				 map.put("img",  PXUtils.getPicProperty(img));
    				 content=JsonHelper.createJson(map);
    				 addParam("content",content);
    				 addParam("file",new File(file));
    				 addParam("img",new File(img));
    				 break;
    			case 5:
    				PicProperty adressPic= PXUtils.getPicProperty(file);
    				LocalProperty lp=new LocalProperty();
    				// The location payload combines the map image's size properties with the
    				// coordinates and the address name taken from onActivityResult.
    				lp.setH(adressPic.getH());
    				lp.setW(adressPic.getW());
    				lp.setSize(adressPic.getSize());
    				lp.setLongitude(Float.valueOf(longitude));
    				lp.setLatitude(Float.valueOf(latitude));
    				lp.setName(adress);
    				map.put("address", lp);
    				content=JsonHelper.createJson(map);
    				addParam("content",content);
    				addParam("file",new File(file));
    				break;
    			}
    			setUrl("http://www.pxhost.example/pxs/chat/content/sendchatcontent.htm");
    			// The uuid is created here and sent to the server, which echoes it back. handle
    			// relies on that echo to find the pending entity in uploadDatas.
    			uuid = PXUtils.getUUID();
				addParam("uuid", uuid);
				addParam("groupId",groupId);
				addParam("userId", PXUtils.getUid(me));
				addParam("type",type+"");
				tool.closePanel();
    			// addEntity runs before super.start, so the entity is already in uploadDatas when
    			// the failure, error or refused-start paths look it up.
    			addEntity(uuid,content,type,img,file);
				tool.clearText();
    		  	boolean result= super.start();
    		  	if(!result){
    		  		ChatEntity entity=uploadDatas.get(uuid);
    		  		entity.setSate(2);
					mAdapter.notifyDataSetChanged();
					gotoBottom();
    		  	}
    		  	return result;
    		}
    		
    		@Override
    		public void handle(HashMap<String, Object> result) {
    			longitude=null;
    			latitude=null;
    			adress=null;
    			// The server reply is a JSON string under "msg". Numeric fields are cast to Long
    			// and Integer, so the parser must produce those boxed types.
    			HashMap<String,Object> data=JsonHelper.getObject((String)result.get("msg"), HashMap.class);
    			String uuid=(String)data.get("uuid");
    			long id=(Long)data.get("id");
    			long time=(Long)data.get("createtime");
    			long uid=(Long)data.get("userId");
    			long gid=(Long)data.get("groupId");
    			String username=""+data.get("username");
    			String content=StringUtils.chagneToString(data.get("content"));
    			String file=StringUtils.chagneToString(data.get("file"));
    			String img=StringUtils.chagneToString(data.get("img"));
    			int _type=(Integer)data.get("type");
    			ChatEntity entity=uploadDatas.get(uuid);
    			entity.setId(id);
				entity.setSate(0);
				entity.setGroupId(gid);
				entity.setContent(content);
				entity.setFile(file);
				entity.setImg(img);
				entity.setCreatetime(time);
				entity.setUserid(uid);
				entity.setType(_type);
				// Updates the local row found by uuid, which was inserted with id 0 by addEntity,
				// so that it now carries the server id and values.
				ChatDao.updateChat(me, id, gid+"", uid+"", time, username, content, file, img, _type, uuid);
				uploadDatas.remove(entity);
    		}
    		@Override
    		public void doUI(HashMap<String, Object> result) {
    			mAdapter.notifyDataSetChanged();
    			gotoBottom();
    		}
			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				uploadDatas.get(uuid).setSate(2);
				mAdapter.notifyDataSetChanged();
				gotoBottom();
			}
			@Override
			protected void error(HashMap<String, Object> result) {
				super.error(result);
				uploadDatas.get(uuid).setSate(2);
				mAdapter.notifyDataSetChanged();
				gotoBottom();
			}
    	}.start();
    }
    /**
     * Builds the local copy of an outgoing message with state 1, the current user's id and
     * nickname, the current time and isMyChat 0. It adds the copy to the list, to uploadDatas and
     * to the local store with id 0, which marks it as not yet confirmed.
     */
    private void addEntity(String uuid,String content,int type,String img,String file){
    	ChatEntity entity = new ChatEntity();
		entity.setUuid(uuid);
		entity.setGroupId(Long.valueOf(groupId));
		String uid = PXUtils.getUid(me);
		String uname= PXUtils.getNickName(me);
		entity.setSate(1);
		entity.setUserid(Long.valueOf(uid));
		entity.setUsername(uname);
		entity.setContent(content);
		entity.setImg(img);
		entity.setFile(file);
		long time= new Date().getTime();
		entity.setCreatetime(time);
		entity.setType(type);
		entity.setIsMyChat(0);
		mDatas.add(entity);
	    mAdapter.notifyDataSetChanged();
	    gotoBottom();
	    uploadDatas.put(uuid, entity);
	    ChatDao.insertChat(me, 0,groupId, uid, time, uname, content, file, img, type, uuid);
    }
	/**
	 * Downloads or reuses the cached audio file, then drives playback. If the tapped icon belongs
	 * to the current player, state 1 pauses, 2 resumes and 3 starts again. Otherwise any player
	 * not in state 3 is stopped and a new one starts on this file.
	 */
	private void palyer(View v,final String url,final ProgressBar pb,final TextView tv,final ImageView icon,final ImageView icon2) { 
			FileDownloading downloading=new FileDownloading(me, v,ZenvavanContext.getAudioCacheDir(),false);
			downloading.setOnComplationLoading(new OnComplationLoading() {
				
				@Override
				public void onDownloaded(String result,boolean isNotDown) {
					if(player!=null&&player.icon.equals(icon)){
						switch(player.state){
						case 1:
							player.pause();
							break;
						case 2:
							player.resume();
							break;
						case 3:
							player.start();
							break;
						}
					}else{
						if(player!=null&&player.state!=3){
							player.stop();
						}
						player=new AudioPlayer(result,new AudioHelper(),pb,tv,icon, icon2);
						player. start();
					}
				}
				
				@Override
				public void onCancel() {
				}

				@Override
				public void progress(long progress, long size) {
					tv.setText(progress/1024*100/size+"%");
				}
			});
			downloading.start(url);
	}
	/**
	 * Before the first server load, onMore fetches with time -1. After that it only closes the
	 * refresh indicator.
	 */
	public void onMore(int slide) {
		if(!isLoaded){
			reflash(2,-1);
		}else{
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Does nothing until the first load is done. After that it pages from the createtime of the
	 * first entry in mDatas, or from now when the list is empty.
	 */
	public void onRefresh(int slide) {
		if(!isLoaded){
			mListView.onRefreshComplete();
		}else if(mDatas.isEmpty()){
			reflash(slide,new Date().getTime());
		}else{
			long time=mDatas.get(0).getCreatetime();
			reflash(slide,time);
		}
	}
	
	/**
	 * oldPostion is the list index selected after a refresh completes. isLoaded becomes true after
	 * the first server response, including an empty one.
	 */
	int oldPostion=0;
	boolean isLoaded=false;
	/**
	 * Fetches up to 10 messages for this group around the given time, in the given direction. A
	 * time of -1 is sent unformatted; any other time is formatted with PXUtils.df.
	 */
	private void reflash(final int slide,final long time) {
		new AsyncAction(me) {

			@Override
			public boolean start() {
				setUrl("http://www.pxhost.example/pxs/chat/content/findchatcontent.htm");
				addParam("groupId",groupId);
				addParam("direction", slide+"");
				addParam("results", "10");
				if(time==-1){
					addParam("time", "-1");
				}else{
				addParam("time", PXUtils.df.format(new Date(time)));
				}
				boolean result=super.start();
				if(!result){
					mListView.onRefreshComplete();
				}
				return result;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String,Object>> datas=(ArrayList<HashMap<String,Object>>) result
						.get("data");
				// An empty page only records the current position and marks loading as done.
				// Nothing is merged.
				if (datas==null||datas.size()==0) {
					oldPostion=mListView.getFirstVisiblePosition();
					isLoaded=true;
					return;
				}
				if (me.isFinishing()) {
					return;
				}
				// On the first load, the local store for this group is cleared using the
				// createtime of the first returned message. The returned messages are then
				// inserted, and mDatas is reloaded from the store instead of from the response.
				if(!isLoaded){
					HashMap<String,Object> data=datas.get(0);
					long time=(Long)data.get("createtime");
					ChatDao.clearAllChat(me,groupId,time);
				}
				ArrayList<ChatEntity> entities=new ArrayList<ChatEntity>();
				for (HashMap<String,Object> data:datas) {
					long id=(Long)data.get("id");
					long time=(Long)data.get("createtime"); 
					String uid=StringUtils.chagneToString(data.get("userId")); 
					String gid=StringUtils.chagneToString(data.get("groupId")); 
					String username=StringUtils.chagneToString(data.get("username")); 
					String content=StringUtils.chagneToString(data.get("content")); 
		            String file=(String)data.get("file");
		            String img=(String)data.get("img");
		            int type=(Integer)data.get("type");
		            ChatEntity entity=new ChatEntity(id,Long.valueOf(gid),Long.valueOf(uid), time, type, content,file,img,username,uid.equals(UserDao.getuid(me))?0:1);
		            entities.add(entity);
		            if(!isLoaded){
		            	ChatDao.insertChat(me, id, gid, uid, time, username, content, file, img,type, null);
		            }
				}
				if(!isLoaded){
					isLoaded=true;
					mDatas=ChatDao.getChats(me, groupId);
				    oldPostion=mListView.getFirstVisiblePosition()+entities.size();
				}else{
					if(slide==2){
						oldPostion=mListView.getFirstVisiblePosition()+entities.size();
					}else{
						int oldSize=me.mDatas.size();
						int newSize=entities.size();
						// Selection for other directions, with showcount 500. For example, 20 old
						// plus 10 new stays within 500, so the selection is index 20. 495 old plus
						// 10 new gives 505, so it becomes 500 - 10 = 490.
						if(oldSize+newSize<=showcount){
							oldPostion=oldSize;
						}else{
							oldPostion=showcount-newSize;
						}
					}
					// fillData merges the new page into the existing list, bounded by showcount.
					// The slide value tells it which direction the page came from.
					me.mDatas=ListChatHelper.fillData(me.mDatas, entities, showcount, slide);
				}
			}
			@Override
			public void doUI(HashMap<String, Object> result) {
				// setData is needed because handle may have replaced mDatas with a new list
				// object.
				mAdapter.setData(mDatas);
				onRefreshComplete(slide);
			}
			@Override
			protected void failure(HashMap<String, Object> result) {
				mListView.onRefreshComplete();
			}
			
			@Override
			protected void error(HashMap<String, Object> result) {
				mListView.onRefreshComplete();
			}
		}.start();
	}

	/**
	 * The state parameter is not read. The list is refreshed and then scrolled to the oldPostion
	 * computed in reflash.
	 */
	private void onRefreshComplete(int state) {
		mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
  private void gotoBottom(){
	  // Selecting getCount, one past the last index, scrolls the list to the newest message.
	  mListView.setSelection(mAdapter.getCount());
  }
  /**
   * Upper bound on how many messages reflash keeps in mDatas. It is passed to fillData and used in
   * the selection calculation.
   */
  private int showcount=500;
}
