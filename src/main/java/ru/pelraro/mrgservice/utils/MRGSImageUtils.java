package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSImageUtils {
    /** The image file's size, read from its header; empty when it is no image. */
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0 ? new Rect(0, 0, options.outWidth, options.outHeight) : new Rect();
    }

    /** The image, scaled down by powers of two while it stays at least the destination size. */
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String path, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (srcWidth / (options.inSampleSize * 2) >= dstWidth && srcHeight / (options.inSampleSize * 2) >= dstHeight) {
            options.inSampleSize *= 2;
        }
        return Optional.ofNullable(BitmapFactory.decodeFile(path, options));
    }
}
