// Stand-in for PictureSelector 2.x MediaUtils.
package com.luck.picture.lib.tools;

public final class MediaUtils {
    public static boolean isLongImg(int width, int height) { return width > 0 && height > width * 3; }
}
