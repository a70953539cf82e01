// Stand-in for fresco-helper's Phoenix: loads a URL, file path or drawable into a SimpleDraweeView through Glide.
package com.facebook.fresco.helper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;

public final class Phoenix {
    private final SimpleDraweeView view;

    private Phoenix(SimpleDraweeView view) { this.view = view; }

    public static void init(Context context) { Glide.get(context); }

    public static Phoenix with(SimpleDraweeView view) { return new Phoenix(view); }

    public void load(String url) { view.setImageURI(url); }

    public void load(int resId) { Glide.with(view).load(resId).into(view); }
}
