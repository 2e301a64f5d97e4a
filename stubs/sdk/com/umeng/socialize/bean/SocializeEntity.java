// Stand-in for the old Umeng social SDK's com.umeng.socialize.bean.SocializeEntity.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
