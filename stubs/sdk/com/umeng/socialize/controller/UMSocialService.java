// Stand-in for the old Umeng social SDK's com.umeng.socialize.controller.UMSocialService.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * Declares only a few of the SDK interface's methods.
 */
public interface UMSocialService {
	SocializeConfig getConfig();

	void setShareContent(String content);

	void setAppWebSite(String url);

	boolean setShareMedia(UMImage image);

	void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener);
}
