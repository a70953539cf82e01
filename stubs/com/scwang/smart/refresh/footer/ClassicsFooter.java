// Stand-in for SmartRefreshLayout's ClassicsFooter (com.scwang.smart.refresh.footer): the pull-up load-more footer.
package com.scwang.smart.refresh.footer;

import android.content.Context;
import com.scwang.smart.refresh.classics.ClassicsAbstract;
import com.scwang.smart.refresh.layout.api.RefreshFooter;

public class ClassicsFooter extends ClassicsAbstract implements RefreshFooter {
    public ClassicsFooter(Context context) { super(context, "上拉加载更多", "释放立即加载", "正在加载...", "加载完成"); }
}
