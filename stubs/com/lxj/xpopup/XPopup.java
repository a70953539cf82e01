// Stand-in for XPopup (com.lxj.xpopup): the popup builder and the app-wide primary colour.
package com.lxj.xpopup;

import android.content.Context;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.CenterListPopupView;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {
    private static int primaryColor = 0xFF121212;

    public static void setPrimaryColor(int color) { primaryColor = color; }

    public static int getPrimaryColor() { return primaryColor; }

    public static class Builder {
        private final Context context;
        private boolean dismissOnTouchOutside = true, hasShadowBg = true;

        public Builder(Context context) { this.context = context; }

        public Builder dismissOnTouchOutside(boolean b) { dismissOnTouchOutside = b; return this; }

        public Builder hasShadowBg(boolean b) { hasShadowBg = b; return this; }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, CharSequence cancelText, CharSequence confirmText,
                                          OnConfirmListener confirmListener, OnCancelListener cancelListener, boolean isHideCancel) {
            ConfirmPopupView v = new ConfirmPopupView(context, title, content, cancelText, confirmText, isHideCancel);
            v.setListener(confirmListener, cancelListener);
            return (ConfirmPopupView) asCustom(v);
        }

        public CenterListPopupView asCenterList(CharSequence title, String[] data, OnSelectListener listener) {
            return (CenterListPopupView) asCustom(new CenterListPopupView(context, title, data).setOnSelectListener(listener));
        }

        public LoadingPopupView asLoading() { return (LoadingPopupView) asCustom(new LoadingPopupView(context)); }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.dismissOnTouchOutside = dismissOnTouchOutside;
            popupView.hasShadowBg = hasShadowBg;
            return popupView;
        }
    }
}
