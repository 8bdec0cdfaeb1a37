/*
 * The crop frame is kept in the picture's own pixels. Drawing maps it through the image matrix to
 * the screen, and a drag divides the finger's movement by the picture's scale before moving it. A
 * new bitmap, a change of ratio or a change of the fixed flag resets the frame. Each setter and
 * rotateImage redraws the view.
 */
package com.mibevel.PrimaryClassPhone.user.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The crop view of the crop screen: the picture, fitted to the view, under a crop frame the user
 * drags over it; getCroppedImage cuts out what the frame covers. With a fixed aspect ratio the
 * frame is the largest one of that ratio the picture holds, else the whole picture. Guidelines
 * (lines of thirds): 0 never, 1 while dragging, 2 always.
 */
public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /**
     * Only 1 and 2 turn guidelines on; any other value draws none.
     */
    private int guidelines;
    /** The frame, in the picture's pixels. */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();
    /**
     * The previous event's position; a move is measured from it.
     */
    private float lastX, lastY;
    private boolean dragging;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER scales the picture uniformly, so the one scale that scale() reads serves both
        // axes.
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        // The frame is reset after the picture is set, because its bounds come from the new
        // bitmap's size.
        resetFrame();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetFrame();
    }

    public void setAspectRatio(int x, int y) {
        aspectRatioX = x;
        aspectRatioY = y;
        resetFrame();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Turns the picture clockwise by the degrees. */
    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // setImageBitmap also recentres the frame on the turned picture. A bitmap must already be
        // set.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The part of the picture under the frame. */
    public Bitmap getCroppedImage() {
        int width = Math.round(frame.width());
        int height = Math.round(frame.height());
        // Rounding can push the frame past the edge. For a frame at 100.6 that is 299.6 wide, the
        // width rounds to 300 and the left to 101; on a 400-wide picture, min(101, 100) gives 100,
        // so the cut stays inside.
        int left = Math.min(Math.round(frame.left), bitmap.getWidth() - width);
        int top = Math.min(Math.round(frame.top), bitmap.getHeight() - height);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixedAspectRatio) {
            // Compares width/height with aspectX/aspectY by cross-multiplying. A 400x300 picture
            // at 16:9 gives 3600, which is not more than 4800, so the height becomes 400*9/16 =
            // 225.
            if (width * aspectRatioY > height * aspectRatioX) {
                width = height * aspectRatioX / aspectRatioY;
            } else {
                height = width * aspectRatioY / aspectRatioX;
            }
        }
        // The integer division happens before the value becomes a float: (300 - 225) / 2 gives a
        // top of 37.
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        frame.set(left, top, left + width, top + height);
        invalidate();
    }

    private float scale() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // The x scale of the image matrix, in screen pixels per picture pixel.
        return values[Matrix.MSCALE_X];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF shown = new RectF(frame);
        getImageMatrix().mapRect(shown);
        // The image matrix does not include the view's padding, so the padding is added to put the
        // frame where the picture appears.
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, paint);
        if (guidelines == 2 || (guidelines == 1 && dragging)) {
            // i = 1 and 2 draw the two lines at one and two thirds of the frame in each direction.
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3;
                float y = shown.top + shown.height() * i / 3;
                canvas.drawLine(x, shown.top, x, shown.bottom, paint);
                canvas.drawLine(shown.left, y, shown.right, y, paint);
            }
        }
    }

    /** Dragging moves the frame, kept inside the picture. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Screen pixels divided by the scale give picture pixels, the units of the frame.
                float dx = (event.getX() - lastX) / scale();
                float dy = (event.getY() - lastY) / scale();
                // Each offset is clamped to stay inside the picture: with left 10, right 310 on a
                // 400-wide picture, dx = -20 gives max(-10, min(-20, 90)) = -10.
                frame.offset(Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right)),
                        Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom)));
                break;
            default:
                // Up, cancel and any other action end the drag, which hides guidelines in mode 1.
                dragging = false;
                break;
        }
        // Every event stores its position, so the first move after a down measures from the down.
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
}
