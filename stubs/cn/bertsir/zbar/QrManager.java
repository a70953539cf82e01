// Stand-in for zbar's QrManager: no camera here, a scan answers with the content a run hands over, or opens the album when a run taps it, else nothing (closed scanner).
package cn.bertsir.zbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.bertsir.zbar.Qr.ScanResult;

public final class QrManager {
    private static final QrManager INSTANCE = new QrManager();
    private static String nextResult;
    private static boolean nextAlbum;

    public interface OnScanResultCallback {
        void onScanSuccess(ScanResult result);
        void openAlbum();
    }

    public static void setNextResult(String content) { nextResult = content; }

    public static void setNextAlbum() { nextAlbum = true; }

    public static QrManager getInstance() { return INSTANCE; }

    public QrManager init(QrConfig config) { return this; }

    public void startScan(Activity activity, OnScanResultCallback callback) {
        String content = nextResult;
        boolean album = nextAlbum;
        nextResult = null;
        nextAlbum = false;
        if (album) new Handler(Looper.getMainLooper()).post(callback::openAlbum);
        else if (content != null) new Handler(Looper.getMainLooper()).post(() -> callback.onScanSuccess(new ScanResult(content)));
    }
}
