// Stand-in for PictureSelector 2.x OnImageCompleteCallback.
package com.luck.picture.lib.listener;

public interface OnImageCompleteCallback {
    void onShowLoading();
    void onHideLoading();
}
