/*
 * Wraps a pull-to-refresh list in a frame and adds header and footer views around the caller's
 * adapter through a Bookends wrapper. The views are recorded in two lists, so that setting an
 * adapter later adds them again and state changes can show or hide them together. setState
 * switches between content, empty and network-error views. Each switch, and each pull, starts a
 * short worker thread that posts a completion step to the handler. That step ends the spinner,
 * refreshes the wrapper, and falls back to the empty state when the wrapped adapter has no items.
 */
package com.example.taimu.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.example.taimu.R;
import com.tumblr.bookends.Bookends;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class RefreshScrollRecyclerView extends FrameLayout implements
		PullRefreshRecyclerView.OnRefreshListener {
	private PullRefreshRecyclerView recyclerView;
	/**
	 * Starts out wrapping a null adapter, so headers and footers added before setAdapter still
	 * have a target; setAdapter replaces this wrapper and adds the recorded views again.
	 */
	private Bookends<RecyclerView.Adapter<RecyclerView.ViewHolder>> bookends = new Bookends<RecyclerView.Adapter<RecyclerView.ViewHolder>>(
			null);
	private List<View> headerViews = new ArrayList<View>();
	private List<View> footerViews = new ArrayList<View>();

	/**
	 * Read by FinishRefreshTask to choose its delay, and written only by setState.
	 */
	private int state = NORMAL;
	private static final int NET_ERROR = -2;
	private static final int EMPTY_ERROR = -1;
	private static final int NORMAL = 0;

	private String emptyText;

	/**
	 * A Handler made with no arguments is bound to the constructing thread's Looper, so posted
	 * completion steps run on that thread rather than on the worker threads.
	 */
	private Handler handler = new Handler();

	public RefreshScrollRecyclerView(Context context) {
		this(context, null);
	}

	public RefreshScrollRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RefreshScrollRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * The inner list is built from the same attributes and fills this frame. Pull refresh is on
	 * and load-more is off, and this view is the listener, so a pull goes to onRefresh.
	 */
	private void init(AttributeSet attrs) {
		recyclerView = new PullRefreshRecyclerView(getContext(), attrs);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		recyclerView.setLayoutParams(params);
		recyclerView.setVertical();
		recyclerView.setPullRefreshEnable(true);
		recyclerView.setRefreshLoadMoreListener(this);
		recyclerView.setLoadMoreEnable(false);
		recyclerView.getSwipeRfl().setColorSchemeColors(
				getResources().getColor(R.color.main_color),
				getResources().getColor(R.color.main_color),
				getResources().getColor(android.R.color.holo_red_dark),
				getResources().getColor(android.R.color.holo_red_light));
		addView(recyclerView);
	}

	/**
	 * Trace: NORMAL shows content and schedules completion at once, and if the wrapped adapter is
	 * empty that completion calls setState(EMPTY_ERROR). EMPTY_ERROR schedules nothing, so the
	 * chain stops there. NET_ERROR schedules completion after 1000 ms.
	 */
	public void setState(int state) {
		this.state = state;
		if (state == NET_ERROR) {
			for (View headerView : headerViews) {
				headerView.setVisibility(GONE);
			}
			for (View footerView : footerViews) {
				footerView.setVisibility(GONE);
			}
			startRefresh();
			startLoadMore();
			recyclerView.showNetError();
		} else if (state == EMPTY_ERROR) {
			for (View headerView : headerViews) {
				headerView.setVisibility(GONE);
			}
			for (View footerView : footerViews) {
				footerView.setVisibility(GONE);
			}
			recyclerView.showEmptyView(emptyText);
		} else if (state == NORMAL) {
			for (View headerView : headerViews) {
				headerView.setVisibility(VISIBLE);
			}
			for (View footerView : footerViews) {
				footerView.setVisibility(VISIBLE);
			}
			startRefresh();
			startLoadMore();
			recyclerView.showContentView();
		}
	}

	public void setLoadingMode(int mode) {
		recyclerView.setLoadingMode(mode);
	}

	public void stopLoadMore() {
		recyclerView.stopLoadMore();
	}

	public RefreshScrollRecyclerView setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		bookends = new Bookends<RecyclerView.Adapter<RecyclerView.ViewHolder>>(adapter);
		for (View headerView : headerViews) {
			bookends.addHeader(headerView);
		}
		for (View footerView : footerViews) {
			bookends.addFooter(footerView);
		}
		recyclerView.setAdapter(bookends);
		return this;
	}

	/**
	 * The view is recorded for later setAdapter calls as well as added now. The adapter is then
	 * set again so the list picks up the changed wrapper.
	 */
	public RefreshScrollRecyclerView addHeaderView(View view) {
		if (bookends != null) {
			headerViews.add(view);
			bookends.addHeader(view);
		} else {
			LogUtil.e("Bookends为空,请先设置Adapter");
		}
		recyclerView.setAdapter(bookends);
		return this;
	}

	public RefreshScrollRecyclerView addFooterView(View view) {
		if (bookends != null) {
			footerViews.add(view);
			bookends.addFooter(view);
		} else {
			LogUtil.e("Bookends为空,请先设置Adapter");

		}
		recyclerView.setAdapter(bookends);
		return this;
	}

	/**
	 * Only the recorded list is emptied; the footers stay in the current wrapper, merely hidden,
	 * and a later setAdapter will not add them back.
	 */
	public void clearFooters() {
		footerViews.clear();
		bookends.setFooterVisibility(false);
	}

	public RefreshScrollRecyclerView setHeadersEnabled(boolean enable) {
		bookends.setHeaderVisibility(enable);
		return this;
	}

	public RefreshScrollRecyclerView setFootersEnabled(boolean enable) {
		bookends.setFooterVisibility(enable);
		return this;
	}

	public RefreshScrollRecyclerView setRefreshColors(int... colors) {
		recyclerView.getSwipeRfl().setColorSchemeColors(colors);
		return this;
	}

	public RefreshScrollRecyclerView addItemDecoration(RecyclerView.ItemDecoration item) {
		recyclerView.addItemDecoration(item);
		return this;
	}

	public RefreshScrollRecyclerView addItemDecoration(RecyclerView.ItemDecoration item,
			int index) {
		recyclerView.addItemDecoration(item, index);
		return this;
	}

	/**
	 * Replaces this view as the listener, so pulls no longer reach onRefresh and onLoadMore here.
	 */
	public RefreshScrollRecyclerView setRefreshLoadMoreListener(
			PullRefreshRecyclerView.OnRefreshListener listener) {
		recyclerView.setRefreshLoadMoreListener(listener);
		return this;
	}

	public Bookends getBookends() {
		return bookends;
	}

	public List<View> getmHeaderViewList() {
		return headerViews;
	}

	public List<View> getmFooterViewList() {
		return footerViews;
	}

	public PullRefreshRecyclerView getPullRefreshRecyclerView() {
		return recyclerView;
	}

	@Override
	public void onRefresh() {
		startRefresh();
	}

	@Override
	public void onLoadMore() {
		startLoadMore();
	}

	/**
	 * Starts a refresh as a pull would: the spinner shows and the listener's onRefresh is called.
	 */
	public void autoRefresh() {
		recyclerView.autoRefresh();
	}

	public void startRefresh() {
		// The thread does nothing but post to the handler, so the UI work still runs on the
		// handler's thread.
		Thread finishRefreshTask = new Thread(new FinishRefreshTask(true));
		finishRefreshTask.start();
	}

	public void startLoadMore() {
		Thread finishLoadMoreTask = new Thread(new FinishRefreshTask(false));
		finishLoadMoreTask.start();
	}

	public void endLoading() {
		recyclerView.endLoading();
	}

	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}

	private class FinishRefreshTask implements Runnable {
		private boolean refreshing;

		public FinishRefreshTask(boolean refreshing) {
			this.refreshing = refreshing;

		}

		@Override
		public void run() {
			// Completion is delayed while an error or empty view is shown
			int dtime = 0;
			// The error and empty states keep the spinner up for one second (1000 ms) before
			// completing; NORMAL completes with no delay.
			if (state == NET_ERROR || state == EMPTY_ERROR) {
				dtime = 1000;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (refreshing) {
						recyclerView.setRefreshCompleted();
					} else {
						recyclerView.setLoadMoreCompleted();
					}
					bookends.notifyDataSetChanged();
					// For example, with two headers and no wrapped items this count is 0, so the
					// empty view replaces the headers, which setState hides.
					if (bookends.getWrappedItemCount() == 0) {
						setState(EMPTY_ERROR);
					}
				}
			}, dtime);
		}
	}
}
