package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * Class grouping functionality for loading images in background.
 */
public class ImageLoader extends AsyncTask<Void, Void, Boolean> {
    /**
     * Handler for sending status messages during loading.
     */
    protected Handler handler = null;
    /**
     * Activity to use for resources.
     */
    protected Activity activity;
    /**
     * Flag set true if loader is running, false otherwise.
     */
    protected boolean active;
    /**
     * This flag is set to true when loader must stop. Loader can detect this
     * and handle the stop as it chooses.
     */
    protected volatile boolean finished;
    /**
     * If set (not null), this will receive a notification when loading is
     * finished.
     */
    protected LoadListener listener;
    /**
     * Files to load.
     */
    protected ArrayList<String> paths;
    /**
     * Stack of load requests that have been pushed to loader. <br />
     */
    protected Stack<LoadRequest> pending;
    /**
     * Currently loaded bitmap.
     */
    protected LoadResult current;
    /**
     * Cache for images.
     */
    public HashMap<Integer, SoftReference<Bitmap>> cache;
    /**
     * Directory to use for caching data.
     */
    protected String tempDir;

    /**
     * Load request for image at "position".
     */
    protected static class LoadRequest {
        /**
         * Width of input bitmap.
         */
        public int width;

        /**
         * Height of input bitmap.
         */
        public int height;

        /**
         * Width of scaling.
         */
        public int sampleSize;

        /**
         * Image position.
         */
        public int position;

        /**
         * True if image is rotated.
         */
        public boolean rotated;

        /**
         * Save parameters in object copies so calling object can change them as it likes.
         * 
         * @param newPosition Index of image to load in file list.
         * @param newWidth Width to use for loading the bitmap.
         * @param newHeight Height to use for loading the bitmap.
         * @param newScale Scaling value of the image to the bitmap.
         * @param newRotated Set to true if rotation should be applied.
         */
        LoadRequest(int newPosition, int newWidth, int newHeight, int newScale,
                boolean newRotated) {
            position = newPosition;
            width = newWidth;
            height = newHeight;
            sampleSize = newScale;
            rotated = newRotated;
        }
    }

    /**
     * Load result for a given image "position".
     */
    private static class LoadResult {
        /**
         * Position of loaded image in image list.
         */
        public int index;

        /**
         * Bitmap that was loaded.
         */
        public Bitmap bitmap;

        /**
         * True if the image was loaded, false if the bitmap is an error image.
         */
        public boolean success;
    }

    /**
     * Interface for calling class to receive notification when loading of
     * image(s) has completed.
     */
    public static interface LoadListener {
        /**
         * This method is called from UI thread after loading has finished.
         */
        public void onImageReady();
    }

    /**
     * Public constructor.
     */
    public ImageLoader() {
        // These collections are created once; start clears and refills them rather than replacing
        // them.
        handler = null;
        pending = new Stack<LoadRequest>();
        paths = new ArrayList<String>();
        current = null;
        cache = new HashMap<Integer, SoftReference<Bitmap>>();
        tempDir = null;
    }

    /**
     * Called when loading has completed. Sends message to listener
     * to indicate that loading has completed.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // reset runs before any notification, so getCurrentBitmap already returns null inside the
        // listener callback.
        reset();

        if (!result) {
            Logger.error("");
            // On failure, message 2 goes only to a live activity, and the listener is not called.
            if (!activity.isFinishing() && (handler != null)) {
                handler.sendEmptyMessage(2);
            }
        } else {
            if (listener != null) {
                // Only finish sets a listener, and onPreExecute clears any earlier one.
                listener.onImageReady();
            }
        }
    }

    /**
     * Called when loader is cancelled or pre-empted by some other process.
     * Sets all flags to indicate finished.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task never runs onPostExecute, so no listener is notified on this path.
        reset();
    }

    /**
     * Called immediately prior to loading of files.
     * Set all flags to indicate loading started.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        finished = false;
        // This runs on the calling thread inside executeOnExecutor, so the flags are reset before
        // start returns.
        listener = null;
    }

    /**
     * Asynchronous task to send a message to UI component to update image.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs on the UI thread once for each publishProgress call in the load loop.
        publishUpdate(values);
    }

    /**
     * Decode a bitmap from a file and place in cache.
     * If loading or caching fails, returns null.
     *
     * @param position Position of package in the raw file list.
     * @param width Width of bitmap to create.
     * @param height Height of bitmap to create.
     * @return Loaded bitmap, null if not successful.
     */
    private Bitmap decodeAndCache(int position, int width, int height) throws Exception {
        // Load without rotation at this point, store unrotated image in cache.
        Bitmap temp = BitmapUtils.loadBitmapWithConfig(paths.get(position), width, height, 0, Bitmap.Config.RGB_565, tempDir);
        if (temp != null) {
            // The cache stores the unrotated image and ignores width and height. A later call with
            // a different size gets the first size back.
            cacheBitmap(position, temp);
        }
        return temp;
    }

