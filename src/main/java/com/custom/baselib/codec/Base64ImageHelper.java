/*
 * Decodes Base64 image text and either shows it in an ImageView or writes the raw bytes to a file.
 * showBase64Image accepts both a data URI and bare Base64, while saveBase64Image reads only the
 * part after the first comma.
 */
package com.custom.baselib.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 转换为 imageview
 */
public class Base64ImageHelper {
    public static void showBase64Image(String strImg, ImageView imageView) {
        if (imageView == null || strImg.isEmpty()) {
            return;
        }
        // A data URI's Base64 part follows its comma; a plain Base64 string has none.
        byte[] decodedString = Base64.decode(strImg.substring(strImg.indexOf(',') + 1), Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image; the view then
        // keeps whatever it showed before.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (decodedByte != null) {
            imageView.setImageBitmap(decodedByte);
        }
    }

    public static boolean saveBase64Image(String strImg, String outputFile) {
        boolean resultFlag = false;
        if (strImg == null || strImg.isEmpty() || outputFile == null) {
            return false;
        }
        try {
            // Needs a comma: "data:image/png;base64,AAAA" yields "AAAA", while input with no comma
            // throws ArrayIndexOutOfBoundsException, caught below, so the method returns false.
            byte[] decodedString = Base64.decode(strImg.split(",")[1], Base64.DEFAULT);
            if (decodedString.length > 0) {
                File file = new File(outputFile);
                File fileParent = file.getParentFile();
                // Missing parent directories are created first; FileOutputStream creates or
                // truncates the file itself.
                if (fileParent != null && !fileParent.exists()) {
                    fileParent.mkdirs();
                    file.createNewFile();
                }
                try (OutputStream out = new FileOutputStream(outputFile)) {
                    out.write(decodedString);
                    out.flush();
                }
                // Reached only after the write and close succeed; empty decoded data leaves the
                // result false without touching the file.
                resultFlag = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return resultFlag;
    }
}
