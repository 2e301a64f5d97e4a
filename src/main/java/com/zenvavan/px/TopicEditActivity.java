/*
 * Composes a new topic post from text plus optional images, one voice clip, one video, mentioned
 * users and a map location, then submits it through TopicCreateForm. Each toolbar button swaps a
 * lazily inflated panel into editPanel, and mFlag records which panel is showing so a repeated tap
 * does nothing. Attachments chosen in other activities come back through onActivityResult, which
 * fills the shared lists and fields and refreshes the panel and its count badge. The shared
 * BMapManager drives a location listener whose fixes are reverse-geocoded into _locationPostion
 * and _locationCity, which the location button and the save button later read.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.ui.FaceAdapter;
import com.zenvavan.px.ui.MySearchListener;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.ui.TopicImgEditAdapter;
import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.AudioTool;
import com.zenvavan.px.util.AudioUtil;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.BitmapCache;
import com.zenvavan.px.util.ImageCrop;
import com.zenvavan.px.util.ImageUtil;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.VidioUtil;
import com.zenvavan.px.webservice.TopicCreateForm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends the Baidu MapActivity, so initMapActivity must be called with a started BMapManager
 * before the MapView in the layout is used, and isRouteDisplayed must be overridden.
 */
public class TopicEditActivity extends MapActivity implements OnClickListener {
	/**
	 * Starts the editor for a result under TOPIC_EDIT_CODE; the caller receives RESULT_OK after a
	 * successful submit and RESULT_CANCELED when the cancel button is pressed.
	 */
	public static void show(Activity activity) {
		Intent _intent = new Intent(activity, TopicEditActivity.class);
		activity.startActivityForResult(_intent, RequestCode.TOPIC_EDIT_CODE);
	}