    /**
     * Retrieve currently cached bitmap.
     *
     * @param position Index of bitmap in array of images received in "start".
     * @return Currently cached bitmap or null if no cached bitmap available.
     */
    public Bitmap getCachedBitmap(int position) {
        SoftReference<Bitmap> ref = cache.get(Integer.valueOf(position));
        // The soft reference can be cleared by the garbage collector under memory pressure, so a
        // present key can still yield null.
        return (ref != null) ? ref.get() : null;
    }

    /**
     * Get bitmap resource at "position" in matrix.
     * Search cache for position and if found, return.
     *
     * @param position Index of bitmap in array of images received in "start".
     * @param width Width of the requested bitmap. Note this may vary from call
     *              to call, as user can e.g. change orientation.
     * @param height Height of the requested bitmap.
     * @param rotate True if bitmap should be rotated, false otherwise.
     * @return Bitmap to use as placeholder when image is not yet loaded.
     */
    public Bitmap getBitmap(int position, int width, int height, boolean rotate) {
        // Do not attempt to return a bitmap while loader is initializing
        if ((paths == null) || (activity == null) || paths.size() <= position) {
            // Returns null until start has set activity and paths, and for positions past the end.
            // A negative position fails in the decode and also returns null.
            return null;
        }

        // Will contain the bitmap to return.
        Bitmap bmpLoad = null;

        try {
            // may return null if NO image at this position yet.
            bmpLoad = getCachedBitmap(position);
            if (bmpLoad == null) {
                bmpLoad = decodeAndCache(position, width, height);
            }
            if (bmpLoad != null) {
                if (rotate) {
                    // Rotation is applied after the cache lookup, so the cached entry stays
                    // unrotated.
                    bmpLoad = BitmapUtils.rotateBitmap(bmpLoad, 180.0F);
                }
            }
        } catch (Exception e) {
            if (bmpLoad != null) {
                bmpLoad = null;
            }
            Logger.error(e.toString());
        } catch (OutOfMemoryError o) {
            Logger.error(o.toString());
            Runtime.getRuntime().gc();
            // On out-of-memory, the system delete icon is returned as a placeholder instead of
            // null, and it is not cached.
            bmpLoad = BitmapFactory.decodeResource(activity.getResources(),
                    android.R.drawable.ic_delete);
        }

        return bmpLoad;
    }

