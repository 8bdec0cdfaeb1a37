/*
 * Draws a bitmap scaled into a rectangle, either plainly or clipped to rounded corners through a
 * cached BitmapShader. setBounds and setRadius drop the cached shader, so the next draw rebuilds
 * it for the new geometry.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.FloatRange;

public class RoundedBitmapDrawer implements BitmapDrawer {
    private final RectF bounds;
    private float radius;
    private Shader shader;

    public RoundedBitmapDrawer(@FloatRange(from = 0) float radius) {
        bounds = new RectF();
        setRadius(radius);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Bitmap bitmap) {
        // A zero radius skips the shader and stretches the bitmap over the bounds directly.
        if (radius == 0) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        } else {
            if (shader == null) {
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.setTranslate(bounds.left, bounds.top);
                // preScale applies first: a 100x50 bitmap in 200x100 bounds at (10,20) is scaled
                // by 2, then shifted by (10,20).
                matrix.preScale(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }

    @Override
    public void setBounds(Rect boundsRect) {
        bounds.set(boundsRect);
        shader = null;
    }

    @FloatRange(from = 0)
    public float getRadius() {
        return radius;
    }

    public void setRadius(@FloatRange(from = 0) float radius) {
        // Clamps the parameter, so -3 becomes 0; an unchanged radius keeps the cached shader.
        radius = Math.max(0, radius);
        if (radius == this.radius) {
            return;
        }
        this.radius = radius;
        shader = null;
    }
}
