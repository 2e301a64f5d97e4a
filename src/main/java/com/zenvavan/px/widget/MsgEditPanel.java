/*
 * Builds a chat input bar from the comm_msg_edit layout that switches between typing and
 * hold-to-record voice, and can open a tool grid or an emoji grid below it. One click listener
 * routes every button by view id. Typed text goes out through OnSubmitLisenter, and a finished
 * recording goes out as a file path through OnCompletedAudioListener. The shared panel view hosts
 * either the tool grid or editPanel with the emoji grid, and opening one hides the other. The
 * recording popup and its animation are built once in init and reused by every press on the record
 * button.
 */
package com.zenvavan.px.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.ui.FaceAdapter;
import com.zenvavan.px.util.AudioUtil;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MsgEditPanel extends LinearLayout {
	public EditText input;
	private ImageView btnAudio;
	private View btnMedia;
	private View btnAdd;
	public View btnSend;
	public View panel;
	private ViewGroup editPanel;
	public GridView tools;
	private GridView facePanel;
	public SimpleAdapter adapter;
	private Activity me;
	/**
	 * Backing list for adapter; each map is read through the "icon" and "caption" keys, which the
	 * adapter binds to the icon and caption views of comm_msg_toolitem.
	 */
	public ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	private TextView caption = null;
	private PopupWindow pop;
	private AnimationDrawable ad;
	private OnCompletedAudioListener onCompletedAudioListener;

	public MsgEditPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MsgEditPanel(Context context) {
		super(context);
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context) {
		// The cast means the panel can only be created with an Activity context; any other Context
		// throws ClassCastException here.
		me = (Activity) context;
		LayoutInflater inflater = me.getLayoutInflater();
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.comm_msg_edit,
				null);
		btnAudio = (ImageView) view.findViewById(R.id.btn_audio);
		btnAudio.setOnClickListener(onClickListener);
		btnAdd = view.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(onClickListener);
		btnSend = view.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(onClickListener);
		input = (EditText) view.findViewById(R.id.content);
		input.setOnClickListener(onClickListener);
		btnMedia = view.findViewById(R.id.btn_media);
		btnMedia.setOnClickListener(onClickListener);
		panel = view.findViewById(R.id.panel);
		editPanel = (ViewGroup) view.findViewById(R.id.edit_panel);
		tools = (GridView) view.findViewById(R.id.tools_panel);
		adapter = new SimpleAdapter(me, datas, R.layout.comm_msg_toolitem,
				new String[] { "icon", "caption" }, new int[] { R.id.icon,
						R.id.caption });

		tools.setAdapter(adapter);

		addView(view);
		// These run after every findViewById call because the touch handler and popup they set up
		// use btnMedia, caption, pop and ad.
		initAudio();
		initPop();
	}

	private void initPop() {
		pop = new PopupWindow(me);
		pop.setAnimationStyle(R.style.AnimationActivityDialog);
		pop.setWidth(LayoutParams.FILL_PARENT);
		pop.setHeight(LayoutParams.FILL_PARENT);

		View view = me.getLayoutInflater().inflate(R.layout.pop_audio, null);
		caption = (TextView) view.findViewById(R.id.caption);
		ImageView ipv = (ImageView) view.findViewById(R.id.progressBar1);
		// The background of progressBar1 in pop_audio must be an animation-list drawable, or this
		// cast fails.
		ad = (AnimationDrawable) ipv.getBackground();
		pop.setContentView(view);
	}

	private void show(View parent) {
		// The popup background is made fully transparent before showing; stopping the animation
		// before start makes it replay from the first frame on each press.
		pop.getBackground().setAlpha(0);
		pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
		ad.stop();
		ad.start();
	}

	private void dismiss() {
		if (pop.isShowing()) {
			pop.dismiss();
			ad.stop();
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			// Toggles voice and text mode. If the text box is hidden, text mode is restored and
			// the keyboard raised. Otherwise the box and send button are hidden, the
			// hold-to-record button is shown, the icon is swapped and the keyboard is closed.
			case R.id.btn_audio:
				closePanel();
				if (input.getVisibility() == View.GONE) {
					PhoneUtils.showKeyWord(input);
					showInput();
				} else {
					input.setVisibility(View.GONE);
					btnSend.setVisibility(View.GONE);
					btnMedia.setVisibility(View.VISIBLE);
					btnAudio.setImageResource(R.drawable.chat_text);
					PhoneUtils.closeKeyWord(me, input);
				}
				break;
			// Shows the tool grid rather than the emoji area, then opens the panel if it was
			// closed or closes it if open, so repeated taps toggle it.
			case R.id.btn_add:
				editPanel.setVisibility(View.GONE);
				tools.setVisibility(View.VISIBLE);
				if (panel.getVisibility() == View.GONE) {
					panel.setVisibility(View.VISIBLE);
				} else {
					closePanel();
				}
				PhoneUtils.closeKeyWord(me, input);
				break;
			case R.id.content:
				closePanel();
				break;
			// Text that StringUtils.isEmpty rejects is dropped without notifying the listener; on
			// send the box keeps its text, and clearText is what empties it.
			case R.id.btn_send:
				String s = String.valueOf(input.getText());
				if (!StringUtils.isEmpty(s)) {
					if (onSubmitLisenter != null) {
						onSubmitLisenter.onSubmit(s);
					}
					PhoneUtils.closeKeyWord(me, input);
				}
				break;
			}
		}
	};

	private void showInput() {
		input.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.VISIBLE);
		btnMedia.setVisibility(View.GONE);
		btnAudio.setImageResource(R.drawable.chat_audio);
		input.requestFocus();
	}

	public void closePanel() {
		panel.setVisibility(View.GONE);
	}

	/**
	 * Face list loaded from PhoneDAO the first time the emoji grid is built, then kept; grid item
	 * positions index into it.
	 */
	private ArrayList<String> mData;

	/**
	 * 初始化表情列表
	 */
	public void initFaceWall() {
		// Switches to text mode and replaces the panel content with the emoji grid; the panel's
		// own visibility is left unchanged.
		showInput();
		tools.setVisibility(View.GONE);
		editPanel.setVisibility(View.VISIBLE);
		// Emptying editPanel first means the cached grid has no parent when it is added again
		// below, which addView requires.
		editPanel.removeAllViews();
		// The grid, its click listener and its FaceAdapter are created only on the first call.
		if (facePanel == null) {
			facePanel = (GridView) ((LayoutInflater) me
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.face_wall, null);
			if (mData == null) {
				mData = PhoneDAO.getFaceList(me);
			}
			facePanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Appends the chosen face's text from PXUtils.getFaceText to the current
					// content and sets the combined text back into the box.
					SpannableStringBuilder bsBuilder = new SpannableStringBuilder();
					bsBuilder
							.append(input.getText())
							.append(PXUtils.getFaceText(me,
									mData.get(position)));
					input.setText(bsBuilder);
				}
			});
			facePanel.setAdapter(new FaceAdapter(me, mData));
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		editPanel.addView(facePanel, params);
	}

	private void initAudio() {
		btnMedia.setOnTouchListener(new View.OnTouchListener() {

			// Recording state lives in the listener so it carries from press to release; time is
			// the press timestamp, and isValid is false while the finger is above the button.
			private MediaRecorder mRecorder = null;
			private String audioTempFile = null;
			private long time = 0;
			private boolean isValid = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Stops any recorder still open from an earlier press before starting a new
					// one.
					if (mRecorder != null) {
						AudioUtil.getInstance().stopRecording(mRecorder);
						mRecorder = null;
					}
					File file = new File(ZenvavanContext.getAudioCacheDir(),
							String.valueOf(System.currentTimeMillis()) + ".m4a");

					audioTempFile = file.getAbsolutePath();
					try {
						mRecorder = AudioUtil.getInstance().startRecording(
								audioTempFile);
					} catch (IOException e) {
						e.printStackTrace();
					}

					v.setBackgroundResource(R.drawable.chat_blue);
					((TextView) btnMedia).setTextColor(me.getResources()
							.getColor(R.color.white));
					show(v);
					time = System.currentTimeMillis();
					isValid = true;
					break;

				case MotionEvent.ACTION_MOVE:
					// A negative y means the finger has moved above the button's top edge;
					// releasing there cancels the send, and moving back down re-arms it.
					if (event.getY() < 0) {
						isValid = false;
						caption.setTextColor(me.getResources().getColor(
								R.color.red));
						caption.setText("松开手指,取消发送");
					} else {
						isValid = true;
						caption.setTextColor(me.getResources().getColor(
								R.color.white));
						caption.setText("手指上滑,取消发送");
					}
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.chat_white2);
					((TextView) btnMedia).setTextColor(me.getResources()
							.getColor(R.color.title_text));
					caption.setTextColor(me.getResources()
							.getColor(R.color.white));
					caption.setText("手指上滑,取消发送");
					dismiss();
					// Presses shorter than 2000 ms only show a toast. For example, pressing at
					// 1000 and releasing at 2500 gives 1500 ms, and the block below then stops the
					// recorder without delivering.
					if ((System.currentTimeMillis() - time) < 2 * 1000) {
						MessageBox.toast(me, "录音时间太短");
					} else if (mRecorder != null && isValid) {
						AudioUtil.getInstance().stopRecording(mRecorder);
						mRecorder = null;
						if (onCompletedAudioListener != null) {
							onCompletedAudioListener
									.onCompleted(audioTempFile);
						}
					}
					// Stops the recorder in the remaining cases, too short or cancelled, so none
					// stays open after release.
					if (mRecorder != null) {
						AudioUtil.getInstance().stopRecording(mRecorder);
						mRecorder = null;
					}
					break;
				}
				// Returning false passes each event on to the view's own touch handling; init gave
				// btnMedia a click listener, making it clickable, so MOVE and UP keep arriving
				// after DOWN.
				return false;
			}
		});

	}

	public void clearText() {
		input.setText("");
	}

	public interface OnCompletedAudioListener {
		void onCompleted(String audioPath);
	}

	public interface OnSubmitLisenter {
		void onSubmit(String content);
	}

	private OnSubmitLisenter onSubmitLisenter;

	public void setOnCompletedAudioListener(
			OnCompletedAudioListener onCompletedAudioListener) {
		this.onCompletedAudioListener = onCompletedAudioListener;
	}

	public void setOnSubmitLisenter(OnSubmitLisenter onSubmitLisenter) {
		this.onSubmitLisenter = onSubmitLisenter;
	}

}