    /**
     * Main loop for background task. Runs continuously, loading requested
     * input. If occasion requires, will also update when new information
     * arrives.
     *
     * @return True if all loading was successful, false otherwise.
     */
    protected Boolean runLoadLoop() {

        // Run while task is not finished.
        while (!finished) {

            // Process pending requests.
            while (pending.size() != 0) {

                // Check finished flag to end between operations.
                if (finished) {
                    // finished is checked between requests, so finish takes effect only after the
                    // current load completes.
                    return true;
                }

                // Get request.
                LoadRequest request = nextRequest();
                if (request != null) {
                    // Load request.
                    if (!loadRequest(request)) {
                        // A single failed load ends the whole loop and makes the task result
                        // false.
                        return false;
                    }

                    // Update UI.
                    publishProgress();
                }
            }

            // If nothing to do, sleep until some action comes.
            try {
                synchronized (this) {
                    // Woken by notifyAll in requestLoad or finish; all three use this object as
                    // the monitor.
                    if (!finished && (pending.size() == 0)) {
                        this.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Continue with next loop if interrupted, as state may have changed.
            }
        }

        return true;
    }

    /**
     *  Runs in a separate thread.
     *  Actual processing is defined in "loadRequest".
     *  runLoadLoop() will:
     *  <ul>
         *  <li>Fetch file to load.</li>
         *  <li>Call loadRequest to perform load.</li>
         *  <li>If load is successful, publish progress so that
     *         onProgressUpdate() sends a message to UI thread to update
     *         image if it is currently displayed.</li>
     *         </ul>
     *  If "finished" is set true, indicating we should stop, the
     *  function will end.
     *
     * {@inheritDoc}
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (!active) {
            Logger.error("");
            // start sets active before executing, so this path is taken only if reset has already
            // run.
            return false;
        }
        // Run until loader is told to finish or a load fails.
        return runLoadLoop();
    }

    /**
     * Placing a bitmap in cache.
     *
     * @param position Index of bitmap in array of images received in "start".
     * @param bitmap Bitmap to cache.
     */
    public void cacheBitmap(int position, Bitmap bitmap) {
        if (!cache.containsKey(Integer.valueOf(position))) {
            // The first bitmap stored for a position wins; later ones are not stored.
            cache.put(Integer.valueOf(position), new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * Store loaded image in current position so that UI thread can see it
     * in "getBitmap".
     *
     * @param position Index in image array provided to "start"
     * @param bmp Loaded bitmap to store.
     * @param result True if the image was loaded, false if bmp is an error image.
     */
    protected synchronized void setCurrent(int position, Bitmap bmp, boolean result) {
        // A fresh object is assigned under the lock, so synchronized readers never see a
        // half-filled result.
        current = new LoadResult();
        current.index = position;
        current.bitmap = bmp;
        current.success = result;
    }

    /**
     * Initialize background loader with a list of all bitmaps to load in the
     * background. This function clears the file list and pending requests, and
     * starts the background task.
     *
     * @param owner Activity calling loader, to use for resources etc.
     * @param msgHandler Handler that's used for sending messages to UI thread.
     * @param list References to bitmaps in the matrix.
     */
    public void start(Activity owner, Handler msgHandler, String[] list) {
        if (owner == null) {
            return;
        }

        activity = owner;
        handler = msgHandler;

        paths.clear();
        // list must not be null; its length is read without a check.
        for (int i = 0; i < list.length; i++) {
            paths.add(list[i]);
        }

        // Requests left from an earlier run are discarded before the task starts.
        pending.clear();

        active = true;

        // An AsyncTask instance can execute only once, so a second start on the same loader throws
        // IllegalStateException. The thread pool executor lets it run alongside other tasks
        // instead of queueing behind them.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finalize the loading sequence. Post a message to the loader that it must complete,
     * then return.
     *
     * @param completeListener Listener reference to receive notification when complete.
     */
    public void finish(LoadListener completeListener) {
        // Calls after the first finish are ignored, including their listener.
        if (finished) {
            return;
        }

        // If loader is not running, notify immediately.
        if (!active) {
            if (completeListener != null) {
                // When the loader is not running, the listener is called synchronously on the
                // caller's thread.
                completeListener.onImageReady();
            }
            return;
        }

        // Notify loading loop in background thread that it should complete current request and stop.
        finished = true;

        // Set listener.
        listener = completeListener;

        // Notify any waiting threads.
        try {
            synchronized (this) {
                notifyAll();
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        // With a listener, the task is left to end normally so onPostExecute can notify it.
        // Cancelling would route to onCancelled and skip the listener. Without a listener, the
        // task is cancelled with interruption.
        if (isCancelled() || (listener != null)) {
            return;
        }
        cancel(true);
    }

    /**
     * Make a load request for image in position supplied. The position allows
     * us to quickly find out if loaded image is still relevant, e.g. if the
     * UI has scrolled the matrix so that the current item position is now above
     * the currently selected one, the request will reflect this case.
     *
     * @param position Index of image to load in image array.
     * @param width Width to use for loading the bitmap.
     * @param height Height to use for loading the bitmap.
     * @param scale Scaling value of the image to the bitmap.
     * @param rotate Set to true if rotation should be used.
     * @return True if request was successfully made, false otherwise.
     */
    public boolean requestLoad(int position, int width, int height, int scale, boolean rotate) {
        // Only accept the request if loader is running and no parameter is out of bounds.
        synchronized (this) {
            // A scale of 0 is accepted, but width and height must be positive.
            if (!active || (position < 0) || (width <= 0) || (height <= 0) || (scale < 0)) {
                return false;
            }

            // Build a load request. Discard previous one as it is no longer relevant.
            LoadRequest request = new LoadRequest(position, width, height, scale, rotate);
            // Only the newest request is kept, so the stack holds at most one entry.
            pending.clear();
            pending.push(request);

            // Wake up any waiting threads.
            try {
                // Locks are reentrant, so this nested block on the same monitor adds nothing
                // beyond the outer one.
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception e) {
                // Nothing we can do here.
                Logger.error(e.toString());
            }
        }

        return true;
    }

    /**
     * Perform loading of a request. Load and rotate bitmap if necessary.
     * The result of the operation is stored in instance variable "current".
     *
     * @param request Request to process.
     * @return True if request was successfully processed, false otherwise.
     */
    protected boolean loadRequest(LoadRequest request) {
        Bitmap tempBitmap = null;

        // If loading yields no bitmap, use an error image.
        boolean success = true;

        try {
            // Load bitmap to place on screen.
            tempBitmap = BitmapUtils.loadBitmapWithConfig(paths.get(request.position), request.width, request.height,
                    request.sampleSize, Bitmap.Config.RGB_565, tempDir);

            // Send a rotated image to imageView.
            if ((tempBitmap != null) && request.rotated) {
                tempBitmap = BitmapUtils.rotateBitmap(tempBitmap, 180.0F);
            }

            if (tempBitmap == null) {
                Logger.error("");
                tempBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        android.R.drawable.ic_delete);
                // A missing bitmap does not stop the loop: the delete icon is shown and success
                // marks it as an error image.
                success = false;
            }
        } catch (Exception e) {
            // Never throw exception to superclass.
            Logger.error(e.toString());
            // An exception or out-of-memory leaves no bitmap, and returning false below stops the
            // load loop.
            tempBitmap = null;
            success = false;
            Runtime.getRuntime().gc();
        } catch (OutOfMemoryError o) {
            Logger.error(o.toString());
            tempBitmap = null;
            success = false;
            Runtime.getRuntime().gc();
        }

        if (tempBitmap != null) {
            setCurrent(request.position, tempBitmap, success);
        } else {
            // In that case current keeps the previous result.
            return false;
        }

        return true;
    }

    /**
     * Return the currently loaded bitmap.
     * This method does not advance the state of the loader.
     *
     * @param position Index of requested image.
     * @return bmp Bitmap that has been loaded.
     */
    public synchronized Bitmap getCurrentBitmap(int position) {
        // If loader is not running or no bitmap, then return null.
        if (!active || (current == null)) {
            return null;
        }

        // If request if different from what is loaded, return null.
        if (position != current.index) {
            // Returns null when the loaded bitmap belongs to another position, for example after
            // scrolling.
            return null;
        }

        return current.bitmap;
    }

    /**
     * Mark the loader as not running and discard pending requests.
     * This method does NOT notify any Listener.
     */
    protected synchronized void reset() {
        // Required for being able to restart. 
        active = false;

        // Discard pending requests.
        pending.clear();
    }

    /**
     * Send a message to update current image.
     * This is hooked up to onProgressUpdate.
     */
    protected void publishUpdate(Void... params) {
        // Do not publish update if loading has stopped or there is no handler.
        if (!finished && (handler != null)) {
            // Message 1 follows each load that produced a bitmap; message 2 is sent from
            // onPostExecute on failure.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Set the handler that receives the update messages; null stops them.
     *
     * @param msgHandler Handler for the UI thread, or null.
     */
    public void setHandler(Handler msgHandler) {
        handler = msgHandler;
    }

    /**
     * Pop a request from stack. Main loop in "doInBackground" should not
     * manipulate this stack directly.
     *
     * @return Next request in stack or null if none available.
     */
    protected synchronized LoadRequest nextRequest() {
        // Because requestLoad clears the stack before pushing, this is always the latest request.
        return (pending.size() == 0) ? null : pending.pop();
    }

    /**
     * Return true if the current image at index was loaded successfully, false otherwise.
     *
     * @param index Index of requested image.
     * @return True if the current image at index was loaded successfully, false otherwise.
     */
    public synchronized boolean isCurrentRotated(int index) {
        // True only while running, when current holds a successful load for this index.
        return active && (current != null) && (index == current.index) && current.success;
    }

    /**
     * Stop the currently running loader. Child class can extend method
     * and call loader's implementation.
     */
    public void stopLoading() {
        // A null listener means finish cancels the task rather than waiting for onPostExecute.
        finish((LoadListener) null);
    }

    /**
     * Return number of images in the file list.
     *
     * @return Number of images in the file list.
     */
    public int size() {
        // The constructor always sets paths, so the null branch does not arise after construction.
        return (paths == null) ? 0 : paths.size();
    }
}
