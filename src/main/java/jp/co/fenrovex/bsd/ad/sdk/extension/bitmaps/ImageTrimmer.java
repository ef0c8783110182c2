package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * ImageTrimmer is used to transform an existing image into a trimmed (i.e. cropped) JPEG image.
 * Transformations will be written to ImageData.outputUri
 */
public class ImageTrimmer {

    /**
     * Content resolver to use for accessing image files.
     */
    ContentResolver resolver = null;

    /**
     * Initialize trimmer with content resolver to use when accessing files.
     * 
     * @param resolver Content resolver to use when accessing image files.
     */
    public ImageTrimmer(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Given a ImageData instance with an existing trimming area, load the input image, perform the transformation, and write to output.
     * 
     * @param image ImageData containing an existing trimming area.
     * @return True if writing output succeeded, false otherwise.
     */
    private boolean writeTrimmedFile(ImageData image) {
        // NB: the area is not checked to be contained within the image bounds.
        if (!image.isCropped() || (image.getCropArea() == null)) {
            // trimImage only calls this for cropped images, but a cropped image whose area is null
            // still throws here.
            throw new IllegalArgumentException("Invalid ImageData to write trimmed file.");
        }

        // Load the area using Android code.
        Rect area = new Rect();
        // roundOut expands the area to whole pixels; for example, left 10.2 and right 20.7 become
        // 10 and 21.
        image.getCropArea().roundOut(area);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size is derived from the crop area alone, not from the full image.
        options.inSampleSize = calculateSampleSize(area);

        Bitmap cropped = null;
        InputStream in = null;
        BitmapRegionDecoder decoder = null;

        // Read bitmap from stream.
        try {
            in = resolver.openInputStream(image.getSourceUri());
            if (in == null) {
                Logger.error("");
                return false;
            }

            // Use bitmap region decoder to read the area.
            decoder = BitmapRegionDecoder.newInstance(in, false);
            cropped = decoder.decodeRegion(area, options);
            in.close();
        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());
            return false;
        } catch (IOException e) {
            Logger.error(e.toString());
            return false;
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }

        // Write output bitmap to disk.
        try {
            // The image is saved at quality 100 into outputDir, under the name chosen when the
            // ImageData was built.
            BitmapUtils.saveBitmap(ImageData.outputDir, cropped, image.getFileName() , 100);
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Calculate sample size for loading in resized bitmap.
     * 
     * @param area Area to load.
     * @return Recommended sample size (as width factor).
     */
    public int calculateSampleSize(Rect area) {
        long baseSize = area.width() * area.height();
        Runtime rt = Runtime.getRuntime();
        // Budgets half of the heap the runtime can still claim. Example: a 4000x3000 area needs
        // 48,000,000 bytes at scale 1. With a budget of 20,000,000, scale 2 needs 12,000,000, so
        // the result is 2.
        long mem = (long)((rt.maxMemory() - rt.totalMemory()) * 0.5);
        int scale = 1;
        // 4 bytes per pixel.
        while (mem < 4L * baseSize / (scale * scale)) {
            // Doubling keeps the result a power of two, and it is always at least 1.
            scale *= 2;
        }
        return scale;
    }

    /**
     * Get sample size, needed for being consistent with scan.
     * 
     * @return Recommended sample size (as width factor).
     */
    public int readSampleSize(Uri source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = resolver.openInputStream(source);

            BitmapFactory.decodeStream(in, null, options);
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            Logger.error(e.toString());
            // -1 means the source could not be opened or read.
            return -1;
        }

        // Only the bounds are decoded, so no pixel memory is allocated to find the size.
        return calculateSampleSize(new Rect(0, 0, options.outWidth, options.outHeight));
    }

    /**
     * Given a ImageData instance, load the input image, perform the cropping, rotation, and write to output if
     * necessary.
     * 
     * @param image ImageData instance to process.
     * @return True if transformation succeeded, false otherwise.
     */
    public boolean trimImage(ImageData image) {
        // Uncropped images report success without writing anything, so their outputUri has no file
        // behind it.
        return image.isCropped() ? writeTrimmedFile(image) : true;
    }
}
