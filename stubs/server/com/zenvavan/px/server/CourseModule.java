// Stand-in for the px backend server: courses, micro-lectures, teachers, course comments, appraisals, enshrine (course/, mobile/course, mobile/courseApprise, mobile/weicourse, microlecture/).
package com.zenvavan.px.server;

public class CourseModule {

	static void register(StandInServer s) {
	}
}
