// Stand-in for SmartRefreshLayout's ClassicsHeader (com.scwang.smart.refresh.header): the pull-to-refresh header.
package com.scwang.smart.refresh.header;

import android.content.Context;
import com.scwang.smart.refresh.classics.ClassicsAbstract;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends ClassicsAbstract implements RefreshHeader {
    private boolean enableLastTime = true;
    private Date lastTime;

    public ClassicsHeader(Context context) { super(context, "下拉可以刷新", "释放立即刷新", "正在刷新...", "刷新完成"); }

    public void setEnableLastTime(boolean enable) { enableLastTime = enable; }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        super.onStateChanged(refreshLayout, oldState, newState);
        if (enableLastTime && lastTime != null) title.append("\n上次更新 " + new SimpleDateFormat("M-d HH:mm", Locale.CHINA).format(lastTime));
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        if (success) lastTime = new Date();
        return super.onFinish(refreshLayout, success);
    }
}
