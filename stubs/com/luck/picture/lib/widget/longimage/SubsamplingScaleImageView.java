// Stand-in for PictureSelector 2.x SubsamplingScaleImageView: an ImageView showing the long image, without gestures.
package com.luck.picture.lib.widget.longimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SubsamplingScaleImageView extends ImageView {
    public SubsamplingScaleImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setQuickScaleEnabled(boolean enabled) {}
    public void setZoomEnabled(boolean enabled) {}
    public void setPanEnabled(boolean enabled) {}
    public void setDoubleTapZoomDuration(int millis) {}
    public void setDoubleTapZoomDpi(int dpi) {}
    public void setMinimumScaleType(int type) { setScaleType(type == 2 ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER); }

    public void setImage(ImageSource source, ImageViewState state) { setImageBitmap(source.bitmap); }
}
