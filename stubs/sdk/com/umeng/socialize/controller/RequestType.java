// Stand-in for the old Umeng social SDK's com.umeng.socialize.controller.RequestType.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
