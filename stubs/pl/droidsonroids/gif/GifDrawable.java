// Stand-in for android-gif-drawable's GifDrawable, whose decoder is native: shows the first frame.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, firstFrame(bytes));
    }

    private static Bitmap firstFrame(byte[] bytes) throws IOException {
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame == null) {
            throw new IOException("not a picture");
        }
        return frame;
    }

    /** A still frame has no animation to stop. */
    public void stop() {
    }

    public void recycle() {
        getBitmap().recycle();
    }
}
