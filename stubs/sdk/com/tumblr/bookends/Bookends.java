/*
 * Stand-in for the Bookends library (com.tumblr:bookends, not served here): a RecyclerView
 * adapter that wraps another adapter (which may be null: no items) with header views before its
 * items and footer views after them.
 */
package com.tumblr.bookends;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class Bookends<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Headers and footers get their own view types, far below the wrapped adapter's.
    private static final int HEADER_TYPE_BASE = Integer.MIN_VALUE;
    private static final int FOOTER_TYPE_BASE = Integer.MIN_VALUE / 2;

    private final T base;
    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();
    private boolean headersVisible = true;
    private boolean footersVisible = true;

    public Bookends(T base) {
        this.base = base;
        if (base != null) {
            base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + headerCount(), itemCount);
                }
            });
        }
    }

    public void addHeader(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void addFooter(View view) {
        footers.add(view);
        notifyDataSetChanged();
    }

    /** The wrapped adapter's item count (0 without one). */
    public int getWrappedItemCount() {
        return base == null ? 0 : base.getItemCount();
    }

    public void setHeaderVisibility(boolean visible) {
        headersVisible = visible;
        notifyDataSetChanged();
    }

    public void setFooterVisibility(boolean visible) {
        footersVisible = visible;
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headersVisible ? headers.size() : 0;
    }

    private int footerCount() {
        return footersVisible ? footers.size() : 0;
    }

    @Override
    public int getItemCount() {
        return headerCount() + getWrappedItemCount() + footerCount();
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = headerCount();
        if (position < headerCount) {
            return HEADER_TYPE_BASE + position;
        }
        int itemPosition = position - headerCount;
        if (itemPosition < getWrappedItemCount()) {
            return base.getItemViewType(itemPosition);
        }
        return FOOTER_TYPE_BASE + (itemPosition - getWrappedItemCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= HEADER_TYPE_BASE && viewType < HEADER_TYPE_BASE + headers.size()) {
            return new FixedViewHolder(detach(headers.get(viewType - HEADER_TYPE_BASE)));
        }
        if (viewType >= FOOTER_TYPE_BASE && viewType < FOOTER_TYPE_BASE + footers.size()) {
            return new FixedViewHolder(detach(footers.get(viewType - FOOTER_TYPE_BASE)));
        }
        return base.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FixedViewHolder) {
            return;
        }
        base.onBindViewHolder(holder, position - headerCount());
    }

    /** A header or footer view may still sit in a list this wrapper's predecessor filled. */
    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
