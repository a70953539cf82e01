// Stand-in for XPopup's CenterListPopupView (com.lxj.xpopup.impl): a title and a list of items to pick, built in code.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class CenterListPopupView extends CenterPopupView {
    private final CharSequence title;
    private final String[] data;
    private OnSelectListener selectListener;

    public CenterListPopupView(Context context, CharSequence title, String[] data) {
        super(context);
        this.title = title;
        this.data = data;
    }

    public CenterListPopupView setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        LinearLayout card = ConfirmPopupView.newCard(getContext(), 0xFFFFFFFF);
        if (!TextUtils.isEmpty(title)) {
            TextView t = ConfirmPopupView.newText(getContext(), title, 18, 0xFF333333);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(t);
        }
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            TextView item = ConfirmPopupView.newText(getContext(), data[i], 15, 0xFF333333);
            item.setOnClickListener(v -> { if (selectListener != null) selectListener.onSelect(position, data[position]); dismiss(); });
            card.addView(item);
        }
        addContent(card);
    }
}
