/*
 * Base for result handlers of OkHttpRequest: OkHttp's thread calls postResponse or postFailure,
 * parseResponse turns the body into a T on that thread, and onSuccess or onFailure then runs on
 * the main thread through the shared mainHandler. A cancelled call gets neither. A
 * RuntimeException from parseResponse becomes onFailure, which is how the nested subclasses report
 * read and decode errors. The nested subclasses read the body as a String, pass the Response on
 * untouched, stream it to a file, or decode a Bitmap.
 */
package com.belbeza.okhttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ResponseCallback<T> {

    /**
     * Empty by default; upload progress from ProgressRequestBody arrives as a 0 to 1 fraction and
     * download progress from FileCallback as a 0 to 100 percent, both on the main thread.
     */
    public void onProgress(float progress, long total) {
    }

    /**
     * Static and shared by all callbacks and by ProgressRequestBody; bound to the main looper, so
     * every Runnable posted to it runs on the UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public void postFailure(final Call call, final Exception e) {
        // No failure is delivered when call.isCanceled() is true; postResponse makes the same check.
        if (call.isCanceled()) return;

        // Also reached from postResponse when parsing throws, with that RuntimeException as e.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }

    public void postResponse(final Call call, Response response) {
        if (call.isCanceled()) {
            // Closing the unread body releases its connection, since no parser will consume it.
            response.body().close();
            return;
        }

        final T result;
        try {
            // Runs off the main thread, so network reads and file writes inside parseResponse do
            // not block the UI.
            result = parseResponse(call, response);
        } catch (RuntimeException e) {
            postFailure(call, e);
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the call may be cancelled between posting and running; the
                // result is then dropped.
                if (call.isCanceled()) return;
                onSuccess(result, call);
            }
        });
    }


    /**
     * Called on OkHttp's thread; must consume the body or hand it on, and any RuntimeException
     * thrown here is delivered to onFailure.
     */
    public abstract T parseResponse(Call call, Response response);

    public abstract void onSuccess(T t, Call call);

    public abstract void onFailure(Call call, Exception e);


    public static abstract class StringCallback extends ResponseCallback<String> {

        @Override
        public String parseResponse(Call call, Response response) {
            try {
                // string() reads the whole body into memory. An IOException is rethrown, so
                // postResponse delivers it to onFailure.
                return response.body().string();
            } catch (IOException e1) {
                throw new RuntimeException("failure", e1);
            }
        }

    }


    /**
     * The Response reaches onSuccess unread and unclosed, so reading and closing its body is left
     * to onSuccess.
     */
    public static abstract class RawResponseCallback extends ResponseCallback<Response> {
        @Override
        public Response parseResponse(Call call, Response response) {
            return response;
        }
    }

    /**
     * Streams the body into targetDir/fileName, creating missing directories and overwriting any
     * existing file of that name.
     */
    public static abstract class FileCallback extends ResponseCallback<File> {

        private final String targetDir;
        private final String fileName;

        public FileCallback(String targetDir, String fileName) {
            this.targetDir = targetDir;
            this.fileName = fileName;
        }

        @Override
        public File parseResponse(final Call call, final Response response) {
            InputStream is = null;
            // Reads in 8192-byte chunks, posting one progress Runnable per chunk.
            byte[] buf = new byte[8192];
            long loadedBytes = 0;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                final long contentLength = response.body().contentLength();

                File file = new File(targetDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(file, fileName);
                fos = new FileOutputStream(file);

                int len = 0;
                while ((len = is.read(buf)) != -1) {

                    // A fresh final local lets the Runnable capture this chunk's running total,
                    // since loadedBytes keeps changing.
                    final long newLoaded = loadedBytes + len;

                    fos.write(buf, 0, len);

                    loadedBytes = newLoaded;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Percent from 0 to 100: 16384 of 65536 bytes gives 25.0.
                            onProgress(newLoaded * 100.0f / contentLength, contentLength);
                        }
                    });
                }
                fos.flush();

                return file;
            } catch (Exception e) {
                e.printStackTrace();
                // fos is non-null only once the output file was opened, so a failure before that
                // leaves any file at that path alone, while a later one removes the partial file.
                if (fos != null) new File(targetDir, fileName).delete();
                // Rethrown unchecked so postResponse reports it through onFailure.
                throw new RuntimeException(e);
            } finally {
                try {
                    response.body().close();
                    if (is != null) is.close();
                } catch (IOException e) {
                }

                // Closed in its own try so a failure closing the input does not skip closing the
                // output file.
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {

                }

            }
        }
    }

    /**
     * A target of 0 in either dimension means a full-size decode; otherwise the image is
     * subsampled toward the target size.
     */
    public static abstract class BitmapCallback extends ResponseCallback<Bitmap> {

        private int targetWidth;
        private int targetHeight;

        /**
         * Leaves both targets at 0, so parseResponse decodes at full size.
         */
        public BitmapCallback() {
        }

        /**
         * @param targetWidth  想要显示的宽度
         * @param targetHeight 想要显示的高度
         */
        public BitmapCallback(int targetWidth, int targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        /**
         * @param imageView 需已完成布局的ImageView，其宽高作为想要显示的大小。
         */
        public BitmapCallback(ImageView imageView) {
            int width = imageView.getWidth();
            int height = imageView.getHeight();

            // Throwing here keeps a 0 size from falling through to a full-size decode in
            // parseResponse.
            if (width <= 0 || height <= 0) {
                throw new RuntimeException("无法获取ImageView的width或height");
            }

            this.targetWidth = width;
            this.targetHeight = height;
        }

        @Override
        public Bitmap parseResponse(Call call, Response response) {
            if (targetWidth == 0 || targetHeight == 0) {
                try {
                    // Unlike decodeSampledBitmap, this branch does not throw on a null decode
                    // result, so null can reach onSuccess.
                    return BitmapFactory.decodeStream(response.body().byteStream());
                } finally {
                    response.body().close();
                }
            } else {
                return decodeSampledBitmap(response);
            }
        }

        /**
         * The whole body is read into memory because it is decoded twice: once for bounds only,
         * once for pixels.
         */
        private Bitmap decodeSampledBitmap(Response response) {
            byte[] bytes = null;           //这部分是外部来的图片资源
            try {
                bytes = response.body().bytes();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set no pixels are allocated; only outWidth and outHeight are
            // filled in.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            int width = options.outWidth;
            int height = options.outHeight;

            // Float division then floor: a 4000x3000 image for a 1000x1000 target gives ratios 4
            // and 3.
            int widthRatio = (int) Math.floor((float)width / (float)targetWidth);
            int heightRatio = (int) Math.floor((float)height / (float)targetHeight);

            // 按宽高比例中较大者计算inSampleSize，向下取整
            if (widthRatio > 1 || heightRatio > 1) {
                // The larger ratio wins so both sides end at or below the target: 4 and 3 give 4,
                // decoding about 1000x750.
                options.inSampleSize = Math.max(widthRatio, heightRatio);
            } else {
                // An image under twice the target on both sides, such as 1500x900 for 1000x1000
                // (ratios 1 and 0), is decoded at full size.
                options.inSampleSize = 1;
            }

            // 使用获取到的inSampleSize值再次解析图片
            options.inJustDecodeBounds = false;
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // Unreadable data ends here: the bounds pass leaves outWidth and outHeight at -1, the
            // sample size falls to 1, and the second decode returns null.
            if (decodedBitmap == null) {
                throw new RuntimeException("Failed to decode stream.");
            }

            return decodedBitmap;
        }
    }

}
