// Stand-in for GuideView's Guide (com.binioter.guideview): a mask over the activity, target cut out, components around it.
package com.binioter.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Guide {
    private final GuideBuilder b;
    private FrameLayout mask;

    Guide(GuideBuilder builder) { b = builder; }

    public void show(Activity activity) {
        if (mask != null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] at = new int[2], d = new int[2];
        b.target.getLocationInWindow(at);
        decor.getLocationInWindow(d);
        Rect r = new Rect(at[0] - d[0], at[1] - d[1], at[0] - d[0] + b.target.getWidth(), at[1] - d[1] + b.target.getHeight());
        mask = new Mask(activity, r);
        float dp = activity.getResources().getDisplayMetrics().density;
        for (Component c : b.components) {
            View v = c.getView(LayoutInflater.from(activity));
            v.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight(), fit = c.getFitPosition(), x, y;
            int fx = fit == Component.FIT_END ? r.right - w : fit == Component.FIT_CENTER ? r.centerX() - w / 2 : r.left;
            int fy = fit == Component.FIT_END ? r.bottom - h : fit == Component.FIT_CENTER ? r.centerY() - h / 2 : r.top;
            switch (c.getAnchor()) {
                case Component.ANCHOR_LEFT: x = r.left - w; y = fy; break;
                case Component.ANCHOR_RIGHT: x = r.right; y = fy; break;
                case Component.ANCHOR_TOP: x = fx; y = r.top - h; break;
                case Component.ANCHOR_BOTTOM: x = fx; y = r.bottom; break;
                default: x = fx; y = r.top;
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.leftMargin = x + (int) (c.getXOffset() * dp);
            lp.topMargin = y + (int) (c.getYOffset() * dp);
            mask.addView(v, lp);
        }
        mask.setOnClickListener(v -> dismiss());
        decor.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (b.listener != null) b.listener.onShown();
    }

    public void dismiss() {
        if (mask == null) return;
        ((ViewGroup) mask.getParent()).removeView(mask);
        mask = null;
        if (b.listener != null) b.listener.onDismiss();
    }

    private class Mask extends FrameLayout {
        private final Paint paint = new Paint();
        private final Path path = new Path();

        Mask(Context context, Rect target) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(b.alpha << 24);
            path.setFillType(Path.FillType.EVEN_ODD);
            if (!b.overlayTarget) path.addRect(target.left, target.top, target.right, target.bottom, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path p = new Path(path);
            p.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            canvas.drawPath(p, paint);
        }
    }
}
