// Stand-in for XPopup's BasePopupView (com.lxj.xpopup.core): a full-screen layer over the activity's decor view.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePopupView extends FrameLayout {
    public boolean dismissOnTouchOutside = true, hasShadowBg = true;
    protected int popupGravity = Gravity.CENTER;
    private boolean created, shown;
    private Runnable afterDismiss;

    public BasePopupView(Context context) { super(context); }

    protected int getImplLayoutId() { return 0; }

    protected void onCreate() {}

    protected void addContent(View content) {
        LayoutParams lp = content.getLayoutParams() instanceof LayoutParams ? (LayoutParams) content.getLayoutParams()
                : new LayoutParams(popupGravity == Gravity.BOTTOM ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) lp.gravity = popupGravity;
        content.setClickable(true);
        addView(content, lp);
    }

    public BasePopupView show() {
        if (shown) return this;
        if (!created) {
            created = true;
            setBackgroundColor(hasShadowBg ? 0x80000000 : 0);
            setOnClickListener(v -> { if (dismissOnTouchOutside) dismiss(); });
            if (getImplLayoutId() != 0) addContent(LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false));
            onCreate();
        }
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        ((ViewGroup) ((Activity) c).getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shown = true;
        return this;
    }

    public boolean isShow() { return shown; }

    public void dismiss() {
        if (shown && getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        shown = false;
        Runnable r = afterDismiss;
        afterDismiss = null;
        if (r != null) r.run();
    }

    /**
     * With no dismiss animation in this stub, the runnable runs as soon as the view is removed;
     * XPopup runs it only after its dismiss animation ends.
     */
    public void dismissWith(Runnable runnable) {
        afterDismiss = runnable;
        dismiss();
    }
}
