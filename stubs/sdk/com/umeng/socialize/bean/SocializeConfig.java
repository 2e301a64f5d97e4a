// Stand-in for the old Umeng social SDK's com.umeng.socialize.bean.SocializeConfig.
package com.umeng.socialize.bean;

import android.app.Activity;

public class SocializeConfig {
	public void supportQQPlatform(Activity activity, boolean b, String appId, String targetUrl) {
	}
}
