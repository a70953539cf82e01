// Stand-in for SmartRefreshLayout's RefreshFooter (com.scwang.smart.refresh.layout.api).
package com.scwang.smart.refresh.layout.api;

public interface RefreshFooter extends RefreshComponent {}
