package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images no larger than a set size (subsampled by powers of two). One shared loader: each
 * caller sets the size before it loads.
 */
public class BitmapLoader {

    private static final BitmapLoader INSTANCE = new BitmapLoader();

    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public static BitmapLoader getInstance() {
        return INSTANCE;
    }

    public void setMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    public void setSize(int width, int height) {
        setMaxSize(width, height);
    }

    public void setTargetSize(int width, int height) {
        setMaxSize(width, height);
    }

    public Bitmap loadFromFile(String path) throws FileNotFoundException {
        return decode(new FileInputStream(path));
    }

    public Bitmap loadBitmap(String path) throws FileNotFoundException {
        return loadFromFile(path);
    }

    public Bitmap load(String path) throws FileNotFoundException {
        return loadFromFile(path);
    }

    public Bitmap loadFromUri(Uri uri, Context context) throws FileNotFoundException {
        return decode(context.getContentResolver().openInputStream(uri));
    }

    /** The turn the image file's EXIF orientation asks for, as BitmapUtils reads it. */
    public static int getRotationDegree(String path) {
        return BitmapUtils.getRotationDegree(BaseApplication.getAppContext(), Uri.fromFile(new File(path)));
    }

    /**
     * Reads the stream, then decodes it at the smallest subsampling that fits the set size; null
     * when it can't be read or is no image.
     */
    private Bitmap decode(InputStream in) {
        byte[] data;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
