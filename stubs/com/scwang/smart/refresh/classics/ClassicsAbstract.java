// Stand-in for SmartRefreshLayout's ClassicsAbstract (com.scwang.smart.refresh.classics): arrow + title shared by the classic header and footer.
package com.scwang.smart.refresh.classics;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

public abstract class ClassicsAbstract extends LinearLayout {
    protected final ImageView arrow;
    protected final TextView title;
    private final String[] texts;
    private final float dp;
    private int finishDuration = 500;

    protected ClassicsAbstract(Context context, String... texts) {
        super(context);
        this.texts = texts;
        dp = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setPadding(0, (int) (16 * dp), 0, (int) (16 * dp));
        arrow = new ImageView(context);
        title = new TextView(context);
        title.setTextColor(0xFF666666);
        title.setTextSize(16);
        title.setGravity(Gravity.CENTER);
        addView(arrow, new LayoutParams((int) (20 * dp), (int) (20 * dp)));
        addView(title);
        setDrawableMarginRight(20);
        onStateChanged(null, RefreshState.None, RefreshState.None);
    }

    public void setTextSizeTitle(float size) { title.setTextSize(size); }

    public void setArrowResource(int resId) { arrow.setImageResource(resId); }

    public void setDrawableSize(float size) {
        LayoutParams lp = (LayoutParams) arrow.getLayoutParams();
        lp.width = lp.height = (int) (size * dp);
        arrow.setLayoutParams(lp);
    }

    public void setDrawableMarginRight(float margin) {
        LayoutParams lp = (LayoutParams) arrow.getLayoutParams();
        lp.rightMargin = (int) (margin * dp);
        arrow.setLayoutParams(lp);
    }

    public void setFinishDuration(int delay) { finishDuration = delay; }

    public View getView() { return this; }

    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        String n = newState.name();
        int i = newState == RefreshState.Refreshing || newState == RefreshState.Loading ? 2 : n.startsWith("Release") ? 1 : n.endsWith("Finish") ? 3 : 0;
        title.setText(texts[i]);
        arrow.setVisibility(i < 2 ? VISIBLE : GONE);
        arrow.setRotation((i == 1) != (this instanceof RefreshFooter) ? 180 : 0);
    }

    public int onFinish(RefreshLayout refreshLayout, boolean success) { return finishDuration; }
}
