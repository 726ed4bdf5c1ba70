// Stand-in for the maker's pull-to-refresh view library (com.fenrorex.model.common.freshview): small working replacement.
package com.fenrorex.model.common.freshview.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A SwipeRefreshLayout around one RecyclerView. Pulling down calls OnRefreshListener; scrolling to the
 * last item calls OnLoadMoreListener. Modes: 1 refresh only, 2 load more only, 4 both (default), 0 none.
 */
public class PullToRefreshRecyclerView extends SwipeRefreshLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final RecyclerView recyclerView;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private int mode = 4;

    public PullToRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setOnRefreshListener(this::performRefresh);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean dragged;

            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                // Only a scroll the user started counts, not smoothScrollToPosition.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) dragged = true;
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    if (dragged && isAtLastItem()) performLoadMore();
                    dragged = false;
                }
            }
        });
    }

    public RecyclerView getRefreshableView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public PullToRefreshRecyclerView setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public PullToRefreshRecyclerView setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    public PullToRefreshRecyclerView setMode(int mode) {
        this.mode = mode;
        setEnabled(mode == 1 || mode == 4);
        return this;
    }

    public int getMode() {
        return mode;
    }

    /** The pull-down gesture: calls the refresh listener, then hides the spinner. */
    public void performRefresh() {
        if ((mode == 1 || mode == 4) && refreshListener != null) refreshListener.onRefresh();
        setRefreshing(false);
    }

    /** Reaching the last item: calls the load-more listener. */
    public void performLoadMore() {
        if ((mode == 2 || mode == 4) && loadMoreListener != null) loadMoreListener.onLoadMore();
    }

    private boolean isAtLastItem() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return false;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition() == adapter.getItemCount() - 1;
        }
        return !recyclerView.canScrollVertically(1);
    }
}
