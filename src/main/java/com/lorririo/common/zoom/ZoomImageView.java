/*
 * ImageView that hands its touch handling to a ZoomAttacher and has it refit the image whenever
 * the drawable or the view size changes.
 */
package com.lorririo.common.zoom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that can be pinch-zoomed and dragged; single taps go to a ViewTapListener.
 */
public class ZoomImageView extends ImageView {
    private ZoomAttacher attacher;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new ZoomAttacher(this);
    }

    public void setOnViewTapListener(ZoomAttacher.ViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The check is needed because ImageView's constructor can call setImageDrawable, for
        // example for an android:src attribute, before attacher is assigned.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attacher.update();
    }
}
