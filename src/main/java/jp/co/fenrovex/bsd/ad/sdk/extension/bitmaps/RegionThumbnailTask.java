/*
 * Loads thumbnails for a list of ImageData, decoding only the crop rectangle of cropped items with
 * BitmapRegionDecoder and leaving uncropped items to the ImageLoader superclass. startLoadingItems
 * must be the entry point, because it stores the items and resolver that loadRequest and
 * decodeAndCache read later; the plain start overload throws. For each request, decodeAndCache
 * picks a sample size, decodes the region, and scales it to fit the requested size. loadRequest
 * then rotates the result if needed, substitutes a stock icon on failure, and hands it to
 * setCurrent.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

/**
 * thumbnail loader class by BitmapRegionDecoder.
 */
public class RegionThumbnailTask extends ImageLoader {
    /**
     * resolver to get paths and streams of the source uris
     */
    private ContentResolver resolver;
    /**
     * image data of the loading items
     */
    private List<ImageData> items = null;

    /**
     * if cropped area is valid, decode original with logical area.
     * 
     * @param index
     *            current loading index
     */
    private Bitmap decodeAndCache(int index, int width, int height) {
        Bitmap cache = null;

        // An out-of-range index or a zero target dimension returns null, which loadRequest treats
        // as a failed decode.
        if (index < 0 || items.size() <= index) {
            return null;
        }

        if (width == 0 || height == 0) {
            return null;
        }

        ImageData image = items.get(index);
        // only cropped items are decoded by region
        if (!image.isCropped()) {
            return null;
        }

        String name = MediaUtils.getPathFromUri(resolver, image.getSourceUri());
        // no cropping region
        if (image.getCropArea() == null) {
            return null;
        }
        Rect expected = new Rect();
        // roundOut writes the smallest integer Rect that fully encloses the float crop area.
        image.getCropArea().roundOut(expected);

        BitmapFactory.Options opt = new BitmapFactory.Options();

        Point size = new Point(expected.width(), expected.height());
        // Integer division gives the downscale factor. For example, a 1000x600 region fitted into
        // 200x200 gives max(5, 3) = 5, while a region smaller than the target gives 0, which is
        // clamped to 1 below.
        int needscale = Math.max(size.x / width, size.y / height);
        if (needscale == 0) {
            needscale = 1;
        }

        int loadsample;
        if (image.isCropped()) {
            image.getCropArea().roundOut(expected);
            loadsample =
                    new ImageTrimmer(resolver).calculateSampleSize(expected);
        } else {
            loadsample = new ImageTrimmer(resolver)
                    .readSampleSize(image.getSourceUri());
        }

        opt.inJustDecodeBounds = false;
        // The larger of the fit factor and ImageTrimmer's sample size is used. BitmapFactory
        // rounds a non-power-of-two inSampleSize down to a power of two, so 5 decodes at a factor
        // of 4.
        opt.inSampleSize = Math.max(needscale, loadsample);
        // decode design
        // file => stream => decoder
        try {
            InputStream inStream = null;
            BufferedInputStream bis = null;
            // When tempDir is set, the path resolved from the uri is read as a file and passed
            // through openDecryptedStream; otherwise the resolver opens the uri directly.
            if (tempDir != null) {
                File file = new File(name);
                bis = new BufferedInputStream(new FileInputStream(file));
                inStream = MediaUtils.openDecryptedStream(bis, tempDir);
            } else {
                inStream = resolver.openInputStream(image.getSourceUri());
            }
            // A null stream becomes an IOException, so the catch below logs it and the method
            // returns null, after the buffered file stream is closed.
            if (inStream == null) {
                if (bis != null) {
                    bis.close();
                }
                throw new IOException();
            }
            BitmapRegionDecoder regionDecoder = null;
            try {
                regionDecoder =
                        BitmapRegionDecoder.newInstance(inStream, false);
                cache = regionDecoder.decodeRegion(expected, opt);
            } finally {
                if (regionDecoder != null) {
                    regionDecoder.recycle();
                }
                inStream.close();
                if (bis != null) {
                    bis.close();
                }
            }
        } catch (IOException e) {
            Logger.error(e.toString());
            cache = null;
        }
        if (cache != null) {
            // Taking the smaller ratio keeps the aspect ratio and fits the bitmap inside width x
            // height. For example, a 250x150 decoded region fitted into 200x200 gives fit 0.8,
            // producing 200x120.
            float fit = Math.min(
                    (float) width / cache.getWidth(),
                    (float) height / cache.getHeight());
            // bitmap interface resize
            cache = Bitmap.createScaledBitmap(cache,
                    (int) (cache.getWidth() * fit),
                    (int) (cache.getHeight() * fit),
                    true);
        } else {
            cache = null;
        }

        return cache;
    }

    /**
     * Set ImageData list after initialized.<br>
     * 
     * @param items
     *            load images
     * @param resolver
     *            uri resolver
     */
    public void startLoadingItems(
            final Activity activity,
            final Handler handler,
            final List<ImageData> items,
            final ContentResolver resolver) {
        // A null list or resolver makes this call a no-op, and the loader is not started.
        if (items == null || resolver == null) {
            return;
        }
        this.items = items;
        this.resolver = resolver;

        // Paths are built in list order, so each superclass position matches the same index in
        // items.
        ArrayList<String> toThumbnail = new ArrayList<String>();
        for (ImageData imageData : items) {
            toThumbnail.add(
                    MediaUtils.getPathFromUri(resolver, imageData.getSourceUri()));
        }
        super.start(activity, handler, toThumbnail.toArray(new String[0]));
    }

    /**
     * same as super class, but this class can not use.
     *
     * @param activity image activity instance
     * @param handler update ui handler instance
     * @param items bitmap path array
     */
    @Override
    public void start(
            final Activity activity,
            final Handler handler,
            final String[] items) {
        // Blocking this overload forces callers through startLoadingItems, so items and resolver
        // are set before any request is loaded.
        throw new RuntimeException("cannot use this method.");
    }

    /**
     * Load one request. Cropped items are decoded by region.
     * 
     * @param request
     *            displayed index of request
     * @return true if a bitmap was set
     */
    @Override
    protected boolean loadRequest(LoadRequest request) {

        // Uncropped items use the superclass's normal path-based loading.
        if (items.get(request.position).isCropped() != true) {
            return super.loadRequest(request);
        }

        Bitmap bit = null;
        boolean loaded = false;
        try {
            bit = this.decodeAndCache(
                    request.position,
                    request.width,
                    request.height);
            if (bit != null) {
                bit = request.rotated ? BitmapUtils.rotateBitmap(bit, 180.0F) : bit;
            }
            // A failed region decode still shows the platform delete icon, but with loaded false,
            // so setCurrent can tell it apart from a real thumbnail.
            if (bit == null) {
                Logger.error("");
                bit = BitmapFactory.decodeResource(activity.getResources(),
                        android.R.drawable.ic_delete);
                loaded = false;
            } else {
                loaded = true;
            }
        } catch (OutOfMemoryError ex) {
            // On OutOfMemoryError the bitmap is dropped and a garbage collection is requested;
            // with bit null the method returns false and nothing is set.
            Logger.error(ex.toString());
            bit = null;
            loaded = false;
            System.gc();
        }

        if (bit != null) {
            this.setCurrent(request.position, bit, loaded);
            return true;
        }

        return false;
    }

}
