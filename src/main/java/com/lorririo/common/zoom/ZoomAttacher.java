/*
 * Drives an ImageView's image matrix from touch gestures. Three matrices work together: baseMatrix
 * fits the drawable into the padded view area, zoomMatrix collects the user's scale and pan in
 * view coordinates, and drawMatrix is their product. The scale and scroll callbacks edit
 * zoomMatrix, then call applyMatrix, which corrects the translation and pushes drawMatrix to the
 * view. update must run whenever the drawable or the size changes, because it rebuilds baseMatrix
 * and clears the zoom.
 */
package com.lorririo.common.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Gives an ImageView pinch zoom (1x to 3x of the fitted size), dragging while zoomed, double tap
 * to reset, and reports single taps. The image is fitted and centred in the view.
 */
public class ZoomAttacher implements View.OnTouchListener {
    /**
     * Upper bound for zoomMatrix's scale; the lower bound is 1, the fitted size.
     */
    private static final float MAX_SCALE = 3.0f;

    public interface ViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ViewTapListener viewTapListener;

    public ZoomAttacher(ImageView view) {
        imageView = view;
        // MATRIX scale type makes the view draw with the matrix given to setImageMatrix, which
        // applyMatrix relies on.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        float factor = detector.getScaleFactor();
                        // The step is clamped so the total scale stays within 1 to MAX_SCALE. At
                        // scale 2.5, a factor of 1.5 becomes 3.0 / 2.5 = 1.2, ending at exactly 3.
                        // At scale 1, a factor of 0.8 becomes 1.0.
                        factor = Math.max(1.0f / scale, Math.min(factor, MAX_SCALE / scale));
                        // Scaling around the pinch focus keeps the point under the fingers still.
                        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        applyMatrix();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls are ignored during a pinch so the two gestures don't both move the
                // image.
                if (!scaleDetector.isInProgress()) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // negating them moves the image with the finger.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Resetting only zoomMatrix returns to the fitted view; baseMatrix is kept.
                zoomMatrix.reset();
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnViewTapListener(ViewTapListener listener) {
        viewTapListener = listener;
    }

    /**
     * Reading only the X scale works because zoomMatrix only ever gets equal-factor scales and
     * translations.
     */
    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the drawable into the view again and drops any zoom. Called when the drawable or the
     * view size changes.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        // Padding is subtracted because the image is fitted to the content area only.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        zoomMatrix.reset();
        // With no drawable, a drawable of unknown size or a view not yet laid out, baseMatrix
        // stays identity and no fit is done.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            // CENTER keeps the aspect ratio and centres the image: a 200x100 image in a 400x400
            // area scales by 2 to 400x200 and moves down 100.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the zoomed image covering the view where it is larger than the view, and centred
     * where it is smaller.
     */
    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        // Base first, then zoom, so the zoom acts in view coordinates on the already fitted image.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Mapping the drawable's bounds shows where the image currently lies in the view.
            drawMatrix.mapRect(rect);
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            float dx = shift(rect.left, rect.right, viewWidth);
            float dy = shift(rect.top, rect.bottom, viewHeight);
            // The correction also goes into zoomMatrix, so the clamped position carries into the
            // next gesture instead of starting again from an out-of-bounds one.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    /**
     * Returns the offset for one axis. An image that fits is centred: start 10, end 110 and size
     * 200 give (200 - 100) / 2 - 10 = 40, so the image spans 50 to 150. A larger image is pulled
     * back by -20 for a gap at the start (start 20), pushed by 20 for a gap at the end (end 380 of
     * 400), and otherwise left at 0.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, and returning true claims the whole gesture stream for
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
