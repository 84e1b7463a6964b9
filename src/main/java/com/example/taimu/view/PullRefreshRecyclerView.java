package com.example.taimu.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A RecyclerView inside a SwipeRefreshLayout, with a text over it for the empty and the network
 * error states. Pulling down calls the listener's onRefresh; with load-more enabled, reaching the
 * bottom calls onLoadMore once until setLoadMoreCompleted or stopLoadMore.
 */
public class PullRefreshRecyclerView extends FrameLayout {
	private static final String DEFAULT_EMPTY_TEXT = "暂无数据";
	private static final String NET_ERROR_TEXT = "网络连接失败,下拉重试";

	private SwipeRefreshLayout swipeRfl;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private OnRefreshListener listener;

	private boolean loadMoreEnable = true;
	private boolean loadingMore = false;
	/**
	 * True while the empty text (not the network error) is up; new items then bring the list back.
	 */
	private boolean showingEmpty = false;

	private RecyclerView.Adapter adapter;
	/**
	 * Only whole changes and insertions are watched. Removing every item never brings up the empty
	 * text; only showEmptyView does that.
	 */
	private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			showContentIfFilled();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			showContentIfFilled();
		}
	};

	public PullRefreshRecyclerView(Context context) {
		this(context, null);
	}

	public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		swipeRfl = new SwipeRefreshLayout(getContext());
		recyclerView = new RecyclerView(getContext());
		swipeRfl.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(swipeRfl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Not clickable, so touches on it still reach the SwipeRefreshLayout under it.
		emptyView = new TextView(getContext());
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(Color.GRAY);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		emptyView.setVisibility(GONE);
		addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		swipeRfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (listener != null) {
					listener.onRefresh();
				}
			}
		});
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// Fires only while the list moves down and has reached its bottom, and never
				// during a pull refresh. loadingMore keeps it to one call until
				// setLoadMoreCompleted, stopLoadMore or endLoading.
				if (loadMoreEnable && !loadingMore && !swipeRfl.isRefreshing() && dy > 0
						&& !view.canScrollVertically(1) && listener != null) {
					// Set before the call, so a scroll that arrives while onLoadMore runs does not
					// call it again.
					loadingMore = true;
					listener.onLoadMore();
				}
			}
		});
	}

	public void setVertical() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false));
	}

	public void setPullRefreshEnable(boolean enable) {
		swipeRfl.setEnabled(enable);
	}

	public void setLoadMoreEnable(boolean enable) {
		loadMoreEnable = enable;
	}

	public void setRefreshLoadMoreListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public SwipeRefreshLayout getSwipeRfl() {
		return swipeRfl;
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		// The old adapter's observer is removed, so its later changes no longer switch the views.
		if (this.adapter != null) {
			this.adapter.unregisterAdapterDataObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(dataObserver);
		}
		recyclerView.setAdapter(adapter);
	}

	public void addItemDecoration(RecyclerView.ItemDecoration decor) {
		recyclerView.addItemDecoration(decor);
	}

	public void addItemDecoration(RecyclerView.ItemDecoration decor, int index) {
		recyclerView.addItemDecoration(decor, index);
	}

	/**
	 * Shows the spinner and calls the listener's onRefresh, as a pull would.
	 */
	public void autoRefresh() {
		swipeRfl.setRefreshing(true);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	/**
	 * Ends a refresh: hides the spinner, shows the list again if it has items, and tells the
	 * listener's onRefreshComplete.
	 */
	public void setRefreshCompleted() {
		// loadingMore is left as it is. Use endLoading to clear both states.
		swipeRfl.setRefreshing(false);
		showContentIfFilled();
		if (listener != null) {
			listener.onRefreshComplete();
		}
	}

	public void setLoadMoreCompleted() {
		loadingMore = false;
		showContentIfFilled();
	}

	public void stopLoadMore() {
		loadingMore = false;
	}

	/**
	 * Stops both the refresh spinner and any load-more in progress.
	 */
	public void endLoading() {
		// Unlike setRefreshCompleted, this neither brings the list back nor calls
		// onRefreshComplete.
		swipeRfl.setRefreshing(false);
		loadingMore = false;
	}

	/**
	 * Re-binds the row at position (the one whose data just changed) so it shows its new state,
	 * and scrolls it into view.
	 */
	public void setLoadingMode(int position) {
		// Without an adapter, or for a position outside it, nothing happens.
		if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
			adapter.notifyItemChanged(position);
			recyclerView.scrollToPosition(position);
		}
	}

	public void showNetError() {
		// Clearing showingEmpty makes the error text stay when items arrive, until showContentView
		// is called.
		showingEmpty = false;
		emptyView.setText(NET_ERROR_TEXT);
		emptyView.setVisibility(VISIBLE);
		recyclerView.setVisibility(INVISIBLE);
	}

	/**
	 * A null text shows "暂无数据".
	 */
	public void showEmptyView(String text) {
		showingEmpty = true;
		emptyView.setText(text != null ? text : DEFAULT_EMPTY_TEXT);
		emptyView.setVisibility(VISIBLE);
		recyclerView.setVisibility(INVISIBLE);
	}

	public void showContentView() {
		showingEmpty = false;
		emptyView.setVisibility(GONE);
		recyclerView.setVisibility(VISIBLE);
	}

	private void showContentIfFilled() {
		// Leaves only the empty state. The network error text and a list already shown are
		// untouched.
		if (showingEmpty && adapter != null && adapter.getItemCount() > 0) {
			showContentView();
		}
	}

	public interface OnRefreshListener {
		void onRefresh();

		/**
		 * Called when the list is scrolled to its end with load-more enabled; does nothing unless
		 * overridden.
		 */
		default void onLoadMore() {
		}

		/**
		 * Called when a refresh has ended (setRefreshCompleted).
		 */
		default void onRefreshComplete() {
		}
	}
}
