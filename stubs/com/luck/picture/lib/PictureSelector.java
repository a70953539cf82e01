// Stand-in for PictureSelector 2.x (com.luck.picture.lib): no camera or gallery here, a pick answers with the file a run hands over, else cancel.
package com.luck.picture.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private static String nextResult;

    public static void setNextResult(String path) { nextResult = path; }

    public static PictureSelector create(Activity activity) { return new PictureSelector(); }

    public PictureSelector openCamera(int mimeType) { return this; }
    public PictureSelector openGallery(int mimeType) { return this; }
    public PictureSelector loadImageEngine(ImageEngine engine) { return this; }
    public PictureSelector enableCrop(boolean enable) { return this; }
    public PictureSelector compress(boolean compress) { return this; }
    public PictureSelector showCropGrid(boolean show) { return this; }
    public PictureSelector circleDimmedLayer(boolean circle) { return this; }
    public PictureSelector imageFormat(String suffix) { return this; }
    public PictureSelector withAspectRatio(int x, int y) { return this; }
    public PictureSelector maxSelectNum(int n) { return this; }
    public PictureSelector minSelectNum(int n) { return this; }
    public PictureSelector imageSpanCount(int n) { return this; }
    public PictureSelector previewImage(boolean preview) { return this; }
    public PictureSelector isCamera(boolean camera) { return this; }
    public PictureSelector recordVideoSecond(int seconds) { return this; }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) { forResult(0, listener); }

    /**
     * Unlike PictureSelector, no picker opens here, and the request code and options are ignored:
     * the path from setNextResult serves one pick and is then cleared, and the listener gets that
     * file, or onCancel if none was set.
     */
    public void forResult(int requestCode, OnResultCallbackListener<LocalMedia> listener) {
        String path = nextResult;
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (path == null) { listener.onCancel(); return; }
            List<LocalMedia> result = new ArrayList<>();
            result.add(new LocalMedia(path));
            listener.onResult(result);
        });
    }
}
