/*
 * Decodes an image file at reduced resolution and turns it upright according to its EXIF
 * orientation tag. decodeRotated reads only the bounds first and passes them to
 * calculateInSampleSize, which picks a power-of-two reduction. It then decodes the pixels at that
 * reduction and applies a rotation matrix.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, stay at or
     * above the request. Example: a 4000x3000 source with request 612x816 has halves 2000x1500.
     * Both pass at 1, but at 2 the height gives 750, which is below 816, so the result is 2 and
     * the image decodes at 2000x1500. A source no larger than the request in either dimension
     * returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeRotated(File file, int reqWidth, int reqHeight) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: this fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen first.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decodeFile would again return only bounds and src would be
        // null.
        options.inJustDecodeBounds = false;

        Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A null bitmap means the file could not be decoded, and it is reported to callers as an
        // IOException.
        if (src == null) {
            throw new IOException("Cannot decode " + file);
        }

        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();

        // Only the three pure rotations are matched. Any other value, including undefined and the
        // mirrored orientations, leaves the identity matrix.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90);  break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
        }

        // For 90 and 270 degrees the output width and height are swapped relative to src. The
        // filter flag smooths the resampled pixels.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
