package andrey.martynov.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Decodes a photo with its longest edge at most maxEdge pixels (a power-of-two sample size
     * first, then a scale), turned upright by its EXIF orientation. Null when it cannot be read.
     */
    public static Bitmap decodePreview(File file, int maxEdge) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxEdge) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        float scale = Math.min(1f, maxEdge / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        try {
            matrix.postRotate(new ExifInterface(file.getAbsolutePath()).getRotationDegrees());
        } catch (Exception ignored) {
            // No readable EXIF: the picture is shown as stored.
        }
        return matrix.isIdentity() ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
