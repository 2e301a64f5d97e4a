/*
 * Topic comments reuse CourseCommentAdapter's rows and behaviour entirely, differing only in
 * passing 0 as its fourth constructor argument.
 */
package com.zenvavan.px.ui;

import android.content.Context;

import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 话题评论列表：与微课提问列表相同(可回复)
 */
public class TopicCommentAdapter extends CourseCommentAdapter {

	public TopicCommentAdapter(Context context, PullToRefreshListView listView,
			ArrayList<HashMap<String, Object>> mData) {
		super(context, listView, mData, 0);
	}
}
