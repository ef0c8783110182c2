package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.FileUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

public class BitmapUtils {

    /**
     * This is read once at class load. Paths containing it are treated as external storage in
     * decodeBitmap.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();

    /**
     * public public static int getWidthFromUri<br>
     * <br>
     * This function is get the width of the original image specified in the URI. 
     * 
     * @param resolver ContentResolver class instance
     * @param uri URI of the original image
     * @return The width of the image specified in the URI
     */
    public static int getWidthFromUri(ContentResolver resolver, Uri uri) {
        // The identity check catches only the shared Uri.EMPTY instance.
        if (resolver == null
                || uri == null || uri == Uri.EMPTY) {
            return 0;
        }
        
        // A null or empty path from this lookup ends up as 0 in getWidthFromPath.
        final String path = MediaUtils.getPathFromUri(resolver, uri);
        return getWidthFromPath(path);
    }

    /**
     * public static int getWidthFromPath<br>
     * <br>
     * This function is get the width of the original image specified in the file path. 
     * 
     * @param path Path of the original image
     * @return The width of the image specified in the file path
     */
    public static int getWidthFromPath(String path) {
        int value = 0;
        // A null or empty path returns 0 without touching the file system.
        if (path != null && !path.equals("")) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read. A file that cannot be decoded gives a non-positive width
            // instead of an exception.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            value = options.outWidth;
        }
        return value;
    }

    /**
     * public static Bitmap rotateBitmap<br>
     * <br>
     * This function rotates a bitmap.
     *
     * @param source Bitmap class instance
     * @param angle Rotation angle of the image
     * @return Bitmap class instance
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on. The result has the size of the rotated bounds, so 400x300 turned by 90
        // degrees becomes 300x400. The source must not be null.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * This function is get a square bitmap from file.<br>
     * The argument type param takes the following.<br>
     * <ul>
     * <li>0          Scale the image to fit inside the square</li>
     * <li>1          Clip the center of the image to the square</li>
     * <li>2          Decode the image without scaling</li>
     * <li>3          Scale the image to cover the square</li>
     * </ul>
     * 
     * @param path Path of the original image
     * @param length The length of the short side laid squarely
     * @param type Gets an image mode
     * @return Bitmap instance
     * @throws Exception An exception that occurs during the processing
     */
    public static Bitmap loadSquareBitmap(String path, int length, int type)
    throws Exception {
        return loadBitmap(path, length, length, type);
    }

    /**
     * This function is acquiring bitmap from file.<br>
     * The argument type param takes the following.<br>
     * <ul>
     * <li>0          Scale the image to fit inside the given size</li>
     * <li>1          Clip the center of the image to the given size</li>
     * <li>2          Decode the image without scaling</li>
     * <li>3          Scale the image to cover the given size</li>
     * </ul>
     * 
     * @param path Path of the original image
     * @param width Desired width of the image
     * @param height Desired height of the image
     * @param type Gets an image mode
     * @return Bitmap instance
     * @throws Exception An exception that occurs during the processing
     */
    public static Bitmap loadBitmap(String path, int width, int height, int type)
            throws Exception {
        return decodeBitmap(path, width, height, type, null, null);
    }
    
    /**
     * This function is acquiring bitmap from file.<br>
     * The argument type param takes the following.<br>
     * <ul>
     * <li>0          Scale the image to fit inside the given size</li>
     * <li>1          Clip the center of the image to the given size</li>
     * <li>2          Decode the image without scaling</li>
     * <li>3          Scale the image to cover the given size</li>
     * </ul>
     * 
     * @param path File path of the original image
     * @param width Desired width of the image
     * @param height Desired height of the image
     * @param type Gets an image mode
     * @param config Format compression of Bitmap instance
     * @param password Decryption password of the original image
     * @return Bitmap instance
     * @throws Exception An exception that occurs during the processing
     */
    public static Bitmap loadBitmapWithConfig(
            String path, int width, int height, int type, Bitmap.Config config, String password)
            throws Exception {
        return decodeBitmap(path, width, height, type, config, password);
    }
    
    /**
     * This function is get a square bitmap from file.<br>
     * The argument type param takes the following.<br>
     * <ul>
     * <li>0          Scale the image to fit inside the square</li>
     * <li>1          Clip the center of the image to the square</li>
     * <li>2          Decode the image without scaling</li>
     * <li>3          Scale the image to cover the square</li>
     * </ul>
     * 
     * @param path File path of the original image
     * @param length The length of the short side laid squarely
     * @param type Gets an image mode
     * @param config Format compression of Bitmap instance
     * @return Bitmap instance
     * @throws Exception An exception that occurs during the processing
     */
    public static Bitmap loadSquareBitmapWithConfig(
            String path, int length, int type, Bitmap.Config config)
    throws Exception {
        return decodeBitmap(path, length, length, type, config, null);
    }

    
    /**
     * This function saves a bitmap to a file.<br>
     * Always save it in JPEG format.<br>
     * 
     * @param savepath Save directory of Bitmap instance
     * @param bitmap Bitmap instance
     * @param filename Filename of Bitmap instance
     * @param quality JPEG-quality of the image created from a Bitmap instance
     * @return Saved file's path
     * @throws Exception An exception that occurs during the processing
     */
    public static String saveBitmap(String savepath, Bitmap bitmap, String filename, int quality)
            throws Exception {

        boolean isCompressSuccess = false;
        String error = null;
        FileOutputStream os = null;

        if (null == bitmap) {
            throw new Exception("Illegal parm.");
        } else if (false == FileUtils.isExternalStorageWritable()) {
            Logger.error("");
            throw new Exception("External-storage cant used.");
        }

        try {
            os = new FileOutputStream(new File(savepath, filename));
            if (false == bitmap.isRecycled()) {
                // A recycled bitmap is not written, so isCompressSuccess stays false and "failed
                // compress." is thrown.
                isCompressSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            }
        } catch (java.lang.OutOfMemoryError ome) {
            System.gc();
            error = ome.toString();
        } catch (Exception e) {
            error = e.toString();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // A failure on close replaces any earlier error message.
                    error = e.toString();
                }
            }
        }

        // A recorded error takes precedence over the compress result.
        if (null != error) {
            throw new Exception(error);
        } else if (!isCompressSuccess) {
            throw new Exception("failed compress.");
        }

        // The path is joined with "/" whatever savepath ends with.
        return savepath+"/"+filename;
    }
    
    /**
     * public public static int getHeightFromUri<br>
     * <br>
     * This function is get the height of the original image specified in the URI.
     * 
     * @param resolver ContentResolver class instance
     * @param uri URI of the original image
     * @return The height of the image specified in the URI
     */
    public static int getHeightFromUri(ContentResolver resolver, Uri uri) {
        if (resolver == null
                || uri == null || uri == Uri.EMPTY) {
            return 0;
        }
        
        final String path = MediaUtils.getPathFromUri(resolver, uri);
        return getHeightFromPath(path);
    }
    
    /**
     * public static int getHeightFromPath<br>
     * <br>
     * This function is get the height of the original image specified in the file path. 
     * 
     * @param path Path of the original image
     * @return The height of the image specified in the file path
     */
    public static int getHeightFromPath(String path) {
        int value = 0;
        if (path != null && !path.equals("")) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            value = options.outHeight;
        }
        return value;
    }

    /**
     * This function is acquiring bitmap from file.<br>
     * The argument mode param takes the following.<br>
     * <ul>
     * <li>0          Scale the image to fit inside the given size</li>
     * <li>1          Clip the center of the image to the given size</li>
     * <li>2          Decode the image without scaling</li>
     * <li>3          Scale the image to cover the given size</li>
     * </ul>
     * 
     * @param path Path of the original image
     * @param width Desired width of the image
     * @param height Desired height of the image
     * @param mode Gets an image mode
     * @param config Format compression of Bitmap instance
     * @param password Decryption password of the original image
     * @return Bitmap instance
     * @throws Exception An exception that occurs during the processing
     */
    private static Bitmap decodeBitmap(String path, int width, int height, int mode,
            Bitmap.Config config, String password) throws Exception {
        
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;
        
        options = new BitmapFactory.Options();
        // 2: no scaling, 0: fit inside, 1: clip center, 3: cover
        if (mode == 2
                || mode == 0
                || mode == 1
                || mode == 3) {
            // Width and height are checked only for the scaling modes. Mode 2 ignores them, so
            // zero or negative sizes are accepted there.
            if (mode != 2 && (width <= 0 || height <= 0)) {
                Logger.error("");
            } else if (path == null) {
                Logger.error("");
            } else if (path.equals("")) {
                Logger.error("");
            } else {
                // decode
                if (mode == 2) {
                    // Mode 2 skips the bounds pass and decodes at full resolution.
                    options.inSampleSize = 1;
                } else {
                    // This first pass reads only the header to learn the size, so no pixel memory
                    // is allocated yet.
                    options.inJustDecodeBounds = true;
                    BufferedInputStream bis = null;
                    InputStream is = null;
                    try {
                        // A password means the file is read through a decrypting stream. A null
                        // stream throws into the catch below, so the result ends up null.
                        if (password != null) {
                            File file = new File(path);
                            bis = new BufferedInputStream (new FileInputStream(file));
                            is = MediaUtils.openDecryptedStream(bis, password);
                            if (null == is) {
                                Logger.error("");
                                throw new Exception();
                            }
                            BitmapFactory.decodeStream(is, null, options);
                        } else {
                            BitmapFactory.decodeFile(path, options);
                        }
                    } catch (Exception e) {
                        // an unreadable image is rejected by the size check below
                    } catch (OutOfMemoryError ome) {
                        Logger.error(ome.toString());
                        System.gc();
                        // Out-of-memory is turned into a checked Exception after a collection
                        // hint, so callers see it through the declared throws.
                        throw new Exception(ome.toString());
                    } finally {
                        // The decrypting stream is closed before the buffered file stream it
                        // wraps.
                        if (is != null) {
                            is.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                    }
                    
                    // The bounds pass only sets these fields. If it failed they stay non-positive.
                    int sw = options.outWidth;
                    int sh = options.outHeight;
                    if (sw < 1 || sh < 1) {
                        return null;
                    }
                    
                    if (mode == 1) {
                        // Integer division keeps the decoded image at least as large as the target
                        // on both sides for clipping. For example, 4000x3000 into 800x800 gives
                        // min(5, 3) = 3.
                        options.inSampleSize = Math.min(sw / width, sh / height);
                    } else {
                        // For fit and cover, the larger quotient is used, so 4000x3000 into
                        // 800x800 gives max(5, 3) = 5. Exact sizing is done later by
                        // createScaledBitmap.
                        options.inSampleSize = Math.max(sw / width, sh / height);
                    }
                    
                    // The quotient is 0 when the image is smaller than the target on the chosen
                    // side, and a sample size below 1 is not meaningful.
                    if (options.inSampleSize == 0) {
                        options.inSampleSize = 1;
                    }
                }
    
                // The second pass decodes pixels, using the sample size chosen above.
                options.inJustDecodeBounds = false;
                options.inDither = true;
    
                // With a null config the decoder keeps its default pixel format.
                if (config != null) {
                    options.inPreferredConfig = config;
                }
                
                /* files on external storage are read only while it is readable */
                if (!path.contains(storageRoot)
                || (path.contains(storageRoot) && FileUtils.isExternalStorageReadable())) {
                    BufferedInputStream bis = null;
                    InputStream is  = null;
                    try {
                        if (password != null) {
                            File file = new File(path);
                            bis = new BufferedInputStream (new FileInputStream(file));
                            is = MediaUtils.openDecryptedStream(bis, password);
                            if (is == null) {
                                Logger.error("");
                                throw new Exception();
                            }
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                        } else {
                            bitmap = BitmapFactory.decodeFile(path, options);
                        }
                        // This return still runs the finally block, so both streams are closed.
                        if (bitmap == null) {
                            return null;
                        }
                    } catch (Exception e) {
                        // continue with the size check below
                    } catch (OutOfMemoryError ome) {
                            Logger.error(ome.toString());
                            System.gc();
                            throw new Exception(ome.toString());
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                    }
                } else {
                    Logger.error("");
                    return null;
                }
                // Because the same options object was reused for the full decode, these are the
                // dimensions of the sampled bitmap, not the file's. For example, a 4000x3000 file
                // decoded with a sample size of 4 reports about 1000x750.
                int sw = options.outWidth;
                int sh = options.outHeight;
                if (sw < 1 || sh < 1) {
                    Logger.error("");
                    return null;
                }
                
                // scale
                double scale = 1.0f;
                // Unscaled mode returns the decoded bitmap as is.
                if (mode == 2) {
                    return bitmap;
                } else if (mode == 1) {
                    // shrink the clip area while it is larger than the image
                    if (width > sw || height > sh) {
                        // The clip size is shrunk by one ratio so its aspect is kept and it fits
                        // the decoded image. For example, 800x800 against 1000x600 gives ratio
                        // max(0.8, 1.333) = 1.333, so the clip becomes 600x600.
                        double ratio = Math.max((double)width / (double)sw, (double)height / (double)sh);
                        width = (int) (width / ratio);
                        height = (int) (height / ratio);
                    }
                    // The offsets centre the clip. In the 600x600 from 1000x600 case they are
                    // (200, 0).
                    bitmap = Bitmap.createBitmap(bitmap, (sw - width) / 2, (sh - height) / 2, width, height);
                    if (bitmap == null) {
                        Logger.error("");
                        return null;
                    }
                    return bitmap;
                } else if (mode == 0) {
                    // Fit inside takes the smaller factor. For example, decoded 1000x500 into
                    // 800x800 gives 0.8, so the result is 800x400.
                    scale = Math.min((double)width / (double)sw, (double)height / (double)sh);
                } else {
                    // Cover takes the larger factor. The same 1000x500 gives 1.6, so the result is
                    // 1600x800.
                    scale = Math.max((double)width / (double)sw, (double)height / (double)sh);
                }
                // The cast truncates, so a side can come out a pixel short of the target.
                sw = (int) (sw * scale);
                sh = (int) (sh * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
                if (bitmap == null) {
                    Logger.error("");
                    return null;
                }
            }
        } else {
            // An unknown mode only logs, and null is returned.
            Logger.error("");
        }
        
        return bitmap;
    }
    
    /**
     * public static int isImageFile<br>
     * <br>
     * This function is determination whether the image files. 
     * 
     * @param filename Filename
     * @return Describe the following<br>
     * <ul>
     * <li>0: Not picture file</li>
     * <li>1: Picture file, or type not determined</li>
     * </ul>
     */
    public static int isImageFile(String filename) {
        String lowerExtension = MediaUtils.getLowerExtension(filename);

        if (lowerExtension == null) {
            return 1; // undetermined, treated as image
        }

        // The marker checks on the file name take precedence over the type, so a marked name
        // returns 0.
        if (filename.indexOf(AppConstants.NON_IMAGE_MARK) >= 0
        || filename.indexOf(AppConstants.NON_IMAGE_TAG) >= 0
        || !lowerExtension.matches("image/..*")) {
            return 0; // not image
        }
        return 1; // is image
    }
}
