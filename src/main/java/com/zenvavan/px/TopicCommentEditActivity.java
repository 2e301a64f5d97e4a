/*
 * Screen for writing a comment on a topic, or a reply to a named user, with text, emoji faces and
 * one recorded voice clip, sent as a form when saved. One bottom panel, editPanel, holds either
 * the face grid or the audio tools, and mFlag remembers which one is shown so a repeated tap does
 * nothing. Holding the record button writes a clip whose path is kept in audioTempFile. Once a
 * clip exists, initAuidos swaps in a playback row whose TaskParams drives the player and the
 * animated icon, and tp tracks the row last started. Saving posts the text, topicId and any clip
 * with its length, then finishes with RESULT_OK.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.AudioProperty;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.FaceAdapter;
import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.AudioUtil;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.RequestCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 名称：TopicCommentEditActivity.java 描述：话题的评论编辑
 * 
 */
public class TopicCommentEditActivity extends BaseActivity implements
		View.OnClickListener {
	ViewGroup editFrame;
	ViewGroup editPanel;
	EditText editText;
	TopicCommentEditActivity me = this;
	/**
	 * 0 at start, 3 while the audio tools are shown, 4 while faces are shown, and -1 after a clip
	 * is deleted so initAudio rebuilds the panel.
	 */
	private int mFlag = 0;
	private ArrayList<String> mData = null;
	private GridView facePanel = null;
	private ViewGroup audioPanel = null;
	private TextView audioNum;
	private InputMethodManager imm;
	/**
	 * Path of the current recording; null means no clip, which both saving and initAudio check.
	 */
	private String audioTempFile = null;
	/**
	 * Playback state last started from a clip row, used to stop it before another play or on
	 * delete.
	 */
	public TaskParams tp = null;
	private String topicId;
	private String nickname;
	/**
	 * 0 posts a plain comment; any other value posts a reply that includes nickname.
	 */
	private int type;

	public static void show(Activity activity, String tid) {
		Intent intent = new Intent();
		intent.setClass(activity, TopicCommentEditActivity.class);
		intent.putExtra("tid", tid);
		activity.startActivityForResult(intent, RequestCode.COMMENT_EDIT_CODE);
	}

	public static void show(Activity activity, String tid, int type,
			String nickName) {
		Intent intent = new Intent();
		intent.setClass(activity, TopicCommentEditActivity.class);
		intent.putExtra("tid", tid);
		intent.putExtra("type", type);
		intent.putExtra("nickname", nickName);
		activity.startActivityForResult(intent, RequestCode.COMMENT_EDIT_CODE);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topic_comment_edit);
		Intent intent = getIntent();
		topicId = intent.getStringExtra("tid");
		type = intent.getIntExtra("type", 0);
		nickname = intent.getStringExtra("nickname");
		init();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void init() {
		editFrame = (ViewGroup) findViewById(R.id.edit_frame);
		editPanel = (ViewGroup) findViewById(R.id.edit_panel);
		editText = (EditText) findViewById(R.id.content);
		// Touching the text hides the tool frame; returning false lets the EditText still handle
		// the touch.
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editFrame.setVisibility(View.GONE);
				return false;
			}
		});
		audioNum = (TextView) findViewById(R.id.btn_voice_num);

		findViewById(R.id.btn_face).setOnClickListener(this);
		findViewById(R.id.btn_voice).setOnClickListener(this);

		findViewById(R.id.save_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_face:
			initFaceWall();
			break;
		case R.id.btn_voice:
			initAudio();
			break;
		case R.id.cancel:
			me.setResult(RESULT_CANCELED);
			me.finish();
			break;
		case R.id.save_btn:
			new AsyncFormAction(me, R.id.edit_frame, new RequestModel(true)) {

				@Override
				public boolean start() {
					// The endpoint depends on type, and only the reply endpoint also gets
					// toNickname.
					if (type == 0) {
						this.setUrl("http://www.training.example/pxs/topic/TopicCommentController/addTopicComment.htm");
					} else {
						this.setUrl("http://www.training.example/pxs/topic/TopicCommentController/addTopicCommentReply.htm");
						addParam("toNickname", nickname);
					}
					Editable content = editText.getText();
					if (content != null) {
						this.addParam("content", String.valueOf(content));
					}
					addParam("topicId", topicId);
					// The clip is sent as a file together with its length in seconds from
					// PXUtils.getAudioProperty.
					if (audioTempFile != null) {
						addParam("audio", new File(audioTempFile));
						AudioProperty ap = PXUtils
								.getAudioProperty(audioTempFile);
						addParam("audioSize", ap.getSecond() + "");
					}
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					// After the post succeeds the caller gets RESULT_OK with an empty Intent and
					// the editor closes.
					MessageBox.alert(me, "操作成功。");
					TopicCommentEditActivity.this.me.setResult(RESULT_OK,
							new Intent());
					TopicCommentEditActivity.this.me.finish();
				}
			}.start();
			break;
		default:
			break;
		}
	}

	private void closeKeyWord() {
		// Hides the keyboard before a tool panel is shown in its place.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Makes the frame and the panel visible so the selected tool can appear.
	 */
	public void hideMap() {
		editPanel.setVisibility(View.VISIBLE);
		editFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Recorder in use; it is non-null only between a press and its release on the record button.
	 */
	private MediaRecorder mRecorder = null;

	private void initAudio() {
		closeKeyWord();
		hideMap();
		// Already showing audio tools, so nothing is rebuilt.
		if (mFlag == 3)
			return;
		mFlag = 3;
		// With an existing clip the playback row is shown instead of the record button.
		if (audioTempFile != null) {
			initAuidos();
		} else {
			editPanel.removeAllViews();
			// The record panel is inflated and wired once, then reused each time it is added
			// again.
			if (audioPanel == null) {
				audioPanel = (ViewGroup) ((LayoutInflater) me
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.topic_editaudio_panel, null);
				audioPanel.findViewById(R.id.btn_audio).setOnTouchListener(
						new View.OnTouchListener() {
							private long time = 0;

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// 开始录音处理
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// Each press stops any leftover recorder and records to a new
									// .m4a file in the audio cache directory, named by the current
									// time in milliseconds.
									if (mRecorder != null) {
										AudioUtil.getInstance().stopRecording(
												mRecorder);
										mRecorder = null;
									}
									File file = new File(
											ZenvavanContext.getAudioCacheDir(),
											String.valueOf(System
													.currentTimeMillis())
													+ ".m4a");
									audioTempFile = file.getAbsolutePath();
									// If recording fails to start the error is only printed, while
									// the path stays set.
									try {
										mRecorder = AudioUtil.getInstance()
												.startRecording(audioTempFile);
									} catch (IOException e) {
										e.printStackTrace();
									}
									v.setBackgroundResource(R.drawable.audio_doing);
									time = System.currentTimeMillis();
									break;
								case MotionEvent.ACTION_UP:
									v.setBackgroundResource(R.drawable.audio_start);
									// A hold shorter than 1000 ms is thrown away: a 600 ms press
									// shows the toast, stops the recorder and clears the path.
									if ((System.currentTimeMillis() - time) < 1000) {
										MessageBox
												.toast(me, "录音时间太短");
										AudioUtil.getInstance().stopRecording(
												mRecorder);
										mRecorder = null;
										audioTempFile = null;
										break;
									}
									// A long enough hold stops recording and replaces the button
									// with the playback row.
									if (mRecorder != null) {
										AudioUtil.getInstance().stopRecording(
												mRecorder);
										initAuidos();
										mRecorder = null;
									}
									break;
								}
								return false;
							}
						});
			}
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			editPanel.addView(audioPanel, params);
			// Zero clears the clip counter label.
			setNum(audioNum, 0);
		}
	}

	/**
	 * Playback state for one clip row, tying an AudioHelper player to the row's icon and its frame
	 * animation.
	 */
	public class TaskParams {
		private AudioHelper ah;
		private AnimationDrawable _animaition;
		private ImageView icon;

		/**
		 * The icon is reset only while the animation runs, but the player is stopped in every
		 * case.
		 */
		public void stop() {
			if (_animaition.isRunning()) {
				_animaition.stop();
				_animaition.selectDrawable(0);
				icon.setImageResource(R.drawable.video_begin);
			}
			ah.stopPlayer();
		}

		/**
		 * The animated icon loops only after the player starts; on an exception the error is
		 * printed and the icon stays unchanged.
		 */
		public void start(String file) {
			try {
				ah.startPlayer(file);
				icon.setImageDrawable(_animaition);
				_animaition.setOneShot(false);
				_animaition.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void initAuidos() {
		if (audioTempFile != null) {
			editPanel.removeAllViews();
			LayoutInflater mInflater = getLayoutInflater();
			final String file = audioTempFile;

			final View convertView = mInflater.inflate(
					R.layout.replay_audio_item, null);
			final ImageView audioIcon = (ImageView) convertView
					.findViewById(R.id.audio_image);
			// Both references take the icon's drawable before it is replaced by voice_green, so
			// they keep the animation that start later puts back.
			AnimationDrawable _animaition = (AnimationDrawable) audioIcon
					.getDrawable();
			TaskParams tps = new TaskParams();
			tps._animaition = (AnimationDrawable) audioIcon.getDrawable();
			tps.ah = new AudioHelper();
			tps.icon = audioIcon;
			// The tag holds this row's TaskParams so the click handler can tell whether tp belongs
			// to this row.
			audioIcon.setTag(tps);

			audioIcon.setImageResource(R.drawable.voice_green);
			_animaition.stop();
			_animaition.selectDrawable(0);

			final TextView tvAudio = (TextView) convertView
					.findViewById(R.id.tv_audio_second);
			final ImageView pb = (ImageView) convertView
					.findViewById(R.id.pb_audio);
			ImageView deleteBtn = (ImageView) convertView
					.findViewById(R.id.btn_delete);
			// Delete stops playback, clears the path and sets mFlag to -1 so initAudio is not
			// skipped and shows the record button again.
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (tp != null) {
						tp.stop();
					}
					mFlag = -1;
					audioTempFile = null;
					initAudio();
				}
			});
			AudioProperty ap = PXUtils.getAudioProperty(file);
			// Duration label: "5秒" for a 5 second clip, or just "秒" when no property could be
			// read.
			String s = "秒";
			int second = 0;
			if (ap != null) {
				second = ap.getSecond();
				s = second + s;
			}
			final int mSecond = second;
			tvAudio.setText(s);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			editPanel.addView(convertView, lp);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 播放或停止音频
					if (tp != null && tp._animaition.isRunning()) {
						tp.stop();
						if (tp == audioIcon.getTag()) {
							return;
						}
					}
					// A clip of zero seconds is never played, which also keeps the progress
					// division below off a zero divisor.
					if (mSecond != 0) {
						final ImageView pb_bg = (ImageView) convertView
								.findViewById(R.id.pb_audio_bg);
						final int mWidth = pb_bg.getWidth();
						tp = (TaskParams) audioIcon.getTag();
						tp.ah.setOnComplateListener(new AudioHelper.OnComplateListener() {

							@Override
							public void onCompletion() {
								tp.stop();
							}
						});
						tp.ah.setOnProgressListener(new AudioHelper.OnProgressListener() {

							@Override
							public void onProgressComplated(int p) {
								android.view.ViewGroup.LayoutParams param = pb
										.getLayoutParams();
								// Progress width scales the background width by p over the clip
								// length in milliseconds: width 300, 5 s clip, p 2000 gives 120.
								param.width = mWidth * p / (mSecond * 1000);
								pb.setLayoutParams(param);
							}
						});
						tp.start(file);
					}
				}
			});
			// A count of 1 marks that one clip is attached.
			setNum(audioNum, 1);
		}
	}

	public void initFaceWall() {
		closeKeyWord();
		hideMap();
		if (mFlag == 4) {
			return;
		}
		mFlag = 4;
		editPanel.removeAllViews();
		// The face grid and its list are built once and reused on later visits.
		if (facePanel == null) {
			facePanel = (GridView) ((LayoutInflater) me
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.face_wall, null);
			if (mData == null) {
				mData = PhoneDAO.getFaceList(this);
			}
			facePanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The chosen face text is appended after the existing text rather than at the
					// cursor, and the whole field is replaced.
					SpannableStringBuilder bsBuilder = new SpannableStringBuilder();
					bsBuilder.append(editText.getText()).append(
							PXUtils.getFaceText(me, mData.get(position)));
					editText.setText(bsBuilder);
				}
			});
			FaceAdapter fa = new FaceAdapter(this, mData);
			facePanel.setAdapter(fa);
		}
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		editPanel.addView(facePanel, params);
	}

	/**
	 * Positive counts are shown through PXUtils.setCountText; zero or less clears the label.
	 */
	public void setNum(TextView tv, int num) {
		if (num > 0) {
			tv.setText(PXUtils.setCountText(me, "", num));
		} else {
			tv.setText(null);
		}
	}
}
