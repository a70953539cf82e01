// Stand-in for SmartRefreshLayout's RefreshState (com.scwang.smart.refresh.layout.constant).
package com.scwang.smart.refresh.layout.constant;

/**
 * Fewer states than SmartRefreshLayout's enum, which also has canceled, released and two-level
 * states.
 */
public enum RefreshState { None, PullDownToRefresh, ReleaseToRefresh, Refreshing, RefreshFinish, PullUpToLoad, ReleaseToLoad, Loading, LoadFinish }
