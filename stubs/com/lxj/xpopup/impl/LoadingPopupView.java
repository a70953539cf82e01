// Stand-in for XPopup's LoadingPopupView (com.lxj.xpopup.impl): a spinner on a dark card, built in code.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.lxj.xpopup.core.CenterPopupView;

public class LoadingPopupView extends CenterPopupView {
    public LoadingPopupView(Context context) { super(context); }

    @Override
    protected void onCreate() {
        LinearLayout card = ConfirmPopupView.newCard(getContext(), 0xCC000000);
        card.setMinimumWidth(0);
        card.addView(new ProgressBar(getContext()));
        addContent(card);
    }
}
