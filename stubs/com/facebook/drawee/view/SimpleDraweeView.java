// Stand-in for Fresco's SimpleDraweeView: an ImageView whose images Glide loads.
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setImageURI(String uri) { Glide.with(this).load(uri).into(this); }
}
