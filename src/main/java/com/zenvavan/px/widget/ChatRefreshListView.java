/*
 * Adds no behavior to PullToRefreshListView; it passes its constructors through and re-declares
 * the parent's slide listener under this class's name.
 */
package com.zenvavan.px.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 聊天列表: 下拉加载更早的消息, isHideFooter 时不显示底部加载
 */
public class ChatRefreshListView extends PullToRefreshListView {

	public interface OnSlideListener extends PullToRefreshListView.OnSlideListener {
	}

	public ChatRefreshListView(Context context) {
		super(context);
	}

	public ChatRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
