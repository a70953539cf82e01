// Stand-in for zbar's QRUtils: decodes the QR code in an image file with zxing.
package cn.bertsir.zbar.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class QRUtils {
    private static final QRUtils INSTANCE = new QRUtils();

    public static QRUtils getInstance() { return INSTANCE; }

    public String decodeQRcode(String path) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(path));
        Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
        if (bitmap == null) throw new IllegalArgumentException("not an image: " + path);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        return new QRCodeReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
