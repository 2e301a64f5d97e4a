// Stand-in for the old Umeng social SDK's com.umeng.socialize.controller.UMServiceFactory: shares are not sent.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * postShare calls onStart, then onComplete with -1, before returning; the SDK posts asynchronously
 * and reports 200 on success.
 */
public class UMServiceFactory {
	private static final int ST_CODE_NOT_SENT = -1;

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		final SocializeConfig config = new SocializeConfig();
		return new UMSocialService() {
			@Override
			public SocializeConfig getConfig() {
				return config;
			}

			@Override
			public void setShareContent(String content) {
			}

			@Override
			public void setAppWebSite(String url) {
			}

			@Override
			public boolean setShareMedia(UMImage image) {
				return true;
			}

			@Override
			public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
				listener.onStart();
				listener.onComplete(platform, ST_CODE_NOT_SENT, new SocializeEntity());
			}
		};
	}
}
