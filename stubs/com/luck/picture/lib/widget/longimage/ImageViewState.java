// Stand-in for PictureSelector 2.x long-image ImageViewState (scale, centre, orientation; the stand-in view always starts unscaled).
package com.luck.picture.lib.widget.longimage;

import android.graphics.PointF;

public class ImageViewState {
    public ImageViewState(float scale, PointF center, int orientation) {}
}
