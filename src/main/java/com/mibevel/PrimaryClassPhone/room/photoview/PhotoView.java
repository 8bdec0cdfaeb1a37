/*
 * Draws its picture through an image matrix built in apply: the drawable is fitted and centred in
 * the view, then the zoom matrix built up by gestures is applied on top. Pinching scales zoom
 * around the gesture's focus, and the running scale stays between 1 and 4. Dragging pans while
 * zoomed, and a double tap resets. Every touch goes to both detectors and is consumed. apply runs
 * again on layout and when a drawable is set, so the fit follows size changes while the zoom is
 * kept.
 */
package com.mibevel.PrimaryClassPhone.room.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture fitted to the view that zooms: pinch between one and four times, drag to move, double
 * tap to see the whole picture again.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix zoom = new Matrix();
    /**
     * Product of all factors applied to zoom, kept in step with it so the limits can be enforced.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the factor so that scale times factor stays within 1 to 4. At scale 3, a
                // factor of 2 becomes 4/3, which reaches 4. At scale 1.2, a factor of 0.5 becomes
                // 1/1.2, which returns to 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // dx and dy are the scroll distance since the last event, so negating them
                    // moves the picture with the finger.
                    zoom.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom.reset();
                scale = 1f;
                apply();
                return true;
            }
        });
    }

    /** The picture fitted in the middle, then the zoom. */
    private void apply() {
        Drawable drawable = getDrawable();
        Matrix matrix = new Matrix();
        if (drawable != null) {
            // Rebuilt each time from the current drawable and view size, so the zoom always
            // applies to the freshly fitted picture.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(zoom);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can set a drawable before the detectors are assigned. This
        // check skips apply then.
        if (scaleDetector != null) {
            apply();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
