// Stand-in for GuideView's GuideBuilder (com.binioter.guideview): configures a Guide mask over a target view.
package com.binioter.guideview;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class GuideBuilder {
    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    View target;
    int alpha = 150;
    boolean overlayTarget;
    final List<Component> components = new ArrayList<>();
    OnVisibilityChangedListener listener;

    public GuideBuilder setTargetView(View v) { target = v; return this; }

    public GuideBuilder setAlpha(int alpha) { this.alpha = alpha; return this; }

    public GuideBuilder setOverlayTarget(boolean b) { overlayTarget = b; return this; }

    public GuideBuilder addComponent(Component component) { components.add(component); return this; }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener l) { listener = l; return this; }

    /**
     * The Guide keeps this builder, so setters called after createGuide still change it; GuideView
     * throws once built.
     */
    public Guide createGuide() { return new Guide(this); }
}