	/**
	 * Lets the anonymous listeners below reach the activity without qualifying this; it is
	 * declared before imageCrop so it is already set when that initializer runs.
	 */
	TopicEditActivity me = this;
	ViewGroup editFrame;
	ViewGroup editPanel;
	ViewGroup mapPanel;
	EditText editText;
	private TextView tvLocal;
	private InputMethodManager imm;
	private TextView cameraNum, audioNum, videoNum, localNum, atNum;
	private View audioImg;
	/**
	 * Small image paths shown in the image grid; the last entry is a null slot that the grid
	 * treats as the add cell.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Large image paths kept index for index with images, including the trailing null slot.
	 */
	private ArrayList<String> bigImages = new ArrayList<String>();
	/**
	 * Ids of mentioned users, with no placeholder entry, so its size is the number of mentions.
	 */
	private ArrayList<Long> uids = new ArrayList<Long>();
	/**
	 * Header image URLs for the mention grid; like images it ends with a null add slot.
	 */
	private ArrayList<String> users = new ArrayList<String>();
	private String video = null;
	/**
	 * Path of the 300 by 300 thumbnail saved for the chosen video; videoPic holds the copy scaled
	 * to 240.
	 */
	private String videoPreview = null;
	private String videoPic = null;
	private View localPanel;
	/**
	 * Non-null only while a location is attached; the location button uses it as its on or off
	 * state.
	 */
	private String locationCity = null;
	/**
	 * Latest reverse-geocoded position as "x,y", split at save time into longitude and latitude.
	 */
	private String _locationPostion = null;
	private String _locationCity = null;
	/**
	 * Which panel is showing: 1 map, 2 images, 3 audio, 4 faces, 5 mentions, 6 video. Delete
	 * handlers set it to -1 so the next init call rebuilds its panel instead of returning early.
	 */
	private int mFlag = 0;
	private AnimationDrawable progressAnimation;
	/**
	 * Built in a field initializer, which works because me was assigned by the earlier
	 * declaration.
	 */
	private ImageCrop imageCrop = new ImageCrop(me);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.home_topic_edit);
		// init must run before initMap, because the map setup relies on the content view, and
		// localNum is bound by initLocation before any location click can reach it.
		init();
		initMap();
		initLocation();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void init() {
		editFrame = (ViewGroup) findViewById(R.id.edit_frame);
		editPanel = (ViewGroup) findViewById(R.id.edit_panel);
		mapPanel = (ViewGroup) findViewById(R.id.map_panel);
		editText = (EditText) findViewById(R.id.content);
		tvLocal = (TextView) findViewById(R.id.location_text);
		localPanel = findViewById(R.id.location_panel);
		localPanel.setVisibility(View.GONE);
		audioImg = findViewById(R.id.audio_image);
		audioImg.setVisibility(View.GONE);

		// Hides the attachment frame as soon as the text field is touched; returning false lets
		// the EditText still handle the touch and show the keyboard.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editFrame.setVisibility(View.GONE);
				return false;
			}
		});

		cameraNum = (TextView) findViewById(R.id.btn_camera_num);
		audioNum = (TextView) findViewById(R.id.btn_voice_num);
		videoNum = (TextView) findViewById(R.id.btn_video_num);
		atNum = (TextView) findViewById(R.id.btn_at_num);

		findViewById(R.id.btn_camera).setOnClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
		findViewById(R.id.btn_voice).setOnClickListener(this);
		findViewById(R.id.btn_at).setOnClickListener(this);
		findViewById(R.id.btn_location).setOnClickListener(this);
		findViewById(R.id.save_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.btn_video).setOnClickListener(this);

		// Seeds each grid list with its single null add slot; users gets one too, while uids stays
		// empty.
		images.add(null);
		bigImages.add(null);
		users.add(null);

		ImageView _ipv = (ImageView) findViewById(R.id.progressBar1);
		// The ImageView's drawable must be an AnimationDrawable in the layout or this cast throws
		// during onCreate.
		progressAnimation = (AnimationDrawable) _ipv.getDrawable();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.save_btn:
			// The anonymous form finishes the activity with RESULT_OK only from handle, after the
			// base class has processed the server result.
			TopicCreateForm tcf = new TopicCreateForm(me, R.id.panel) {
				@Override
				public void handle(HashMap<String, Object> result) {
					super.handle(result);
					me.setResult(RESULT_OK);
					me.finish();
				}
			};
			Editable _editText = editText.getText();
			// A null Editable is sent as an empty string rather than the text "null".
			tcf.setContent(_editText == null ? "" : String.valueOf(_editText));
			tcf.setPics(images);
			tcf.setBigPics(bigImages);
			tcf.setAudioPath(audioTempFile);
			tcf.setWarns(uids);
			tcf.setVedioPath(video);
			tcf.setVedioBigPic(videoPreview);
			tcf.setVedioPic(videoPic);
			// Coordinates are sent whenever a reverse-geocode result has arrived; the location
			// button state is not consulted here. The first comma field becomes longitude and the
			// second latitude.
			if(StringUtils.isNotBlank(_locationPostion)) {
				String _locations[] = _locationPostion.split(",");
				tcf.setLongitude(_locations[0]);
				tcf.setLatitude(_locations[1]);
			}
			tcf.initParams();
			tcf.start();
			break;
		case R.id.btn_location:
			closeKeyWord();
			// Tapping while a location is attached clears it; otherwise the latest geocoded city
			// is copied in and the map panel is shown. If no geocode result has arrived yet,
			// locationCity stays null, no badge is set, and the next tap takes this branch again.
			if (locationCity != null) {
				localNum.setText("");
				locationCity = null;
				localPanel.setVisibility(View.GONE);
			} else {
				localPanel.setVisibility(View.VISIBLE);
				locationCity = _locationCity;
				editPanel.setVisibility(View.GONE);
				mapPanel.setVisibility(View.VISIBLE);
				editFrame.setVisibility(View.VISIBLE);
				tvLocal.setText(locationCity);
				if (locationCity != null)
					setNum(localNum, 1);
				if (mFlag != 1) {
					mFlag = 1;
				}
			}
			break;
		case R.id.btn_camera:
			initImgWall();
			break;
		case R.id.btn_voice:
			initAudio();
			break;
		case R.id.btn_face:
			initFaceWall();
			break;
		case R.id.btn_at:
			initAtWall();
			break;
		case R.id.btn_video:
			initVedioWall();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void closeKeyWord() {
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Restores the attachment area to panel mode; every panel initializer calls it first so the
	 * map never stays over a panel.
	 */
	public void hideMap() {
		editPanel.setVisibility(View.VISIBLE);
		editFrame.setVisibility(View.VISIBLE);
		mapPanel.setVisibility(View.GONE);
	}

	/**
	 * The player currently in use; it is replaced by the one stored in a clip view's tag when that
	 * clip is tapped, and it is stopped in onStop.
	 */
	public AudioTool tp = new AudioTool();

	private void initAudio() {
		closeKeyWord();
		hideMap();
		// With a recorded clip the audio tab shows the playback view; without one it shows the
		// hold-to-record button.
		if (mFlag != 3) {
			mFlag = 3;
			if (audioTempFile != null)
				initAuidos();
			else {
				editPanel.removeAllViews();
				if (audioPanel == null) {
					LayoutInflater _layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					audioPanel = (ViewGroup) _layoutInflater.inflate(R.layout.topic_editaudio_panel, null);
					// Recording starts on finger down and ends on finger up, so the user holds the
					// button for the whole clip.
					audioPanel.findViewById(R.id.btn_audio).setOnTouchListener(new OnTouchListener() {
						private long time = 0;

						public boolean onTouch(View v, android.view.MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								PhoneUtils.pauseAudio(me);
								// Stops a recorder left over from an earlier press so only one
								// MediaRecorder is active at a time.
								if (mRecorder != null) {
									AudioUtil.getInstance().stopRecording(mRecorder);
									mRecorder = null;
								}
								progressAnimation.stop();
								progressAnimation.start();
								// The file name is the current millisecond time plus ".m4a",
								// giving each press a new file in the audio cache directory.
								File _tempFile = new File(ZenvavanContext.getAudioCacheDir(), String.valueOf(System.currentTimeMillis() + ".m4a"));
								audioTempFile = _tempFile.getAbsolutePath();
								try {
									mRecorder = AudioUtil.getInstance().startRecording(audioTempFile);
								} catch (IOException e) {
									e.printStackTrace();
								}
								v.setBackgroundResource(R.drawable.audio_doing);
								audioImg.setVisibility(View.VISIBLE);
								this.time = System.currentTimeMillis();
								break;
							case MotionEvent.ACTION_UP:
								v.setBackgroundResource(R.drawable.audio_start);
								audioImg.setVisibility(View.GONE);
								// A hold shorter than one second is discarded: the recorder is
								// stopped and audioTempFile cleared, so no clip is attached and
								// the badge stays empty.
								if ((System.currentTimeMillis() - this.time) < 1000) {
									MessageBox.toast(me, "录音时间太短");
									AudioUtil.getInstance().stopRecording(mRecorder);
									mRecorder = null;
									audioTempFile = null;
								} else {
									if (mRecorder != null) {
										AudioUtil.getInstance().stopRecording(mRecorder);
										initAuidos();
										mRecorder = null;
									}
								}
								PhoneUtils.pauseAudio(me);
								break;
							default:
								break;
							}
							// Returning false leaves the button's normal touch and click handling
							// in place.
							return false;
						};
					});
				}
				LayoutParams _params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				editPanel.addView(audioPanel, _params);
				setNum(audioNum, 0);
			}
		}
	}

	/**
	 * Replaces the audio tab with a playback view for audioTempFile, with a delete button and the
	 * badge set to one; does nothing when there is no clip.
	 */
	public void initAuidos() {
		if (audioTempFile != null) {
			editPanel.removeAllViews();
			final View _convertView = PXUtils.createAudioPanel(me, audioTempFile, -1);
			ImageView _btnDel = (ImageView) _convertView.findViewById(R.id.btn_delete);
			_btnDel.setVisibility(View.VISIBLE);
			_btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting stops playback, drops the clip path and forces mFlag to -1 so
					// initAudio rebuilds the record button.
					if (TopicEditActivity.this.tp != null) {
						TopicEditActivity.this.tp.stop();
					}
					mFlag = -1;
					audioTempFile = null;
					initAudio();
				}
			});
			_convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtils.closeSpeaker(me);
					ImageView _audioView = (ImageView) _convertView.findViewById(R.id.audio_image);
					AudioTool _tp = (AudioTool) _audioView.getTag();
					// Tapping the clip that is already playing stops it and returns, so a tap
					// toggles playback; tapping another clip stops the current one and plays the
					// new one.
					if (tp != null && tp._animaition != null && tp._animaition.isRunning()) {
						tp.stop();
						if (tp.equals(_tp)) {
							return;
						}
					}
					tp = _tp;
					// The clip view's tag holds its length in seconds; a length of 0 means nothing
					// is played.
					final int _mSecond = (Integer) _convertView.getTag();
					if (_mSecond == 0)
						return;
					if (audioTempFile == null)
						return;
					final ImageView _pbBg = (ImageView) _convertView.findViewById(R.id.pb_audio_bg);
					final int mWidth = _pbBg.getWidth();
					tp.ah.setOnComplateListener(new AudioHelper.OnComplateListener() {
						@Override
						public void onCompletion() {
							tp.stop();
						}
					});
					final ImageView pb = (ImageView) _convertView.findViewById(R.id.pb_audio);
					tp.ah.setOnProgressListener(new AudioHelper.OnProgressListener() {
						@Override
						public void onProgressComplated(int p) {
							LayoutParams param = pb.getLayoutParams();
							// Grows the bar in proportion to progress in milliseconds, e.g. a 200
							// pixel track, a 5 second clip and p of 2500 give 200*2500/5000 = 100
							// pixels.
							param.width = mWidth * p / (_mSecond * 1000);
							pb.setLayoutParams(param);
						}
					});
					tp.start(audioTempFile);
				}
			});
			LayoutParams _lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			editPanel.addView(_convertView, _lp);
			setNum(audioNum, 1);
		}
	}

	private GridView imgPanel = null;

	private void initImgWall() {
		closeKeyWord();
		hideMap();
		if (mFlag != 2) {
			mFlag = 2;
			editPanel.removeAllViews();
			if (imgPanel == null) {
				LayoutInflater _layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				imgPanel = (GridView) _layoutInflater.inflate(R.layout.topic_editimg_panel, null);
				imgPanel.setOnItemClickListener(new OnItemClickListener() {
					PopupWinDialog pop = null;

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Only the null add slot opens the photo source dialog; at most six images
						// are allowed, and the dialog is built once and reused.
						if (images.size() <= 6 && images.get(position) == null) {
							if (pop == null) {
								imageCrop.setCropHeight(PhoneUtils.DpToPix(me, 150));
								pop = imageCrop.getAppleDialog();
								pop.setTitle("选择照片方式");
							}
							pop.show(v);
						}
					}
				});
				imgPanel.setAdapter(new TopicImgEditAdapter(this, images, bigImages, true));
			}
			LayoutParams _params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			editPanel.addView(imgPanel, _params);
		}
	}

	private GridView atPanel = null;

	private void initAtWall() {
		closeKeyWord();
		hideMap();
		if (mFlag != 5) {
			mFlag = 5;
			editPanel.removeAllViews();
			if (atPanel == null) {
				LayoutInflater _layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				atPanel = (GridView) _layoutInflater.inflate(R.layout.topic_editimg_panel, null);
				// Reuses the image grid layout but with five columns for user headers.
				atPanel.setNumColumns(5);
				atPanel.setOnItemClickListener(new OnItemClickListener() {
					PopupWinDialog pop = null;

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Only the null add slot opens the menu; with ten users and the slot the
						// list is full. The item id chosen is passed to UserSelActivity as its
						// selection mode.
						if (users.size() <= 10 && users.get(position) == null) {
							if (pop == null) {
								pop = new PopupWinDialog(me, "请选择");
								final ArrayList<MenuItem<Object>> items = new ArrayList<MenuItem<Object>>();
								items.add(new MenuItem<Object>(0, "我的好友", 1));
								items.add(new MenuItem<Object>(2, "我关注的人", 0));
								pop.addMenuItems(items);
								pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
									public void onClick(int i, View v) {
										@SuppressWarnings("unchecked")
										MenuItem<Object> item = (MenuItem<Object>) v.getTag();
										switch (item.getId()) {
										case 0:
											UserSelActivity.show(me, 0);
											break;
										case 1:
											UserSelActivity.show(me, 1);
											break;
										case 2:
											UserSelActivity.show(me, 2);
											break;
										default:
											break;
										}
										// Dismisses after any choice, including an unmatched id
										// that starts nothing.
										pop.dismiss();
									}

								});
							}
							pop.show(v);
						}
					}
				});
				atPanel.setAdapter(new TopicImgEditAdapter(this, users, uids, false));
			}
			LayoutParams _params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			editPanel.addView(atPanel, _params);
		}
	}
	
	private ArrayList<String> mData = null;
	private GridView facePanel = null;

	public void initFaceWall() {
		closeKeyWord();
		hideMap();
		if (mFlag != 4) {
			mFlag = 4;
			editPanel.removeAllViews();
			if (facePanel == null) {
				LayoutInflater _layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				facePanel = (GridView) _layoutInflater.inflate(R.layout.face_wall, null);
				// The face list is loaded once and kept for later taps.
				if (mData == null)
					mData = PhoneDAO.getFaceList(this);
				facePanel.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						SpannableStringBuilder bsBuilder = new SpannableStringBuilder();
						// Appends the chosen face text after the existing content and replaces the
						// whole field text with the result.
						bsBuilder.append(editText.getText()).append(PXUtils.getFaceText(me, mData.get(position)));
						editText.setText(bsBuilder);
					}
				});
				facePanel.setAdapter(new FaceAdapter(this, mData));
			}
			LayoutParams _params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			editPanel.addView(facePanel, _params);
		}
	}

	public void initVedioWall() {
		closeKeyWord();
		hideMap();
		if (mFlag != 6) {
			mFlag = 6;
			// With a video attached the tab shows its preview; otherwise it shows the record and
			// pick buttons.
			if (video != null)
				initVideos();
			else {
				editPanel.removeAllViews();
				if (vedioPanel == null) {
					LayoutInflater _layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					vedioPanel = (ViewGroup) _layoutInflater.inflate(R.layout.topic_editvideo_panel, null);
					View btn1 = vedioPanel.findViewById(R.id.btn_video_camrea);
					btn1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(TopicEditActivity.this.me, VidioActivity.class);
							TopicEditActivity.this.me.startActivityForResult(intent, RequestCode.VIDEO_CODE);
						}
					});
					View btn2 = vedioPanel.findViewById(R.id.btn_video_files);
					btn2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							PhoneUtils.isOtherApp = true;
							// 打开文件管理器
							Intent intent = new Intent();
							intent.setType("video/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							TopicEditActivity.this.me.startActivityForResult(Intent.createChooser(intent, "Complete action using"), RequestCode.PICK_VIDEO_CODE);
						}
					});
				}
				LayoutParams _params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				editPanel.addView(vedioPanel, _params);
				setNum(videoNum, 0);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
		// Stops audio playback when the activity leaves the screen.
		if(tp != null){
			tp.stop();
		}
	}

	@Override
	protected void onPause() {
		// Location updates, the overlay and the map manager are stopped before super.onPause,
		// mirroring onResume, which starts them before super.onResume.
		PXApplication app = ((PXApplication) getApplication());
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		app.mBMapMan.stop();
		super.onPause();
		PXUtils.onPause(this);
	}

	@Override
	protected void onResume() {
		PXApplication app = ((PXApplication) getApplication());
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		app.mBMapMan.start();
		super.onResume();
		PXUtils.onResume(this);
	}

	MapView mMapView = null;
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;

	void initMap() {
		PXApplication app = ((PXApplication) this.getApplication());
		// The map manager lives on the application object and is created and initialized only
		// once, then reused by later screens.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapMan.init(app.mStrKey, new PXApplication.MyGeneralListener());
		}
		app.mBMapMan.start();
		// The manager must be started before MapActivity is initialized with it.
		super.initMapActivity(app.mBMapMan);

		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MySearchListener() {
			@Override
			public void onGetAddrResult(double x, double y, String city, String destrict, String street) {
				// Stores the coordinates as "x,y" and joins city, district and street, skipping
				// null parts, into the label shown by the location button.
				_locationPostion = new StringBuilder().append(x).append(",").append(y).toString();
				StringBuilder sb = new StringBuilder();
				if (city != null)
					sb.append(city);
				if (destrict != null)
					sb.append(destrict);
				if (street != null)
					sb.append(street);
				_locationCity = StringUtils.chagneToString(sb);
			}
		});

		mMapView = (MapView) findViewById(R.id.bmapView);
		/**
		 * 显示内置缩放控件
		 */
		mMapView.setBuiltInZoomControls(true);
		/**
		 * 缩放时继续绘制覆盖物
		 */
		mMapView.setDrawOverlayWhenZooming(true);
		/**
		 * 添加定位图层
		 */
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// Converts degrees to the integer microdegrees GeoPoint takes, e.g. latitude
					// 39.9 becomes 39900000.
					GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
					mMapView.getController().animateTo(pt);
					mSearch.reverseGeocode(pt);
				}
			}
		};
	}

	MKSearch mSearch = null;

	private void initLocation() {
		localNum = (TextView) findViewById(R.id.btn_location_num);
	}

	/**
	 * A count of zero or less clears the badge instead of showing a number.
	 */
	public void setNum(TextView tv, int num) {
		if (num > 0) {
			tv.setText(PXUtils.setCountText(me, "", num));
		} else {
			tv.setText(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == RequestCode.EDIT_IMG_CODE) {
				// Writes the edited image into the trailing null slot, then appends a new slot
				// only while fewer than six images exist; e.g. with five images and the slot at
				// index 5, the sixth fills it and no new slot is added.
				int size = images.size() - 1;
				if (this.images.get(size) == null) {
					this.images.set(size, data.getStringExtra("samllImg"));
					this.bigImages.set(size, data.getStringExtra("bigImg"));
				}
				if (size + 1 < 6) {
					this.images.add(null);
					this.bigImages.add(null);
				}
				initImages();
			} else if (imageCrop.capituredImage(requestCode, resultCode, data)) {
				Uri mImageCaptureUri = imageCrop.getImageCaptureUri();
				String filePath = null;
				// A camera capture already has a file URI; a gallery URI is resolved to a path
				// through the MediaStore DATA column.
				if (requestCode == ImageCrop.PICK_FROM_CAMERA) {
					filePath = mImageCaptureUri.getPath();
				} else {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = this.managedQuery(mImageCaptureUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					filePath = cursor.getString(column_index);
				}
				Intent intent = new Intent();
				intent.setClass(me, ImageEditActivity.class);
				intent.putExtra("imgUrl", filePath);
				startActivityForResult(intent, RequestCode.EDIT_IMG_CODE);
			} else if (requestCode == RequestCode.USER_SEL_CODE) {
				long[] ids = data.getLongArrayExtra("ids");
				// The null slot index is taken once, and each header is inserted at that index, so
				// the null slot stays last; uids gets the ids appended in order.
				int size = (users.size() - 1);
				for (long id : ids) {
					// Stops adding once the list holds ten users plus the slot, ignoring remaining
					// ids.
					if (users.size() >= 11)
						break;
					uids.add(id);
					users.add(size, PXUtils.getHeaderUrl(id));
				}
				initAtUsers();
				// Returns so nothing later in this method runs after the mention grid is
				// refreshed.
				return;
			} else if (requestCode == RequestCode.PICK_VIDEO_CODE) {
				// Any failure while resolving the picked video or making its thumbnails shows a
				// toast instead of crashing.
				try {
					Uri mVideoUri = data.getData();
					String[] proj = { MediaStore.Video.Media.DATA };
					Cursor cursor = this.managedQuery(mVideoUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					cursor.moveToFirst();
					TopicEditActivity.this.video = cursor.getString(column_index);
					Bitmap bitmpa = VidioUtil.getVideoThumbnail(TopicEditActivity.this.video, 300, 300, Thumbnails.MICRO_KIND);
					// Thumbnails go to fixed file names, so each newly chosen video overwrites the
					// previous preview files.
					TopicEditActivity.this.videoPreview = ZenvavanContext.saveBitmap(bitmpa, "temp_video_edit.jpg");
					TopicEditActivity.this.videoPic = ZenvavanContext.saveBitmap(ImageUtil.zoomBitmap(bitmpa, 240), "temp_small_video_edit.jpg");
					TopicEditActivity.this.initVideos();
				} catch (Exception e) {
					MessageBox.toast(me, "导入失败.");
				}
			} else if (requestCode == RequestCode.VIDEO_CODE) {
				// A recorded video returns its path directly in the result extra, so no MediaStore
				// lookup is needed.
				TopicEditActivity.this.video = data.getStringExtra("videoPath");
				Bitmap bitmpa = VidioUtil.getVideoThumbnail(TopicEditActivity.this.video, 300, 300, Thumbnails.MICRO_KIND);
				TopicEditActivity.this.videoPreview = ZenvavanContext.saveBitmap(bitmpa, "temp_video_edit.jpg");
				TopicEditActivity.this.videoPic = ZenvavanContext.saveBitmap(ImageUtil.zoomBitmap(bitmpa, 240), "temp_small_video_edit.jpg");
				this.initVideos();
			}
		}
	}

	/**
	 * Shows the chosen video's small thumbnail with a delete button and sets the video badge to
	 * one.
	 */
	private void initVideos() {
		if (video != null) {
			editPanel.removeAllViews();
			final View _convertView = getLayoutInflater().inflate(R.layout.topic_editvideo_item, null);
			ImageView _imageView = (ImageView) _convertView.findViewById(R.id.img_preview);
			_imageView.setImageBitmap(BitmapCache.getInstance().getBitmap(videoPic));
			ImageView _btnDel = (ImageView) _convertView.findViewById(R.id.btn_delete);
			_btnDel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TopicEditActivity.this.video = null;
					TopicEditActivity.this.videoPic = null;
					TopicEditActivity.this.videoPreview = null;
					// Clears all three video fields and forces mFlag to -1 so initVedioWall shows
					// the record and pick buttons again.
					mFlag = -1;
					initVedioWall();
				}
			});
			LayoutParams _lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			editPanel.addView(_convertView, _lp);
			setNum(videoNum, 1);
		}
	}

	public void initImages() {
		// Refreshes the image grid and counts the non-null entries, so the add slot never counts
		// toward the badge; imgPanel exists here because images can only be added from that grid.
		if (images != null) {
			((BaseAdapter) imgPanel.getAdapter()).notifyDataSetChanged();
			int size = 0;
			for (String img : images) {
				if (img != null)
					size++;
			}
			setNum(cameraNum, size);
		} else
			return;
	}

	public void initAtUsers() {
		if (uids != null) {
			((BaseAdapter) atPanel.getAdapter()).notifyDataSetChanged();
			setNum(atNum, uids.size());
		}
	}

	private MediaRecorder mRecorder = null;
	private ViewGroup audioPanel = null;
	private String audioTempFile = null;
	private ViewGroup vedioPanel = null;

}
