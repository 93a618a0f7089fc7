// Small working replacement for SmartRefreshLayout (the registry's build needs the old support library): a FrameLayout around the content; a pull down at the top refreshes, a pull up at the end loads more, autoRefresh/autoLoadMore trigger them in code.
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/**
 * Draws no header or footer and moves no content: a pull of six touch slops past the first child's
 * scroll edge calls the listener at once, and autoRefresh and autoLoadMore call it synchronously
 * rather than after the library's pull animation.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int pullDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 6;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing, loading;
    private float downY;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public boolean autoRefresh() {
        if (refreshing || loading || refreshListener == null) return false;
        refreshing = true;
        refreshListener.onRefresh(this);
        return true;
    }

    public boolean autoLoadMore() {
        if (refreshing || loading || loadMoreListener == null) return false;
        loading = true;
        loadMoreListener.onLoadMore(this);
        return true;
    }

    @Override
    public void finishRefresh() {
        refreshing = false;
    }

    @Override
    public void finishLoadMore(int delayed) {
        postDelayed(() -> loading = false, Math.max(0, delayed));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && content != null) {
            float dy = ev.getY() - downY;
            if (dy > pullDistance && !content.canScrollVertically(-1)) return autoRefresh();
            if (dy < -pullDistance && !content.canScrollVertically(1)) return autoLoadMore();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
