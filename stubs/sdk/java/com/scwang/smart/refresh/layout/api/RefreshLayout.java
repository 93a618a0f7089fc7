// Stand-in for SmartRefreshLayout's layout interface (the registry's build needs the old support library).
package com.scwang.smart.refresh.layout.api;

public interface RefreshLayout {
    void finishRefresh();

    void finishLoadMore(int delayed);
}
