// Stand-in for the px backend server: topics and their comments (topic/TopicController, topic/TopicCommentController).
package com.zenvavan.px.server;

public class TopicModule {

	static void register(StandInServer s) {
	}
}
