// Stand-in for the old Umeng social SDK's com.umeng.socialize.bean.SHARE_MEDIA.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ
}
