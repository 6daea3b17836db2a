/*
 * An ImageView that can draw its drawable clipped to a circle with an optional ring border, and
 * that loads images by URL or path through a GlideImageLoader bound to itself. XML attributes or
 * setters choose the border width, the border colour and the circle shape, and each setter
 * invalidates so onDraw repaints. In circle mode onDraw converts the current drawable to a bitmap,
 * masks it with a circle in an offscreen layer and then strokes the border. Otherwise the standard
 * ImageView drawing runs.
 */
package com.lorririo.glide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lorririo.common.CommonUtils2;
import com.lorririo.videostationlib.R;

public class GlideImageView extends AppCompatImageView {

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private boolean circleShape = false;
    /**
     * ARGB with alpha 0x1a (26 of 255), a faint translucent black.
     */
    private int borderColor = 0x1a000000;
    /**
     * Border width in pixels. At 0, drawBorder draws nothing and the circular mask is not inset.
     */
    private int borderWidth = 0;

    private ImageLoader imageLoader;

    public GlideImageView(Context context) {
        this(context, null);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private Bitmap toBitmap(Drawable drawable) {
        try {
            if (drawable instanceof BitmapDrawable) {
                // Uses the drawable's backing bitmap directly, with no new allocation.
                return ((BitmapDrawable) drawable).getBitmap();
            }

            Bitmap bitmap;
            // A ColorDrawable has no intrinsic size, and one pixel is enough to hold its single
            // colour. Other drawables without an intrinsic size (-1) are rendered at the view's size.
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth(),
                        drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the whole canvas so the drawable fills the new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // The loader holds this view weakly, so the view owns the loader and not the reverse.
        imageLoader = GlideImageLoader.create(this);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlideImageView);
            // Each attribute overrides the field's initial value only when it is present in XML;
            // dimensions arrive already in pixels.
            borderWidth = a.getDimensionPixelOffset(R.styleable.GlideImageView_giv_border_width, borderWidth);
            borderColor = a.getColor(R.styleable.GlideImageView_giv_border_color, borderColor);
            circleShape = a.getBoolean(R.styleable.GlideImageView_giv_shape_circle, circleShape);
            a.recycle();
        }
    }

    private void drawBorder(Canvas canvas) {
        if (borderWidth > 0) {
            Paint paint = new Paint();
            paint.setStrokeWidth(borderWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setAntiAlias(true);
            // A radius of (width - borderWidth)/2 puts the stroke's centre half a stroke inside
            // the edge, so the whole ring stays in the view. For example, width 100 and border 4
            // give radius 48, so the stroke covers 46 to 50.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - borderWidth) / 2, paint);
        }
    }

    private void drawCircleBitmap(Canvas canvas, Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        // The offscreen layer makes SRC_IN below keep bitmap pixels only where the white circle
        // was drawn in this layer, not where earlier content exists on the canvas.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // The mask is inset by the full border width. For example, width 100 and border 4 give
        // radius 46, which is exactly where the ring's inner edge begins.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - borderWidth, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Stretches the bitmap to the view's size on each axis independently, without keeping the
        // aspect ratio. For example, a 200x100 bitmap in a 100x100 view scales by 0.5 and 1.0.
        float scaleX = (float) getWidth() / (float) bitmap.getWidth();
        float scaleY = (float) getHeight() / (float) bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        canvas.drawBitmap(newBitmap, 0, 0, paint);
        // Restoring composites the masked layer onto the view's canvas.
        canvas.restore();
    }

    public GlideImageView load(String url) {
        imageLoader.load(url);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        // Skips drawing before layout, when toBitmap and the circle maths would work from zero
        // sizes.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (circleShape) {
            Bitmap b = toBitmap(drawable);
            if (b != null) {
                drawCircleBitmap(canvas, b);
            }

            drawBorder(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    public void setBorderColor(int resId) {
        // Takes a colour resource id, not a colour value.
        this.borderColor = getResources().getColor(resId);
        invalidate();
    }

    public void setBorderWidth(int dp) {
        // Takes density-independent pixels and stores pixels, matching the pixel value read from
        // the XML attribute.
        this.borderWidth = CommonUtils2.dpToPx(dp);
        invalidate();
    }

    public void setShapeCircle(boolean circle) {
        this.circleShape = circle;
        invalidate();
    }
}
