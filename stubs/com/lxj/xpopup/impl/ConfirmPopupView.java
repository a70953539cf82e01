// Stand-in for XPopup's ConfirmPopupView (com.lxj.xpopup.impl): title, content, cancel and confirm buttons built in code.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {
    private final CharSequence title, content, cancelText, confirmText;
    private final boolean hideCancel;
    private OnConfirmListener confirmListener;
    private OnCancelListener cancelListener;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, CharSequence cancelText, CharSequence confirmText, boolean hideCancel) {
        super(context);
        this.title = title; this.content = content; this.cancelText = cancelText; this.confirmText = confirmText; this.hideCancel = hideCancel;
    }

    public ConfirmPopupView setListener(OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        return this;
    }

    @Override
    protected void onCreate() {
        LinearLayout card = newCard(getContext(), 0xFFFFFFFF);
        if (!TextUtils.isEmpty(title)) {
            TextView t = newText(getContext(), title, 18, 0xFF333333);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(t);
        }
        card.addView(newText(getContext(), content, 15, 0xFF666666));
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        TextView cancel = newText(getContext(), TextUtils.isEmpty(cancelText) ? "取消" : cancelText, 15, 0xFF666666);
        cancel.setVisibility(hideCancel ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> { if (cancelListener != null) cancelListener.onCancel(); dismiss(); });
        TextView confirm = newText(getContext(), TextUtils.isEmpty(confirmText) ? "确定" : confirmText, 15, XPopup.getPrimaryColor());
        confirm.setOnClickListener(v -> { if (confirmListener != null) confirmListener.onConfirm(); dismiss(); });
        buttons.addView(cancel);
        buttons.addView(confirm);
        card.addView(buttons);
        addContent(card);
    }

    static LinearLayout newCard(Context context, int color) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        float dp = context.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(10 * dp);
        card.setBackground(bg);
        card.setMinimumWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f));
        card.setPadding((int) (10 * dp), (int) (10 * dp), (int) (10 * dp), (int) (10 * dp));
        return card;
    }

    static TextView newText(Context context, CharSequence text, float sp, int color) {
        TextView tv = new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        return tv;
    }
}
