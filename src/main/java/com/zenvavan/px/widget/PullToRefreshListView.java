/*
 * Adds a pull-down refresh header and a load-more footer to a ListView, and reports both through
 * OnSlideListener: direction 2 to refresh and direction 1 to load more. Touch events drive a
 * four-state machine, and setState redraws the header's arrow, spinner, text and top padding for
 * each state. Scrolling that stops on the last row starts a load-more. The host has to call
 * onRefreshComplete after either kind of load, because until then loading and state block new
 * loads and the footer stays attached.
 */
package com.zenvavan.px.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.ZenvavanContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表: 下拉到顶部刷新(方向2), 滑到底部加载更多(方向1)
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnSlideListener {
		void onSlide(int direction);
	}

	/**
	 * Header states. DONE means hidden, PULL means dragged but not far enough, RELEASE means
	 * letting go will refresh, and REFRESHING means a load is running.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	/**
	 * When this is true, load-more still fires but the footer view is never attached.
	 */
	public boolean isHideFooter = false;
	private View head;
	private View footer;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView tips;
	private TextView lastUpdated;
	private int headHeight;
	private int state = DONE;
	private boolean loading = false;
	/**
	 * The y position where the current pull began, or -1 when the gesture did not start with the
	 * list at its top.
	 */
	private float startY = -1;
	private OnSlideListener onSlideListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		head = inflater.inflate(R.layout.slide_list_head, null);
		arrow = (ImageView) head.findViewById(R.id.head_arrowImageView);
		progress = (ProgressBar) head.findViewById(R.id.head_progressBar);
		tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		lastUpdated = (TextView) head.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured before it is attached, so headHeight is known and the header can
		// be hidden with a negative top padding of that size.
		ZenvavanContext.measureView(head);
		headHeight = head.getMeasuredHeight();
		addHeaderView(head, null, false);
		footer = inflater.inflate(R.layout.slide_list_footer, null);
		// This starts the header in the hidden state before the first layout.
		setState(DONE);
		setOnScrollListener(this);
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}

	/** 显示刷新状态并加载最新数据 */
	public void onSlideDown() {
		setState(REFRESHING);
		setSelection(0);
		// setOnSlideListener must have been called before this runs, because the listener is used
		// without a null check.
		onSlideListener.onSlide(2);
	}

	/** 显示加载更多并加载更早的数据 */
	public void onSlideUp() {
		loading = true;
		// The footer is added at most once, so repeated load-more calls do not stack footers.
		if (!isHideFooter && getFooterViewsCount() == 0)
			addFooterView(footer, null, false);
		onSlideListener.onSlide(1);
	}

	public void onRefreshComplete() {
		loading = false;
		removeFooterView(footer);
		setState(DONE);
		lastUpdated.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	private void setState(int state) {
		this.state = state;
		arrow.setVisibility(state == PULL || state == RELEASE ? View.VISIBLE : View.GONE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		tips.setText(state == RELEASE ? R.string.pull_to_refresh_release_label
				: state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
						: R.string.pull_to_refresh_pull_label);
		// PULL and RELEASE leave the padding alone here, because onTouchEvent sets it to follow
		// the finger.
		if (state == DONE)
			head.setPadding(0, -headHeight, 0, 0);
		else if (state == REFRESHING)
			head.setPadding(0, 0, 0, 0);
	}

	/** 列表在顶部(隐藏的刷新头高度为0, 可能不在可见项中) */
	private boolean isAtTop() {
		// The check on the first child's top also rejects a first row that is partly scrolled off
		// the top.
		return getChildCount() > 0 && getFirstVisiblePosition() <= 1 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press made away from the top stores -1, so dragging down there just scrolls the
			// list.
			startY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began mid-list can still turn into a pull once it reaches the top, and
			// it is measured from that point.
			if (startY < 0 && isAtTop())
				startY = ev.getY();
			if (startY >= 0 && state != REFRESHING) {
				// The drag is halved to give resistance. For example, with headHeight 80, a 200 px
				// drag gives an offset of 100, which is RELEASE with a top padding of 20, and a
				// 120 px drag gives 60, which is PULL with a padding of -20.
				int offset = (int) (ev.getY() - startY) / 2;
				if (offset > 0) {
					setState(offset >= headHeight ? RELEASE : PULL);
					head.setPadding(0, offset - headHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Letting go past the threshold starts the refresh, while a shorter pull snaps back. A
			// cancelled gesture is treated the same way.
			if (state == RELEASE)
				onSlideDown();
			else if (state == PULL)
				setState(DONE);
			startY = -1;
			break;
		}
		// The event is always passed on, so normal list scrolling keeps working while the header
		// is pulled.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load-more starts only when scrolling stops with the last adapter position in view and no
		// other load or refresh is running.
		if (scrollState == SCROLL_STATE_IDLE && !loading && state != REFRESHING
				&& getLastVisiblePosition() == getCount() - 1)
			onSlideUp();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
