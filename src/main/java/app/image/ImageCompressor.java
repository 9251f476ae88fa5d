/*
 * Holds the width and height limits for decoding and hands the decode, including EXIF rotation, to
 * BitmapUtils.decodeRotated. The setters return this so calls can be chained.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class ImageCompressor {
    /**
     * The image is only downsampled while both of its dimensions stay at or above these limits.
     */
    public int maxWidth = 612;
    public int maxHeight = 816;

    public ImageCompressor(Context context) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String destinationDir = context.getCacheDir().getPath() + File.separator + "images";
    }

    public ImageCompressor setMaxWidth(int width) {
        this.maxWidth = width;
        return this;
    }

    public ImageCompressor setMaxHeight(int height) {
        this.maxHeight = height;
        return this;
    }

    public ImageCompressor setQuality(int quality) {
        return this;
    }

    public ImageCompressor setFormat(Bitmap.CompressFormat format) {
        return this;
    }

    public Bitmap decodeScaled(File file) throws IOException {
        return BitmapUtils.decodeRotated(file, maxWidth, maxHeight);
    }
}
