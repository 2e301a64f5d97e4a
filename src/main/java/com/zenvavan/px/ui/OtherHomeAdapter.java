/*
 * Binds one topic per row. Each row has author avatar and name, time, an optional repost line,
 * text, up to three images, a video preview, an audio badge, and comment and repost counts. Every
 * optional part is shown or hidden on each bind, so recycled rows drop the previous topic's
 * content. The adapter loads no images itself: every request goes through loadImg to the host's
 * listener. Taps go to the host's subject listener.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 话题列表(空间/@我/最新分享)：作者、时间、转载来源、内容、图片、视频、语音、评论转载数。
 * 子项 0 作者头像，1 被转载的原作者，obj[0] 为用户id；图片由宿主加载，params[0] 为默认图片id
 */
public class OtherHomeAdapter extends MapListAdapter {
	private Context me;

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private TextView time;
		private TextView from;
		private TextView content;
		private LinearLayout imgPanel;
		private ImageView videoPreview;
		private View audioPanel;
		private TextView audioSecond;
		private TextView commentCount;
		private TextView reprintCount;
	}

	public OtherHomeAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
		this.me = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.home_topic_panel, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.from = (TextView) convertView.findViewById(R.id.content_txt_top);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.imgPanel = (LinearLayout) convertView.findViewById(R.id.img_panel);
			cache.videoPreview = (ImageView) convertView.findViewById(R.id.video_preview);
			cache.audioPanel = convertView.findViewById(R.id.audio_panel);
			cache.audioSecond = (TextView) convertView.findViewById(R.id.tv_audio_second);
			cache.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
			cache.reprintCount = (TextView) convertView.findViewById(R.id.reprint_count);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}

		final String uid = StringUtils.chagneToString(data.get("uid"));
		// The default avatar is set before the request, so a recycled row does not show the
		// previous author while loading. It also stays in place when no load listener is set.
		cache.icon.setImageResource(R.drawable.user_head);
		// uid must be numeric, because Long.valueOf throws NumberFormatException otherwise.
		loadImg(cache.icon, PXUtils.getHeaderUrl(Long.valueOf(uid)), position, R.drawable.user_head);
		cache.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener field is read at click time, so a listener set after binding still
				// receives the tap.
				if (onItemSubjectClickListener != null) {
					onItemSubjectClickListener.onClick(v, position, 0, uid);
				}
			}
		});
		cache.name.setText(StringUtils.chagneToString(data.get("nickname")));
		// Casting to Number accepts whichever numeric type the JSON parser produced, Integer or
		// Long. A missing createtime throws NullPointerException.
		cache.time.setText(PXUtils.parseTime(((Number) data.get("createtime")).longValue()));

		// 转载的话题显示原作者
		final String fromUserId = StringUtils.chagneToString(data.get("fromUserId"));
		if (StringUtils.isBlank(fromUserId)) {
			cache.from.setVisibility(View.GONE);
		} else {
			cache.from.setVisibility(View.VISIBLE);
			cache.from.setText("转载自 " + StringUtils.chagneToString(data.get("fromNickname")));
			cache.from.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemSubjectClickListener != null) {
						onItemSubjectClickListener.onClick(v, position, 1, fromUserId);
					}
				}
			});
		}

		String topicContent = StringUtils.chagneToString(data.get("topicContent"));
		if (StringUtils.isEmpty(topicContent)) {
			cache.content.setVisibility(View.GONE);
		} else {
			cache.content.setVisibility(View.VISIBLE);
			cache.content.setText(PXUtils.getFaceText(me, topicContent));
		}

		// Thumbnails are added as child views, so the panel is emptied first. Otherwise a recycled
		// row would keep the last topic's images next to the new ones.
		cache.imgPanel.removeAllViews();
		String topicImg = StringUtils.chagneToString(data.get("topicImg"));
		if (StringUtils.isBlank(topicImg)) {
			cache.imgPanel.setVisibility(View.GONE);
		} else {
			cache.imgPanel.setVisibility(View.VISIBLE);
			int size = PhoneUtils.DpToPix(me, 80);
			// Image URLs are joined by '*', and split takes a regex, hence the escape. Only the
			// first three parts are shown: "a*b*c*d" yields four parts but only three 80dp square
			// thumbnails, each with a 5dp right margin.
			String[] imgs = topicImg.split("\\*");
			for (int i = 0; i < imgs.length && i < 3; i++) {
				ImageView iv = new ImageView(me);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.setMargins(0, 0, PhoneUtils.DpToPix(me, 5), 0);
				cache.imgPanel.addView(iv, lp);
				loadImg(iv, imgs[i], position, 0);
			}
		}

		String videoImg = StringUtils.chagneToString(data.get("topicVideoImg"));
		if (StringUtils.isBlank(videoImg)) {
			cache.videoPreview.setVisibility(View.GONE);
		} else {
			cache.videoPreview.setVisibility(View.VISIBLE);
			// The preview is cleared first, so a recycled row does not show the previous video
			// frame while the new one loads.
			cache.videoPreview.setImageDrawable(null);
			loadImg(cache.videoPreview, videoImg, position, 0);
		}

		if (StringUtils.isBlank(StringUtils.chagneToString(data.get("topicAudio")))) {
			cache.audioPanel.setVisibility(View.GONE);
		} else {
			cache.audioPanel.setVisibility(View.VISIBLE);
			// The badge text comes from extInfo, not from the topicAudio value itself.
			cache.audioSecond.setText(getAudioSecond(StringUtils.chagneToString(data.get("extInfo"))));
		}

		cache.commentCount.setText("评论 " + StringUtils.chagneToString(data.get("commentNum")));
		cache.reprintCount.setText("转载 " + StringUtils.chagneToString(data.get("reprintNum")));
		return convertView;
	}

	private void loadImg(ImageView iv, String url, int position, int defImg) {
		if (onLoadImgListener != null) {
			onLoadImgListener.onLoadImg(iv, url, position, defImg);
		}
	}

	@SuppressWarnings("unchecked")
	private String getAudioSecond(String extInfo) {
		if (StringUtils.isNotBlank(extInfo)) {
			HashMap<String, Object> audio = (HashMap<String, Object>) JsonHelper.getObject(extInfo, HashMap.class).get("audio");
			if (audio != null) {
				return audio.get("second") + "''";
			}
		}
		return "语音";
	}
}
