/*
 * Shows a post's media inside the multimedia_panel layout: a top picture that is either a video
 * cover or the first of several images, plus an optional audio button showing its length. initData
 * decides which parts are visible and which click listeners are set. onClick then opens the image
 * viewer, starts video playback or hands the audio views to the caller. VideoPlayListener can take
 * over video playback, and AudioPlayListener handles audio playback; with no audio listener set,
 * the audio button does nothing.
 */
package com.zenvavan.px.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.VideoPlayerActivity;
import com.zenvavan.px.ViewImgActivity;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.FileDownloading;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class MultimediaPanel extends RelativeLayout implements View.OnClickListener {

	private Activity me;
	private TextView btnMediaIcon;
	private ImageView pic;
	private View topMediaPanel;
	private ImageView audioIcon2;
	private ImageView audioIcon;
	private TextView tvAudio;
	private View audioPanel;
	private ProgressBar audioPb;
	private View tvBlank;

	private String videoFile;
	private ProgressBar loadPb;
	private String[] topicImgs;

	public MultimediaPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultimediaPanel(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Requires an Activity context; the cast fails for any other Context.
		me = (Activity) context;
		ViewGroup vg = (ViewGroup) me.getLayoutInflater().inflate(
				R.layout.multimedia_panel, null);
		tvAudio = (TextView) vg.findViewById(R.id.audio_image);
		audioIcon = (ImageView) vg.findViewById(R.id.audio_icon);
		audioIcon2 = (ImageView) vg.findViewById(R.id.audio_icon2);
		audioPanel = vg.findViewById(R.id.audio_panel);
		audioPanel.setOnClickListener(this);
		tvBlank = vg.findViewById(R.id.tv_blank);
		pic = (ImageView) vg.findViewById(R.id.pic);
		btnMediaIcon = (TextView) vg.findViewById(R.id.btn_voice);
		topMediaPanel = vg.findViewById(R.id.adv_panel);
		audioPb = (ProgressBar) vg.findViewById(R.id.audio_pb);
		loadPb = (ProgressBar) vg.findViewById(R.id.audio_progress);
		// loadPb starts INVISIBLE, keeping its layout space, and is passed to AudioPlayListener
		// along with the other audio views.
		loadPb.setVisibility(View.INVISIBLE);
		addView(vg);
	}

	/**
	 * A video cover wins over images: with videoImg set, images are ignored, and with neither the
	 * whole top panel is hidden. The picture height is three quarters of the first value from
	 * PhoneUtils.getDisplyer, e.g. 720 gives 540.
	 */
	public void initData(String extInfo, String[] imges, String videoImg,
			String videoUrl, String audioUrl) {
		int size;
		if (StringUtils.isNotBlank(videoImg)) {
			ZenvavanContext.loadSDCardIcon(me, pic, videoImg);
			pic.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					PhoneUtils.getDisplyer(me)[0] * 3 / 4));
			btnMediaIcon.setBackgroundResource(R.drawable.video_begin);
			btnMediaIcon.setText("");
			btnMediaIcon.setOnClickListener(this);
			videoFile = videoUrl;
		} else if (imges != null && imges.length > 0) {
			topicImgs = imges;
			String img = topicImgs[0];
			ZenvavanContext.loadSDCardIcon(me, pic, img);
			pic.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					PhoneUtils.getDisplyer(me)[0] * 3 / 4));
			size = topicImgs.length;
			// With several images the badge shows the count, e.g. 3 images show "3"; a single
			// image hides the badge.
			if (size > 1) {
				btnMediaIcon.setText(String.valueOf(size));
			} else {
				btnMediaIcon.setVisibility(View.GONE);
			}
			// The picture is clickable only in this branch, which is also the only place topicImgs
			// is set, so the pic case in onClick finds it non-null.
			pic.setOnClickListener(this);
		} else {
			topMediaPanel.setVisibility(View.GONE);
		}

		// 如果audioUrl为空则隐藏语音区域
		if (StringUtils.isEmpty(audioUrl)) {
			audioPanel.setVisibility(View.GONE);
			tvBlank.setVisibility(View.GONE);
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> audio = null;
			// The duration comes from the "audio" entry of extInfo parsed as JSON, and its
			// "second" value is shown with two apostrophes, e.g. 12 becomes 12''. Without extInfo
			// or that entry, a fixed label is shown instead.
			if (extInfo != null) {
				audio = (HashMap<String, Object>) JsonHelper.getObject(extInfo, HashMap.class).get(
						"audio");
			}
			if (audio == null) {
				tvAudio.setText("播放");
			} else {
				tvAudio.setText(audio.get("second") + "''");
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					PhoneUtils.DpToPix(me, 80), PhoneUtils.DpToPix(me, 36));
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// Aligns the audio button's bottom with the tv_blank spacer when top media is shown; a
			// 0 anchor clears that rule, leaving the button only centred horizontally.
			if (topMediaPanel.getVisibility() == View.VISIBLE) {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tv_blank);
			} else {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
			}
			int m = PhoneUtils.DpToPix(me, 5);
			lp.setMargins(m, m, m, m);
			audioPanel.setLayoutParams(lp);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Reachable only when initData found a video cover, since that branch alone sets this
		// listener. Without a VideoPlayListener, it downloads videoFile into the video cache dir
		// and opens VideoPlayerActivity with the local path.
		case R.id.btn_voice:
			if (videoPlayListener != null) {
				videoPlayListener.doPlay();
			} else {
				FileDownloading fileLoad = new FileDownloading(me,
						btnMediaIcon, ZenvavanContext.getVideoCacheDir());
				fileLoad.setOnComplationLoading(new FileDownloading.OnComplationLoading() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onDownloaded(String filePath, boolean isNotDown) {
						VideoPlayerActivity.show(me, filePath);
					}

					@Override
					public void progress(long progress, long size) {
					}

				});
				fileLoad.start(videoFile);
			}
			break;
		case R.id.audio_panel:
			if (audioPlayListener != null) {
				audioPlayListener.doPlay(v, audioPb, tvAudio, audioIcon,
						audioIcon2, loadPb);
			}
			break;
		case R.id.pic:
			// Copies the image URLs into a new array and opens ViewImgActivity with all of them.
			String[] urls = new String[topicImgs.length];
			for (int i = 0; i < topicImgs.length; i++) {
				urls[i] = topicImgs[i];
			}
			ViewImgActivity.show(me, urls);
			break;
		}
	}

	private AudioPlayListener audioPlayListener;

	private VideoPlayListener videoPlayListener;

	public interface AudioPlayListener {
		public void doPlay(View v, ProgressBar audioPb, TextView tvAudio,
				ImageView audioIcon, ImageView audioIcon2, ProgressBar loadPb);
	}

	public interface VideoPlayListener {
		public void doPlay();
	}

	public void setAudioPlayListener(AudioPlayListener audioPlayListener) {
		this.audioPlayListener = audioPlayListener;
	}

	public void setVideoPlayListener(VideoPlayListener videoPlayListener) {
		this.videoPlayListener = videoPlayListener;
	}

}
